package com.welvera.osgi.fw.services.topology.validation.impl;

import com.welvera.osgi.fw.services.topology.Location;
import com.welvera.osgi.fw.services.topology.exception.TopologyException;
import com.welvera.osgi.fw.services.topology.exception.TopologyExceptionCode;

/**
 * Checks a location before it is stored: it needs a name and a parent. The id may be null, since a
 * new location gets its id from the persistence.
 */
public class LocationValidator {
    public void validate(Location location) throws TopologyException {
        if ((location.getName() == null) || location.getName().isEmpty()) {
            throw new TopologyException("Location name must not be empty", TopologyExceptionCode.VALIDATION_ERROR);
        }

        if (location.getParentId() == null) {
            throw new TopologyException("Location parent id must not be null", TopologyExceptionCode.VALIDATION_ERROR);
        }
    }
}
