/*
 * Hosts a web-based purchase flow: the launching Intent carries a PurchaseClient.Request, the
 * current access token is checked, and a WebView loads the purchase page that ServerProto builds
 * from both. Page script reports the outcome through the JavaScript bridge named local_obj. Its
 * two methods end the activity with a PurchaseClient.Result stored under the same extra key that
 * PurchaseManager reads back. The request field is shared by onCreate and both notify methods, so
 * it must be set before any result is built.
 */
package com.braranor.somasdk.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braranor.somasdk.AccessToken;
import com.braranor.somasdk.common.UnProguard;
import com.braranor.somasdk.proto.ServerProto;

public class PurchaseActivity extends Activity {
    private CustomWebview m_webview;
    private PurchaseClient.Request request;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reading the extra is guarded because unparcelling can throw. Any failure is treated the
        // same as a missing request.
        try {
            Intent intent = getIntent();
            request = intent.getParcelableExtra("com.soma.Purchase:Request");
        } catch (Exception e) {
            request = null;
        }
        // Finishing without setResult leaves the caller with RESULT_CANCELED and no data, which
        // PurchaseManager turns into onCancel.
        if (request == null) {
            finish();
            return;
        }

        AccessToken token = AccessToken.getCurrentAccessToken();
        // A missing or expired token ends the flow before any WebView exists, so m_webview stays
        // null and onDestroy skips its cleanup. The caller gets an error result of type "token".
        if (token == null || token.isExpired()) {
            notifySomaPayFailure("token", "token is empty or isExpired");
        } else {
            m_webview = new CustomWebview(this);
            setContentView(m_webview);
            m_webview.loadUrl(ServerProto.getPurchaseUrl(request, token));
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before it is stopped and destroyed, and the
        // field is cleared so nothing touches it after teardown.
        if (m_webview != null) {
            if (m_webview.getParent() != null) {
                ((ViewGroup) m_webview.getParent()).removeView(m_webview);
            }

            m_webview.stopLoading();
            m_webview.destroy();
            m_webview = null;
        }

        super.onDestroy();
    }

    private void notifySomaPaySuccess() {
        Intent intent = new Intent();
        intent.putExtra("com.soma.Purchase:Result", PurchaseClient.Result.createPurchaseResult(request));
        setResult(RESULT_OK, intent);
        finish();
    }

    private void notifySomaPayFailure(String purchaseError, String errorMessage) {
        Intent intent = new Intent();
        intent.putExtra("com.soma.Purchase:Result", PurchaseClient.Result.createErrorResult(request, purchaseError, errorMessage));
        // Failures also use RESULT_OK, so PurchaseManager tells them apart only by the Result's
        // code. For example, the token failure above reaches the user callback as onError with a
        // SomaPurchaseException.
        setResult(RESULT_OK, intent);
        finish();
    }

    private final class CustomWebview extends WebView {
        @UnProguard
        private final class LocalObj {
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void SOMAPaySuccess() {
                notifySomaPaySuccess();
            }

            @SuppressWarnings("unused")
            @JavascriptInterface
            public void SOMAPayFailure() {
                notifySomaPayFailure("pay", "pay Failure");
            }
        }

        public CustomWebview(Context context) {
            super(context);
            init();
        }

        private void init() {
            // On API 11 and later these three built-in interface names are removed, so page script
            // can reach only the local_obj bridge added below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                removeJavascriptInterface("searchBoxJavaBridge_");
                removeJavascriptInterface("accessibility");
                removeJavascriptInterface("accessibilityTraversal");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and later, pages loaded over HTTPS may not pull in HTTP subresources.
                getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            getSettings().setSavePassword(false);
            // JavaScript must be on for the page to call the local_obj bridge registered below.
            getSettings().setJavaScriptEnabled(true);
            getSettings().setDomStorageEnabled(true);
            addJavascriptInterface(new LocalObj(), "local_obj");
            setWebViewClient(new WebViewClient() {
                // Returning true for every URL stops the WebView from navigating by itself. Only
                // URLs that ServerProto accepts as purchase URLs are loaded again explicitly, and
                // all others are dropped.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (ServerProto.isPurchaseUrl(url)) {
                        loadUrl(url);
                    }
                    return true;
                }

                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                    if (TextUtils.isEmpty(view.getTitle())) {

                    }
                }

                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (TextUtils.isEmpty(view.getTitle())) {

                    }
                }

                @SuppressWarnings("deprecation")
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    }
                }

                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (request.isForMainFrame()) {

                        }
                    }
                }
            });
        }
    }
}
