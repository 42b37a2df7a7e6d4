/*
 * Maps activity request codes to handlers in two tiers: per-instance callbacks first, then a
 * static table that every instance shares. onActivityResult looks the code up in the instance map
 * and falls back to the static one. It reports false when neither holds a handler; otherwise it
 * returns whatever the handler returns. RequestCodeOffset gives each enum constant its own request
 * code.
 */
package com.braranor.somasdk.internal;

import android.content.Intent;

import com.braranor.somasdk.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {
    private static final Map<Integer, Callback> staticCallbacks = new HashMap<>();

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public static synchronized void registerStaticCallback(int requestCode, Callback callback) {
        staticCallbacks.put(requestCode, callback);
    }

    private static synchronized Callback getStaticCallback(int requestCode) {
        return staticCallbacks.get(requestCode);
    }

    /**
     * HashMap.put replaces any handler already registered for the same code.
     */
    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    public void unregisterCallback(int requestCode) {
        callbacks.remove(requestCode);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            callback = getStaticCallback(requestCode);
        }
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public enum RequestCodeOffset {
        InAppPurchase;

        private static final int OFFSET = 0x50a0;

        /**
         * The code is OFFSET plus the ordinal, so InAppPurchase (ordinal 0) maps to OFFSET itself,
         * and a second constant would get OFFSET + 1.
         */
        public int toRequestCode() {
            return OFFSET + ordinal();
        }
    }
}
