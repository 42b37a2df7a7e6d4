/*
 * Distinct SomaException subtype for purchase failures; it carries only a message.
 */
package com.braranor.somasdk.common;

public class SomaPurchaseException extends SomaException {
    public SomaPurchaseException(String message) {
        super(message);
    }
}
