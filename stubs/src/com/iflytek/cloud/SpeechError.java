// Stand-in for the iFlytek speech SDK (not served by any registry): an error code and its text.
package com.iflytek.cloud;

public class SpeechError extends Exception {

    /** Nothing was heard between start and stop. */
    public static final int ERROR_NO_SPEECH = 10118;

    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
