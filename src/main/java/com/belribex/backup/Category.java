package com.belribex.backup;

/**
 *  事务类别。
 */
public class Category {
}
