/*
 * Unchecked failure type for speech-to-text work, so audio helpers can throw it without declaring
 * it.
 */
package com.alvitra.text.service.sttext;

public class STTextException extends RuntimeException {

    public STTextException(String message) {
        super(message);
    }

    public STTextException(String message, Throwable cause) {
        super(message, cause);
    }

    public STTextException(Throwable cause) {
        super(cause);
    }
}
