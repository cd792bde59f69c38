/*
 * Holds the fixed ids of the location tree: the root's own id and the parent id reserved for the
 * root.
 */
package com.welvera.osgi.fw.services.topology;

public final class TopologyConstants {
    public static final long ROOT_ID = 0;

    public static final long ROOT_PARENT_ID = -1;

    private TopologyConstants() {
    }
}
