// Stand-in for Google's User Messaging Platform: an error of a consent request or form.
package com.google.android.ump;

public class FormError {
    public static final class ErrorCode {
        public static final int INTERNET_ERROR = 2;
    }

    private final int mErrorCode;
    private final String mMessage;

    public FormError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
