/*
 * Generic callback that receives a result, a cancellation or a SomaException.
 */
package com.braranor.somasdk;

import com.braranor.somasdk.common.SomaException;

public interface SomaCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(SomaException error);
}
