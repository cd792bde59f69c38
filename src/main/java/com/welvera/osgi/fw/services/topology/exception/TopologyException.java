/*
 * Checked exception of the topology service that carries a TopologyExceptionCode, so callers can
 * tell not-found, duplicate, validation and persistence failures apart without parsing the
 * message.
 */
package com.welvera.osgi.fw.services.topology.exception;

public class TopologyException extends Exception {
    private static final long serialVersionUID = 1L;

    private final TopologyExceptionCode code;

    public TopologyException(String message, TopologyExceptionCode code) {
        super(message);
        this.code = code;
    }

    public TopologyException(String message, Throwable cause, TopologyExceptionCode code) {
        super(message, cause);
        this.code = code;
    }

    public TopologyExceptionCode getCode() {
        return code;
    }
}
