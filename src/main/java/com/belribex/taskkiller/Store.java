package com.belribex.taskkiller;

/**
 * 商城的一个店铺（PrivateMallActivity 声明了它的数组，尚无内容）
 */
public class Store {
}
