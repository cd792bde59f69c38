/*
 * Declares the operations on the installation's location tree: loading and wiping its cache and
 * persistence, reading locations by id, adding, updating and removing them, building a location's
 * path, resolving a path of names and resetting the tree. Every failure a caller must handle
 * arrives as a TopologyException.
 */
package com.welvera.osgi.fw.services.topology;

import com.welvera.osgi.fw.services.topology.exception.TopologyException;

import java.util.List;

/**
 * Service managing the locations tree of the installation.
 */
public interface LocationsService {
    void loadFromPersistence();

    void removeFromCacheAndPersistence();

    Location getLocation(Long id) throws TopologyException;

    List<Location> getLocations(List<Long> ids) throws TopologyException;

    List<Location> getLocations();

    Location addLocation(Location location) throws TopologyException;

    void updateLocation(Location location) throws TopologyException;

    void removeLocation(Long id) throws TopologyException;

    List<Location> getLocationPath(long locationId) throws TopologyException;

    Location getOrCreateLocation(List<String> locationNamePath) throws TopologyException;

    void resetLocationsTree();
}
