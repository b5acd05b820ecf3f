package com.belribex.backup;

/**
 * 任务。
 */
public class Task {
}
