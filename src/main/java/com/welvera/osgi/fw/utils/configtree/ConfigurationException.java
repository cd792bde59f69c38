/*
 * Checked exception wrapping a failed configuration read or write together with its cause.
 */
package com.welvera.osgi.fw.utils.configtree;

public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
