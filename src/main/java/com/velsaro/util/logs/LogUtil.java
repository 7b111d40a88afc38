/*
 * Passes an SLF4J format string and its arguments to one shared logger at error level.
 */
package com.velsaro.util.logs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志
 */
public class LogUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogUtil.class);

    public static void error(String format, Object... args) {
        LOGGER.error(format, args);
    }
}
