package com.iap.common.model;

/** What the client knows about this app and the billing mode in use. */
public final class UserPropertyEntry {
    public static final UserPropertyEntry INSTANCE = new UserPropertyEntry();

    public String devAppId;
    public String packageName;
    /** "native" while bound to the store service, "h5" in the page fallback. */
    public String payMode;
    public String servicePackage;
}
