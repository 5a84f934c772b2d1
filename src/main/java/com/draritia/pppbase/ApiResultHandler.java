/*
 * Four single-method callback interfaces, each paired with a static helper that invokes it only
 * when the caller supplied one, so a caller may pass null to ignore a result.
 */
package com.draritia.pppbase;

/**
 * The callbacks of the REST API calls, and helpers that call them when they are present.
 */
public class ApiResultHandler {

    public interface Callback {
        void onResult(String json, int statusCode, String error);
    }

    public interface LoginCallback {
        void onResult(Boolean success, String message);
    }

    public interface FlagCallback {
        void onResult(Boolean flag);
    }

    public interface FailureCallback {
        void onFailure();
    }

    /**
     * Passes the body, HTTP status and error text through unchanged; a null callback makes the
     * call a no-op instead of a NullPointerException.
     */
    public static void deliver(Callback callback, String json, int statusCode, String error) {
        if (callback != null)
            callback.onResult(json, statusCode, error);
    }

    public static void onLogin(LoginCallback callback, Boolean success, String message) {
        if (callback != null)
            callback.onResult(success, message);
    }

    public static void onFlag(FlagCallback callback, Boolean flag) {
        if (callback != null)
            callback.onResult(flag);
    }

    public static void handleFailure(FailureCallback callback) {
        if (callback != null)
            callback.onFailure();
    }
}
