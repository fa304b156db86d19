package com.iap.common.util;

import android.content.Context;

public final class DeviceInfo {
    /** The install's telemetry id, created and stored on first use by PaymentClient.sendData. */
    public static String uuid;

    public static void init(Context context) {
        if (uuid == null) uuid = StorageUtil.getString(context, "uuid");
    }
}
