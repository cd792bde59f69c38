/*
 * Singleton helper for argument checks: checkNotNull throws a NullPointerException carrying the
 * given message when the value is null, and simply returns otherwise.
 */
package com.welvera.osgi.fw.utils.validation;

public final class Preconditions {
    private static final Preconditions INSTANCE = new Preconditions();

    private Preconditions() {
    }

    public static Preconditions getInstance() {
        return INSTANCE;
    }

    public void checkNotNull(String message, Object value) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }
}
