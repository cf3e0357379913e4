/*
 * Parses trimmed strings to int or long, returning the given default for null or empty input.
 */
package com.common.dev.util;

import android.text.TextUtils;

/**
 * 字符串转数字
 * 
 */
public class NumberParser {

	public static int parseInt(String num) {
		return parseIntOrDefault(num, -1);
	}

	public static int parseIntOrDefault(String num, int defaultNum) {
		int result = defaultNum;
		if (!TextUtils.isEmpty(num)) {
			try {
				result = Integer.parseInt(num.trim());
			} catch (Throwable ex) {
				ex.printStackTrace();
				// A parse failure returns -1, not defaultNum. For example,
				// parseIntOrDefault("abc", 5) gives -1, while parseIntOrDefault("", 5) gives 5.
				result = -1;
			}
		}
		return result;
	}
	
	public static long parseLongOrDefault(String num, long defLong) {
        long result = defLong;
        if (!TextUtils.isEmpty(num)) {
            try {
                result = Long.parseLong(num.trim());
            } catch (Throwable th) {
                th.printStackTrace();
                // As with the int version, malformed input gives -1 regardless of defLong.
                result = -1;
            }
        }
        return result;
    }

    public static long parseLong(String num) {
        return parseLongOrDefault(num, -1);
    }
}
