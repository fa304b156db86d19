package com.iap.common.constants;

public final class Constants {
    /** The GetApps store app; the client binds its billing service when it is enabled. */
    public static final String GET_APPS_PACKAGE = "com.xiaomi.mipicks";

    /** The page that takes over billing when no store service can be bound. */
    public static final String H5_URL = "https://h5.billing.example/pay/";

    /** Where the store service sends the client's set-up data. */
    public static final String NET_DATA_TARGET = "sdk_init";
}
