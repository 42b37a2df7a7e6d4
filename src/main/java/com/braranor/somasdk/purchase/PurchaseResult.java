/*
 * Wraps the request of a completed purchase, which PurchaseManager builds on success and
 * getRequest returns unchanged.
 */
package com.braranor.somasdk.purchase;

public final class PurchaseResult {
    public PurchaseResult(PurchaseClient.Request request) {
        this.request = request;
    }

    public PurchaseClient.Request getRequest() {
        return request;
    }

    private PurchaseClient.Request request;
}
