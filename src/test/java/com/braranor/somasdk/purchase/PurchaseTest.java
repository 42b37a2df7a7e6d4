/*
 * Robolectric tests drive the purchase flow from a plain host activity. startPurchase launches the
 * pay screen for a result, and the pay screen loads a WebView page whose JavaScript bridge reports
 * success or failure. That outcome goes back through the CallbackManager to a Recorder. Before
 * each test, a token valid for an hour is installed and the Recorder registered, so every test
 * starts signed in.
 */
package com.braranor.somasdk.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braranor.somasdk.AccessToken;
import com.braranor.somasdk.CallbackManager;
import com.braranor.somasdk.SomaCallback;
import com.braranor.somasdk.common.SomaException;
import com.braranor.somasdk.common.SomaPurchaseException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * One hour in milliseconds; 3,600,000 still fits in an int before widening to long.
     */
    private static final long HOUR = 3600 * 1000;

    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    private final Recorder recorder = new Recorder();

    @Before
    public void signIn() {
        // The space in the token checks that it survives URL encoding, and the expiry lies one
        // hour ahead so isExpired is false.
        AccessToken.setCurrentAccessToken(new AccessToken("tok en", new Date(System.currentTimeMillis() + HOUR)));
        PurchaseManager.getInstance().registerCallback(callbackManager, recorder);
    }

    @Test
    public void startPurchaseLaunchesPayScreenForResult() {
        // Robolectric records the activity started for result instead of really launching it.
        ShadowActivity.IntentForResult started = start("gems_100");
        assertEquals(PurchaseClient.getPurchaseRequestCode(), started.requestCode);
        assertEquals(PurchaseActivity.class.getName(), started.intent.getComponent().getClassName());
        PurchaseClient.Request request = started.intent.getParcelableExtra("com.soma.Purchase:Request");
        assertEquals("gems_100", request.getProductId());

        // A null activity or a null request must each fail with NullPointerException.
        assertThrows(NullPointerException.class, () -> PurchaseManager.getInstance().startPurchase(null, request));
        assertThrows(NullPointerException.class, () -> PurchaseManager.getInstance().startPurchase(game, null));
    }

    @Test
    public void paySuccessFromPageReachesOnSuccess() throws Exception {
        // The spaces and the ampersand in the product id check query encoding end to end.
        PurchaseActivity pay = pay(start("gems & coins").intent);
        Uri url = Uri.parse(shadowOf(webView(pay)).getLastLoadedUrl());
        assertEquals("gems & coins", url.getQueryParameter("product_id"));
        assertEquals("tok en", url.getQueryParameter("access_token"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(pay).getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(webView(pay)).getWebViewClient();
        // A host that only begins with the pay host's name is intercepted (true) and not loaded,
        // as the next assertion shows.
        assertTrue(client.shouldOverrideUrlLoading(webView(pay), "https://pay.somasdk.com.evil.example/done"));
        assertEquals(url.toString(), shadowOf(webView(pay)).getLastLoadedUrl());
        // A path on the pay host itself is let through and becomes the last loaded URL.
        client.shouldOverrideUrlLoading(webView(pay), "https://pay.somasdk.com/confirm");
        assertEquals("https://pay.somasdk.com/confirm", shadowOf(webView(pay)).getLastLoadedUrl());

        // Invokes the bridge method the page calls on success, after which the pay screen carries
        // RESULT_OK.
        callPage(pay, "SOMAPaySuccess");
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // deliver returns true because a handler answers for the purchase request code.
        assertTrue(deliver(pay));
        assertEquals("gems & coins", recorder.success.getRequest().getProductId());
        assertNull(recorder.error);
    }

    @Test
    public void payFailureAndBadTokenReachOnError() throws Exception {
        PurchaseActivity pay = pay(start("gems_100").intent);
        callPage(pay, "SOMAPayFailure");
        deliver(pay);
        assertTrue(recorder.error instanceof SomaPurchaseException);
        // The message has createErrorResult's form: the error name, a colon, then the message
        // text.
        assertEquals("pay: pay Failure", recorder.error.getMessage());

        // A missing token and one that expired an hour ago must each close the pay screen at once,
        // without creating a WebView, and report the same token error.
        for (AccessToken token : new AccessToken[]{null, new AccessToken("old", new Date(System.currentTimeMillis() - HOUR))}) {
            AccessToken.setCurrentAccessToken(token);
            pay = pay(start("gems_100").intent);
            assertTrue(pay.isFinishing());
            assertNull(webView(pay));
            deliver(pay);
            assertEquals("token: token is empty or isExpired", recorder.error.getMessage());
        }
        // No pass of the loop may reach onSuccess.
        assertNull(recorder.success);
    }

    @Test
    public void payScreenWithoutRequestJustFinishes() {
        // An intent without the request extra makes the pay screen finish with no result intent.
        PurchaseActivity pay = pay(new Intent(game, PurchaseActivity.class));
        assertTrue(pay.isFinishing());
        assertNull(shadowOf(pay).getResultIntent());
    }

    @Test
    public void backPressedCancelsAndUnregisteredCallbackIsNotCalled() throws Exception {
        start("gems_100");
        // A cancelled result with null data is still handled and reaches onCancel.
        assertTrue(callbackManager.onActivityResult(PurchaseClient.getPurchaseRequestCode(), Activity.RESULT_CANCELED, null));
        assertTrue(recorder.canceled);

        // After unregistering, the manager still handles a successful payment, but the Recorder no
        // longer receives it.
        PurchaseManager.getInstance().unregisterCallback(callbackManager);
        PurchaseActivity pay = pay(start("gems_100").intent);
        callPage(pay, "SOMAPaySuccess");
        assertTrue(deliver(pay));
        assertNull(recorder.success);
        // A request code one past the purchase code has no handler, so the result is reported as
        // unhandled.
        assertFalse(callbackManager.onActivityResult(PurchaseClient.getPurchaseRequestCode() + 1, Activity.RESULT_OK, null));
    }

    @Test
    public void foreignCallbackManagerIsRefused() {
        // A CallbackManager not built by the factory is rejected by both register and unregister.
        CallbackManager foreign = (requestCode, resultCode, data) -> false;
        assertThrows(SomaException.class, () -> PurchaseManager.getInstance().registerCallback(foreign, recorder));
        assertThrows(SomaException.class, () -> PurchaseManager.getInstance().unregisterCallback(foreign));
    }

    @Test
    public void resultSurvivesParcel() {
        PurchaseClient.Result result = PurchaseClient.Result.createErrorResult(new PurchaseClient.Request("gems_100"), "pay", "declined");
        Parcel parcel = Parcel.obtain();
        // writeParcelable also stores the class name, so readParcelable can find Result's CREATOR.
        parcel.writeParcelable(result, 0);
        // Rewinds to the start; otherwise the read would begin after the written data.
        parcel.setDataPosition(0);
        PurchaseClient.Result copy = parcel.readParcelable(PurchaseClient.Result.class.getClassLoader());
        assertEquals("gems_100", copy.request.getProductId());
        assertEquals(PurchaseClient.Result.Code.ERROR, copy.code);
        assertEquals("pay: declined", copy.errorMessage);
    }

    /**
     * Starts a purchase from the host activity and returns what Robolectric recorded as the next
     * activity started for result.
     */
    private ShadowActivity.IntentForResult start(String productId) {
        PurchaseManager.getInstance().startPurchase(game, new PurchaseClient.Request(productId));
        return shadowOf(game).getNextStartedActivityForResult();
    }

    private static PurchaseActivity pay(Intent intent) {
        // setup drives the activity through create, start and resume, so its onCreate has run
        // before the test inspects it.
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        // Takes the WebView as the first child of the content view; with no child this returns
        // null, which the token tests rely on.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void callPage(Activity pay, String function) throws Exception {
        // Looks up the object registered with the WebView under local_obj and invokes the named
        // no-argument method on it; setAccessible lets the call through when that object's class
        // is not public.
        Object localObj = shadowOf(webView(pay)).getJavascriptInterface("local_obj");
        java.lang.reflect.Method method = localObj.getClass().getMethod(function);
        method.setAccessible(true);
        method.invoke(localObj);
    }

    private boolean deliver(PurchaseActivity pay) {
        // Hands the pay screen's result code and intent to the CallbackManager under the purchase
        // code, as a host activity's onActivityResult would.
        return callbackManager.onActivityResult(PurchaseClient.getPurchaseRequestCode(),
                shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
    }

    /**
     * Keeps the last value each callback received, so assertions can tell which path ran.
     */
    private static final class Recorder implements SomaCallback<PurchaseResult> {
        PurchaseResult success;
        SomaException error;
        boolean canceled;

        @Override
        public void onSuccess(PurchaseResult result) {
            success = result;
        }

        @Override
        public void onCancel() {
            canceled = true;
        }

        @Override
        public void onError(SomaException error) {
            this.error = error;
        }
    }
}
