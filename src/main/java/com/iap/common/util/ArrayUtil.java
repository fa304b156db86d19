package com.iap.common.util;

import android.text.TextUtils;

public final class ArrayUtil {
    /** True when the array is null or empty, or holds a null or empty element. */
    public static boolean isEmpty(Object[] values) {
        if (values == null || values.length == 0) return true;
        for (Object value : values) {
            if (value == null || (value instanceof CharSequence && TextUtils.isEmpty((CharSequence) value))) return true;
        }
        return false;
    }
}
