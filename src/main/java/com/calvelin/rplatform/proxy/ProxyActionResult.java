package com.calvelin.rplatform.proxy;

/**
 * The outcome of an action.
 *
 * @param success whether it succeeded
 * @param code failure code, empty on success
 * @param message what happened
 */
public record ProxyActionResult(boolean success, String code, String message) {

    public static ProxyActionResult success(final String message) {
        return new ProxyActionResult(true, "", message);
    }

    public static ProxyActionResult failure(final String code, final String message) {
        return new ProxyActionResult(false, code, message);
    }
}
