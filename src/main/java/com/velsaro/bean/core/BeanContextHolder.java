/*
 * Returns the servlet request that Spring bound to the calling thread; outside a request,
 * currentRequestAttributes throws IllegalStateException.
 */
package com.velsaro.bean.core;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前请求的上下文
 */
public class BeanContextHolder {

    /**
     * 当前线程处理的请求
     * @return    HttpServletRequest
     */
    public static HttpServletRequest getRequest() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }
}
