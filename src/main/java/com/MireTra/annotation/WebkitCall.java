/*
 * Marker annotation for methods invoked from the WebKit worker thread.
 */
package com.MireTra.annotation;

/**
 * 标记webkit工作线程回调的函数，在回调函数中启动UI线程需要使用Platform.runlater
 */
public @interface WebkitCall {
    String from() default ""; // 来自于哪个插件
}
