/*
 * Unchecked base exception for SDK errors that carries only a message.
 */
package com.braranor.somasdk.common;

public class SomaException extends RuntimeException {
    public SomaException(String message) {
        super(message);
    }
}
