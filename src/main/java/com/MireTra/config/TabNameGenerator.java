package com.MireTra.config;

/**
 * 新建标签页的 default name
 * - 每次调用 next() 返回一个新名称
 */
public interface TabNameGenerator {
    /**
     * Each call should return a new name, never a repeat.
     */
    String next();
}
