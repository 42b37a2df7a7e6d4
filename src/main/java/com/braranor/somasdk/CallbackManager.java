/*
 * Routes an activity result to a registered handler and returns whether it was handled;
 * Factory.create builds a new CallbackManagerImpl on each call.
 */
package com.braranor.somasdk;

import android.content.Intent;

import com.braranor.somasdk.internal.CallbackManagerImpl;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
