/*
 * Ties the topology to installation switching. Before an installation opens, the current topology
 * is wiped from cache and persistence; after it opens, the locations are loaded again from
 * persistence, and a default tree is built when none is stored. Activation and deactivation are
 * passed straight to AbstractInstallationSwitcherEventHandler.
 */
package com.welvera.osgi.fw.services.topology.impl;

import com.welvera.osgi.fw.services.topology.LocationsService;
import com.welvera.osgi.fw.services.topology.TopologyInstallationSwitcher;
import com.welvera.osgi.fw.utils.events.AbstractInstallationSwitcherEventHandler;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;

// @formatter:off
/**
 * 
 * Service implementation for managing switching of installation in topology service
 *
 */
@Component(immediate = true)
@Service
// @formatter:on
public class TopologyInstallationSwitcherImpl extends AbstractInstallationSwitcherEventHandler implements TopologyInstallationSwitcher {
    // @formatter:off
	@Reference
	// @formatter:on
    private LocationsService locationsService;

    @Override
    @Activate
    protected void activate(final BundleContext bc) {
        super.activate(bc);
    }

    @Override
    @Deactivate
    protected void deactivate() {
        super.deactivate();
    }

    @Override
    public void onAfterOpening(final Long installationId) {
        super.onAfterOpening(installationId);

        // Runs after the superclass hook, and the load resets the lazy-load flag in
        // LocationsService.
        locationsService.loadFromPersistence();
    }

    @Override
    public void onBeforeOpening(final Long installationId) {
        super.onBeforeOpening(installationId);

        // Clears the previous installation's tree before the new one opens, so no stale locations
        // remain in the cache.
        locationsService.removeFromCacheAndPersistence();
    }

    protected void bindLocationsService(final LocationsService locationsService) {
        this.locationsService = locationsService;
    }

    protected void unbindLocationsService(final LocationsService service) {
        if (locationsService == service) {
            locationsService = null;
        }
    }
}
