package com.welvera.osgi.fw.services.topology;

/**
 * Service resetting the topology when the installation is switched.
 */
public interface TopologyInstallationSwitcher {
}
