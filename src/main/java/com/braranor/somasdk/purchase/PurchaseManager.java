/*
 * Starts the purchase activity and turns its activity result into a callback. startPurchase
 * registers a static handler and launches the Intent built by NativeProto, while registerCallback
 * binds a user SomaCallback to the InAppPurchase request code on a CallbackManagerImpl. Both paths
 * arrive at onActivityResult, which sorts the returned Result into success, error or cancel and
 * hands it to finishPurchase. The handler from startPurchase passes no callback, so outcomes reach
 * user code only through the registerCallback path.
 */
package com.braranor.somasdk.purchase;

import android.app.Activity;
import android.content.Intent;

import com.braranor.somasdk.CallbackManager;
import com.braranor.somasdk.SomaCallback;
import com.braranor.somasdk.common.SomaException;
import com.braranor.somasdk.common.SomaPurchaseException;
import com.braranor.somasdk.common.Validate;
import com.braranor.somasdk.internal.CallbackManagerImpl;
import com.braranor.somasdk.proto.NativeProto;

public class PurchaseManager {
    /**
     * Double-checked locking: the volatile field lets the unsynchronised first read see a fully
     * built instance, and the second check inside the lock stops two threads from each creating
     * one.
     */
    public static PurchaseManager getInstance() {
        if (instance == null) {
            synchronized (PurchaseManager.class) {
                if (instance == null) {
                    instance = new PurchaseManager();
                }
            }
        }
        return instance;
    }

    private static volatile PurchaseManager instance;

    public void registerCallback(CallbackManager callbackManager
            , final SomaCallback<PurchaseResult> callback) {
        // The cast below needs CallbackManagerImpl, so any other CallbackManager is rejected with
        // an exception.
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new SomaException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.InAppPurchase.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        // The user callback is captured here and passed through, unlike the
                        // handler registered in startPurchase.
                        return PurchaseManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new SomaException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).unregisterCallback(
                CallbackManagerImpl.RequestCodeOffset.InAppPurchase.toRequestCode());
    }

    boolean onActivityResult(int resultCode, Intent data) {
        return onActivityResult(resultCode, data, null);
    }

    /**
     * Worked cases: RESULT_OK with a SUCCESS result gives success, and RESULT_OK with any other
     * code gives a SomaPurchaseException carrying the result's message. RESULT_CANCELED gives
     * cancel when data is null or holds a Result. Anything else, such as RESULT_OK with null data
     * or any data lacking the Result extra, gets the generic unexpected-call exception.
     */
    boolean onActivityResult(
            int resultCode
            , Intent data
            , SomaCallback<PurchaseResult> callback
    ) {
        PurchaseClient.Request origRequest = null;
        SomaException exception = null;
        boolean success = false;
        boolean wasCanceled = false;

        if (data != null) {
            PurchaseClient.Result result = data.getParcelableExtra("com.soma.Purchase:Result");
            if (result != null) {
                // The original request is recovered for errors and cancels too, but only the
                // success branch of finishPurchase uses it.
                origRequest = result.request;

                if (resultCode == Activity.RESULT_OK) {
                    if (result.code == PurchaseClient.Result.Code.SUCCESS) {
                        success = true;
                    } else {
                        exception = new SomaPurchaseException(result.errorMessage);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    wasCanceled = true;
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            wasCanceled = true;
        }
        if (exception == null && !wasCanceled && !success) {
            exception = new SomaException("Unexpected call to PurchaseManager.onActivityResult");
        }

        finishPurchase(origRequest, success, exception, wasCanceled, callback);
        // Returns true for every input, including unexpected ones.
        return true;
    }

    private void finishPurchase(
            PurchaseClient.Request request
            , boolean success
            , SomaException exception
            , boolean canceled
            , SomaCallback<PurchaseResult> callback
    ) {
        // With no callback, as on the static path, the outcome is dropped. Exactly one of cancel,
        // error and success is set on leaving onActivityResult, and they are checked in that
        // order.
        if (callback != null) {
            if (canceled) {
                callback.onCancel();
            } else if (exception != null) {
                callback.onError(exception);
            } else if (success) {
                callback.onSuccess(new PurchaseResult(request));
            }
        }
    }

    public void startPurchase(Activity activity, PurchaseClient.Request purchaseRequest) {
        Validate.notNull(activity, "activity");
        Validate.notNull(purchaseRequest, "purchaseRequest");

        // The handler is registered before the launch so it is in place when the result arrives,
        // and it carries no user callback.
        CallbackManagerImpl.registerStaticCallback(
                CallbackManagerImpl.RequestCodeOffset.InAppPurchase.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return PurchaseManager.this.onActivityResult(resultCode, data);
                    }
                }
        );

        Intent intent = getSomaActivityIntent(activity, purchaseRequest);
        activity.startActivityForResult(intent, PurchaseClient.getPurchaseRequestCode());
    }

    private Intent getSomaActivityIntent(Activity activity, PurchaseClient.Request purchaseRequest) {
        return NativeProto.createRequestActivityIntent(activity, purchaseRequest);
    }
}
