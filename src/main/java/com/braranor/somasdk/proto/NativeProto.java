/*
 * Builds the explicit intent that opens PurchaseActivity, carrying the parcelable request under a
 * fixed extra key that the receiving side must read with the same key.
 */
package com.braranor.somasdk.proto;

import android.content.Context;
import android.content.Intent;

import com.braranor.somasdk.purchase.PurchaseActivity;
import com.braranor.somasdk.purchase.PurchaseClient;

public final class NativeProto {
    public static Intent createRequestActivityIntent(Context context, PurchaseClient.Request request) {
        Intent intent = new Intent(context, PurchaseActivity.class);
        intent.putExtra("com.soma.Purchase:Request", request);
        return intent;
    }
}
