package com.belribex.backup;

/**
 * 任务完成程度
 */
public class Progress {
}
