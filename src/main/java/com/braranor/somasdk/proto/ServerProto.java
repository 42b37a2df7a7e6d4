/*
 * Builds the purchase page address with product and token query parameters, and checks whether a
 * URL has the same scheme and host as that page.
 */
package com.braranor.somasdk.proto;

import android.net.Uri;

import com.braranor.somasdk.AccessToken;
import com.braranor.somasdk.purchase.PurchaseClient;

public final class ServerProto {
    private static final String PURCHASE_URL = "https://pay.somasdk.com/purchase";

    public static String getPurchaseUrl(PurchaseClient.Request request, AccessToken token) {
        // appendQueryParameter encodes each value, so a product id like gems & coins stays one
        // parameter instead of splitting at the ampersand.
        return Uri.parse(PURCHASE_URL).buildUpon()
                .appendQueryParameter("product_id", request.getProductId())
                .appendQueryParameter("access_token", token.getToken())
                .build().toString();
    }

    public static boolean isPurchaseUrl(String url) {
        Uri purchase = Uri.parse(PURCHASE_URL);
        Uri uri = Uri.parse(url);
        // Only scheme and authority are compared, so any path on the pay host passes, while a
        // longer host that merely begins with the same name fails; a URL with no scheme also
        // fails.
        return purchase.getScheme().equals(uri.getScheme()) && purchase.getAuthority().equals(uri.getAuthority());
    }
}
