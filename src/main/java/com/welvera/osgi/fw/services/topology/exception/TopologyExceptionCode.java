/*
 * Kinds of topology failure, read back by callers through TopologyException.getCode().
 */
package com.welvera.osgi.fw.services.topology.exception;

public enum TopologyExceptionCode {
    PERSISTENCE_ERROR, LOCATION_NOT_FOUND, LOCATION_EXISTS, VALIDATION_ERROR
}
