/*
 * Holds one process-wide H5PaymentBridge, shared by every client.
 */
package com.iap.common.model;

public final class PaymentClientHolder {
    public static final H5PaymentBridge h5Bridge = new H5PaymentBridge();
}
