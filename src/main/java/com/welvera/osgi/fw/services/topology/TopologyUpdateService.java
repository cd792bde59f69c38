package com.welvera.osgi.fw.services.topology;

import java.util.List;

/**
 * Implemented by other bundles to hear of updated and removed locations, given by their ids.
 */
public interface TopologyUpdateService {
    void update(List<String> ids);

    void remove(List<String> ids);
}
