package com.velsaro.util;

/**
 * 类型转换
 */
public class TypeConvert {

    /**
     * 任一值为 null 或空白字符串时为 true
     * @param values    值
     * @return          boolean
     */
    public static boolean isNull(Object... values) {
        for (Object value : values) {
            // Whitespace goes through toString, so " " counts as null. No arguments at all gives
            // false.
            if (value == null || value.toString().trim().isEmpty())
                return true;
        }
        return false;
    }

    /**
     * null 转为空字符串
     * @param value    值
     * @return         String
     */
    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
