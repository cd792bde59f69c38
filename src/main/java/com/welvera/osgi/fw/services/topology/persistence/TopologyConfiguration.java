/*
 * Keeps the location tree in the ConfigurationAdmin configuration whose pid is "Topology": one
 * property a location, its id as the key and the location as Gson JSON as the value.
 */
package com.welvera.osgi.fw.services.topology.persistence;

import com.google.gson.Gson;
import com.welvera.osgi.fw.services.topology.Location;
import com.welvera.osgi.fw.services.topology.TopologyConstants;
import com.welvera.osgi.fw.utils.configtree.ConfigurationException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Consumer;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

// @formatter:off
/**
 * 
 * Persistence of the locations tree in ConfigurationAdmin
 *
 */
@Component
@Service(TopologyConfiguration.class)
// @formatter:on
public class TopologyConfiguration {
    /**
     * The single pid under which getAll and change keep every location, so the whole tree lives in
     * one dictionary; removeConfigurable, by contrast, takes any pid.
     */
    public static final String PID = "Topology";

    /**
     * One Gson instance serves both reading and writing, so id, name, description and parentId
     * round-trip through the same field mapping, and by Gson's default null fields are left out of
     * the stored JSON.
     */
    private final Gson gson = new Gson();

    /**
     * Must be bound through bindConfigAdmin before any read or write, since every public method
     * dereferences it.
     */
    @Reference
    private ConfigurationAdmin configAdmin;

    // Empty when nothing is stored. The caller declares no exception, so a failing read is thrown
    // on unchecked.
    public Collection<Location> getAll() {
        Dictionary<String, Object> properties;
        try {
            // A configuration that has never been updated reads as an empty dictionary, so a fresh
            // installation gives an empty collection rather than null.
            properties = getProperties(configAdmin.getConfiguration(PID));
        } catch (IOException e) {
            throw new UncheckedIOException("Impossible to read configuration " + PID, e);
        }

        List<Location> result = new ArrayList<>();
        for (String key : getLocationKeys(properties)) {
            // Each value is cast to String and the key itself is not parsed, so a location's id
            // comes from its JSON, not from its key.
            result.add(gson.fromJson((String) properties.get(key), Location.class));
        }
        return result;
    }

    // A location without id gets the highest stored id + 1, set on the object itself.
    public void add(Location location) throws ConfigurationException {
        change(properties -> {
            if (location.getId() == null) {
                // Starting from ROOT_ID means the first location added to an empty store gets id
                // 1; with keys 0, 1 and 2 stored the scan ends at 2 and the new id is 3.
                long highestId = TopologyConstants.ROOT_ID;
                for (String key : getLocationKeys(properties)) {
                    // Every key that is not a service.* key must parse as a long, otherwise
                    // NumberFormatException escapes from change.
                    highestId = Math.max(highestId, Long.parseLong(key));
                }
                location.setId(highestId + 1);
            }
            // The id is also the key, so this method itself does not refuse a duplicate id: an
            // existing entry under the same key is replaced.
            properties.put(String.valueOf(location.getId()), gson.toJson(location));
        });
    }

    public void update(Location location) throws ConfigurationException {
        // Same write as add without any id assignment, so the location needs an id already; a null
        // id would be stored under the key "null".
        change(properties -> properties.put(String.valueOf(location.getId()), gson.toJson(location)));
    }

    public void remove(Location location) throws ConfigurationException {
        // Removing an id that is not stored leaves the dictionary as it was but still writes it
        // back.
        change(properties -> properties.remove(String.valueOf(location.getId())));
    }

    public void removeConfigurable(String pid) throws ConfigurationException {
        try {
            // Deletes the whole configuration of the given pid, not a single property inside it.
            configAdmin.getConfiguration(pid).delete();
        } catch (IOException e) {
            throw new ConfigurationException("Impossible to delete configuration " + pid, e);
        }
    }

    /**
     * Read, edit and write in one step: the callback edits the full dictionary just read, then
     * update stores it. If update fails nothing new is stored, though add may already have set the
     * id on the location object.
     */
    private void change(Consumer<Dictionary<String, Object>> change) throws ConfigurationException {
        try {
            Configuration configuration = configAdmin.getConfiguration(PID);
            Dictionary<String, Object> properties = getProperties(configuration);
            change.accept(properties);
            // update replaces the configuration's whole dictionary, which is why the edit has to
            // work on the complete set read just before.
            configuration.update(properties);
        } catch (IOException e) {
            throw new ConfigurationException("Impossible to write configuration " + PID, e);
        }
    }

    private static Dictionary<String, Object> getProperties(Configuration configuration) {
        Dictionary<String, Object> properties = configuration.getProperties();
        // getProperties gives null until the configuration has been updated once.
        return (properties == null) ? new Hashtable<String, Object>() : properties;
    }

    // ConfigurationAdmin adds its own service.* properties beside the locations.
    private static List<String> getLocationKeys(Dictionary<String, Object> properties) {
        List<String> keys = new ArrayList<>();
        // Collections.list copies the keys, so callers may change the dictionary while walking the
        // returned list.
        for (String key : Collections.list(properties.keys())) {
            // With the keys 0, 1, 2 and service.pid, the result is 0, 1 and 2.
            if (!key.startsWith("service.")) {
                keys.add(key);
            }
        }
        return keys;
    }

    protected void bindConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    protected void unbindConfigAdmin(ConfigurationAdmin admin) {
        // Clears the field only when the service being removed is the one bound, so an unbind
        // arriving after a rebind to another ConfigurationAdmin keeps the new one.
        if (configAdmin == admin) {
            configAdmin = null;
        }
    }
}
