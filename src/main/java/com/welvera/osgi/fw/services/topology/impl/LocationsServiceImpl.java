/*
 * Keeps the installation's location tree in an in-memory map keyed by id, filled lazily from
 * TopologyConfiguration on the first read, update or remove; with nothing stored, it builds a
 * default tree from the JSON in the component's DefaultTree property. Add, update and remove first
 * validate, then write to topologyConfiguration, then change the map, and finally post an UPDATED
 * event through EventAdmin. Update and remove also call every bound TopologyUpdateService with the
 * affected ids as strings. The root node at ROOT_ID has parent ROOT_PARENT_ID, and every other
 * node must hang below an existing parent.
 */
package com.welvera.osgi.fw.services.topology.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvera.osgi.fw.services.topology.Location;
import com.welvera.osgi.fw.services.topology.LocationsService;
import com.welvera.osgi.fw.services.topology.TopologyConstants;
import com.welvera.osgi.fw.services.topology.TopologyUpdateService;
import com.welvera.osgi.fw.services.topology.exception.TopologyException;
import com.welvera.osgi.fw.services.topology.exception.TopologyExceptionCode;
import com.welvera.osgi.fw.services.topology.persistence.TopologyConfiguration;
import com.welvera.osgi.fw.services.topology.validation.impl.LocationValidator;
import com.welvera.osgi.fw.utils.configtree.ConfigurationException;
import com.welvera.osgi.fw.utils.validation.Preconditions;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// @formatter:off
/**
 * 
 * Service implementation to manage locations tree in installation
 *
 */
@Component(metatype = true)
@Properties({ @Property(name = "DefaultTree") })
@Service(LocationsService.class)
// @formatter:on
public class LocationsServiceImpl implements LocationsService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    // Cache of the whole tree, id to Location. Reads go through it; writes reach it only after
    // persistence accepts them.
    private final Map<Long, Location> locations = new HashMap<>();

    private final LocationValidator locationValidator = new LocationValidator();

    @Reference
    private TopologyConfiguration topologyConfiguration;

    // True until the first loadFromPersistence; the read, update and remove methods check it to
    // load lazily. Nothing in this class sets it back to true.
    private boolean isNeedReloadFromPersistence = true;

    @Reference
    EventAdmin eventAdmin;

    @Reference
    ConfigurationAdmin configAdmin;

    // @formatter:off
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, bind = "bind", unbind = "unbind", referenceInterface = TopologyUpdateService.class, policy = ReferencePolicy.DYNAMIC)
	// @formatter:on
    Set<TopologyUpdateService> topologyUpdateServices = Collections.synchronizedSet(new HashSet<TopologyUpdateService>());

    // Clears only the in-memory cache; persisted locations stay for the next activation.
    @Deactivate
    protected void deactivate() {
        locations.clear();
    }

    @Override
    public void loadFromPersistence() {
        // Cleared before loading so that the getLocation calls made through buildDefaultTree,
        // addLocation and checkDepthOfTree do not start a second, recursive load.
        isNeedReloadFromPersistence = false;
        locations.clear();

        Collection<Location> locationsList = topologyConfiguration.getAll();
        // A null or empty result means nothing is stored, so the default tree is built and
        // persisted instead.
        if ((locationsList == null) || (locationsList.isEmpty())) {
            try {
                buildDefaultTree();
            } catch (TopologyException | IOException e) {
                // If reading the default config fails, the cache stays empty. If a default entry
                // is rejected, the tree is left with only the root.
                logger.info("Error while getting configuration of locations service", e);
            }

        } else {
            // @formatter:off
            for (Location l : locationsList) {
            // @formatter:on
                locations.put(l.getId(), l);
            }
        }
    }

    @Override
    public void removeFromCacheAndPersistence() {
        // Removes the whole "Topology" configurable, then clears the cache. A failure is only
        // logged, and the cache keeps what persistence still holds.
        try {
            topologyConfiguration.removeConfigurable(TopologyConfiguration.PID);
            locations.clear();
        } catch (ConfigurationException e) {
            logger.error("Error during " + TopologyConfiguration.PID + " removal", e);
        }
    }

    private Collection<Location> getLocationsFromDefaultConfig() throws IOException, TopologyException {
        // Reads this component's own ConfigurationAdmin configuration, whose pid is the class
        // name, to get the DefaultTree property declared on the class.
        Configuration config = configAdmin.getConfiguration("com.welvera.osgi.fw.services.topology.impl.LocationsServiceImpl");

        @SuppressWarnings("unchecked")
        Dictionary<String, Object> properties = config.getProperties();
        if (properties == null) {
            throw new TopologyException("Impossible to load properties of locations service", TopologyExceptionCode.PERSISTENCE_ERROR);
        }

        Object defaultTree = properties.get("DefaultTree");
        if (defaultTree == null) {
            throw new TopologyException("Impossible to load default tree in properties of locations service", TopologyExceptionCode.PERSISTENCE_ERROR);
        }

        Gson gson = new Gson();
        String jsonToTreat = (String) defaultTree;
        // Removes every backslash before parsing, so escaped quotes such as \" become plain " and
        // Gson sees ordinary JSON.
        jsonToTreat = jsonToTreat.replace("\\", "");

        // locations list
        Type collectionType = new TypeToken<Collection<Location>>() {
        }.getType();

        return gson.fromJson(jsonToTreat, collectionType);
    }

    // Resets to a root-only tree, then adds the default entries in list order. Because each parent
    // must already be in the map, the JSON has to list parents before their children.
    private void buildDefaultTree() throws TopologyException, IOException {
        // get locations from DefaultTree in metatype
        Collection<Location> defaultLocations = getLocationsFromDefaultConfig();

        resetLocationsTree();

        // @formatter:off
        for (Location l : defaultLocations) {
        	// @formatter:on
            if (l.getId() == TopologyConstants.ROOT_ID) {
                // Each rejection resets the tree again before throwing, so no partial default tree
                // is left in cache or persistence.
                resetLocationsTree();
                throw new TopologyException("Impossible to load default tree, root id(" + TopologyConstants.ROOT_ID + ") cannot be used",
                        TopologyExceptionCode.PERSISTENCE_ERROR);
            }

            if (l.getParentId() == TopologyConstants.ROOT_PARENT_ID) {
                resetLocationsTree();
                throw new TopologyException("Impossible to load default tree, root parent id(" + TopologyConstants.ROOT_PARENT_ID + ") cannot be used",
                        TopologyExceptionCode.PERSISTENCE_ERROR);
            }

            // The parent may be the root or any entry added earlier in this loop.
            if (!locations.containsKey(l.getParentId())) {
                resetLocationsTree();
                throw new TopologyException("Impossible to load default tree, parent id not found for : " + l.getName(),
                        TopologyExceptionCode.PERSISTENCE_ERROR);
            }

            addLocation(l);
        }
    }

    // Throws LOCATION_NOT_FOUND for an unknown id instead of returning null. Callers such as
    // checkDepthOfTree and getLocationPath therefore stop with an exception on a broken parent
    // chain.
    public Location getLocation(Long id) throws TopologyException {
        if (isNeedReloadFromPersistence) {
            loadFromPersistence();
        }

        Preconditions.getInstance().checkNotNull("getLocation: Check id not null", id);

        if (!locations.containsKey(id)) {
            throw new TopologyException("Impossible to find location with id " + id.toString(), TopologyExceptionCode.LOCATION_NOT_FOUND);
        }

        return locations.get(id);
    }

    // All-or-nothing: one unknown id throws before anything is collected. The result follows the
    // order of ids, so a repeated id gives a repeated entry, and an empty list gives an empty
    // result.
    public List<Location> getLocations(List<Long> ids) throws TopologyException {
        if (isNeedReloadFromPersistence) {
            loadFromPersistence();
        }

        Preconditions.getInstance().checkNotNull("getLocations: Check ids not null", ids);

        if (!locations.keySet().containsAll(ids)) {
            throw new TopologyException("Impossible to find some of locations", TopologyExceptionCode.LOCATION_NOT_FOUND);
        }

        List<Location> result = new ArrayList<Location>();
        // @formatter:off
        for (Long id : ids) {
        	//@formatter:on
            result.add(locations.get(id));
        }
        return result;
    }

    public List<Location> getLocations() {
        if (isNeedReloadFromPersistence) {
            loadFromPersistence();
        }

        // Returns a new list, so the caller can change it without touching the cache. Its order
        // follows HashMap iteration.
        return new ArrayList<Location>(locations.values());
    }

    // Checks run in this order: validator, duplicate id, size limit, depth, persistence write,
    // cache put, event. A failure at any step leaves the cache unchanged.
    public Location addLocation(Location location) throws TopologyException {
        Preconditions.getInstance().checkNotNull("AddLocation: Check location is not null", location);

        locationValidator.validate(location);

        if (locations.containsKey(location.getId())) {
            throw new TopologyException("Impossible to add an existing ID of location", TopologyExceptionCode.LOCATION_EXISTS);
        }

        // Tested before the insert, so an add is still allowed at 100 entries: 100 passes and the
        // map can reach 101, while at 101 the add is refused.
        if (locations.size() > 100) {
            throw new TopologyException("You reach the max of locations", TopologyExceptionCode.VALIDATION_ERROR);
        }

        if (!checkDepthOfTree(location)) {
            throw new TopologyException("Reach max level of tree", TopologyExceptionCode.VALIDATION_ERROR);
        }

        try {
            topologyConfiguration.add(location);
        } catch (ConfigurationException e) {
            throw new TopologyException("Impossible to add an location", e, TopologyExceptionCode.PERSISTENCE_ERROR);
        }

        locations.put(location.getId(), location);

        // A null id list in the event means no specific ids are reported.
        sendEvent(null, false);

        return location;
    }

    // The depth check uses the location's new parentId, so moving a node under a deep branch is
    // refused just like adding it there, and moving it under itself or its descendants is refused.
    public void updateLocation(Location location) throws TopologyException {
        if (isNeedReloadFromPersistence) {
            loadFromPersistence();
        }

        Preconditions.getInstance().checkNotNull("UpdateLocation: Check location is not null", location);
        locationValidator.validate(location);

        if (!locations.containsKey(location.getId())) {
            throw new TopologyException("Impossible to update an nonexisting ID of location", TopologyExceptionCode.LOCATION_NOT_FOUND);
        }

        if (!checkDepthOfTree(location)) {
            throw new TopologyException("Reach max level of tree", TopologyExceptionCode.VALIDATION_ERROR);
        }

        try {
            topologyConfiguration.update(location);
        } catch (ConfigurationException e) {
            throw new TopologyException("Impossible to update the location", e, TopologyExceptionCode.PERSISTENCE_ERROR);
        }
        // @formatter:off
        for (TopologyUpdateService topologyUpdateService : new ArrayList<>(topologyUpdateServices)) {
        	//@formatter:on
            topologyUpdateService.update(Arrays.asList(String.valueOf(location.getId())));
        }

        locations.put(location.getId(), location);

        sendEvent(Arrays.asList(String.valueOf(location.getId())), false);
    }

    // Removes the whole subtree under id. For the root, only its descendants are removed and the
    // root stays, so the tree always keeps its root.
    public void removeLocation(Long id) throws TopologyException {
        if (isNeedReloadFromPersistence) {
            loadFromPersistence();
        }

        Preconditions.getInstance().checkNotNull("RemoveLocation: Check id is not null", id);

        if (!locations.containsKey(id)) {
            throw new TopologyException("Impossible to remove id " + id.toString(), TopologyExceptionCode.LOCATION_NOT_FOUND);
        }

        Location location = locations.get(id);

        List<String> locationsIdsRemoved = null;
        try {
        	// Remove sons of node
            locationsIdsRemoved = removeSonsOfLocation(id);
            // Remove node
            if (!location.getId().equals(TopologyConstants.ROOT_ID)) {
                locationsIdsRemoved.add(id.toString());
            }

            // @formatter:off
            for (TopologyUpdateService topologyUpdateService : new ArrayList<>(topologyUpdateServices)) {
            	//@formatter:on
                topologyUpdateService.remove(locationsIdsRemoved);
            }
            
            if (!location.getId().equals(TopologyConstants.ROOT_ID)) {
                topologyConfiguration.remove(location);
            }
        } catch (ConfigurationException e) {
            throw new TopologyException("Impossible to remove a location", e, TopologyExceptionCode.PERSISTENCE_ERROR);
        }

        if (!location.getId().equals(TopologyConstants.ROOT_ID)) {
            locations.remove(id);
        }

        // The removed flag is true here, and the list holds every deleted id, descendants
        // included.
        sendEvent(locationsIdsRemoved, true);
    }

    // Depth-first: it collects the direct children of id and removes each child's own descendants
    // before the child itself. It returns the children's ids followed by those of their
    // descendants.
    private List<String> removeSonsOfLocation(Long id) throws ConfigurationException {
        List<String> locationsIds = new ArrayList<>();
        // Children are gathered first and removed in the second loop because removing from
        // locations while iterating its values would throw ConcurrentModificationException.
        Collection<Location> toRemove = new ArrayList<>();

        // @formatter:off
        for (Location location : locations.values()) {
        	//@formatter:on
            if (location.getParentId().equals(id)) {
                toRemove.add(location);
                locationsIds.add(location.getId().toString());
            }
        }

        // @formatter:off
        for (Location location : toRemove) {
        	//@formatter:on
            locationsIds.addAll(removeSonsOfLocation(location.getId()));
            topologyConfiguration.remove(location);
            locations.remove(location.getId());
        }

        return locationsIds;
    }

    // postEvent delivers asynchronously, so listeners see the event after this method returns. The
    // properties carry the id list, which may be null, and whether the ids were removed.
    private void sendEvent(List<String> listId, boolean isRemoved) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("topologyUpdateServiceListId", listId);
        map.put("topologyUpdateServiceIsRemoved", isRemoved);
        eventAdmin.postEvent(new Event("com/welvera/osgi/fw/services/topology/UPDATED", map));
    }

    // Counts the ancestors of location by walking parent links up to ROOT_PARENT_ID and accepts at
    // most 4, and refuses a chain that reaches location itself. The root itself has depth 0. A
    // child of the root gets depth 1: one step to the root, whose parent is ROOT_PARENT_ID. A fifth
    // level below the root gives 5 and is refused.
    private boolean checkDepthOfTree(Location location) throws TopologyException {
        Long parentId = location.getParentId();
        int depth = 0;
        Location l;
        while (!parentId.equals(TopologyConstants.ROOT_PARENT_ID)) {
            if (parentId.equals(location.getId())) {
                throw new TopologyException("A location cannot be moved under itself", TopologyExceptionCode.VALIDATION_ERROR);
            }

            l = getLocation(parentId);

            if (l == null) {
                return false;
            }

            depth++;
            parentId = l.getParentId();

        }

        if (depth > 4) {
            return false;
        }

        return true;
    }

    // Walks from the location up through its parents to the root, then reverses the list. For 7
    // under 5 under the root, it collects [7,5,root] and returns [root,5,7].
    public List<Location> getLocationPath(long locationId) throws TopologyException {
        List<Location> locationPath = new ArrayList<Location>();
        Location location = getLocation(locationId);
        if (location != null) {
            locationPath.add(location);
            Long parentId = location.getParentId();
            while (!parentId.equals(TopologyConstants.ROOT_PARENT_ID)) {
                Location parentLocation = getLocation(parentId);
                locationPath.add(parentLocation);
                parentId = parentLocation.getParentId();
            }
        }

        Collections.reverse(locationPath);

        return locationPath;
    }

    // The first name is taken as the root's name. Each later name is looked up by name across the
    // whole tree, not only under the current parent, and is created under the current parent when
    // absent. The method returns the last node reached, or null for an empty list. For
    // ["Home","Floor1","Kitchen"], the root is renamed to Home if it has another name, Floor1 is
    // found or created under the root, Kitchen is found or created under Floor1, and Kitchen is
    // returned.
    public Location getOrCreateLocation(List<String> locationNamePath) throws TopologyException {
        // from root to latest son on the tree
        boolean firstLevel = true;

        boolean isTopologyModified = false;

        Location parentLocation = null;
        Location location = null;

        // @formatter:off
        for (String locationName : locationNamePath) {
        	// @formatter:on
            if (firstLevel) {
                // check header name of root label
                parentLocation = getLocation(TopologyConstants.ROOT_ID);

                // An empty first name keeps the root's current name.
                if (locationName.length() > 0) {
                    // update the name of root if it differs
                    if (!parentLocation.getName().equals(locationName)) {
                        parentLocation.setName(locationName);
                        try {
                            topologyConfiguration.update(parentLocation);
                        } catch (ConfigurationException e) {
                            throw new TopologyException("Impossible to rename the root location", e, TopologyExceptionCode.PERSISTENCE_ERROR);
                        }
                        isTopologyModified = true;
                    }
                }
                firstLevel = false;
            } else {
                location = getLocation(locationName);

                if (location == null) {
                    isTopologyModified = true;
                    location = new Location(locationName, locationName, parentLocation.getId());
                    // Each addLocation already posts its own event. The one at the end of the loop
                    // is posted in addition when anything changed, including a rename of the root.
                    parentLocation = addLocation(location);
                } else {
                    parentLocation = location;
                }
            }
        }
        if (isTopologyModified) {
            sendEvent(null, false);
        }
        return parentLocation;
    }

    // Returns the first name match in HashMap iteration order, so with duplicate names any one of
    // them can come back. Returns null when none matches.
    private Location getLocation(String locationName) {
        // @formatter:off
        for (Location location : locations.values()) {
        	// @formatter:on
            if (location.getName().equals(locationName)) {
                return location;
            }
        }

        return null;
    }

    // Wipes persistence and cache, then adds a fresh root whose name is the "topology.root.label"
    // key. The root passes the depth check because its parent is ROOT_PARENT_ID, so the loop never
    // runs. The add persists the root and posts an event.
    public void resetLocationsTree() {
        removeFromCacheAndPersistence();

        Location root = new Location("topology.root.label");
        root.setId(TopologyConstants.ROOT_ID);
        root.setParentId(TopologyConstants.ROOT_PARENT_ID);

        try {
            addLocation(root);
        } catch (TopologyException e) {
            logger.error("resetLocationsTree : Impossible to create the root node which is abnormal", e);
        }
    }

    // Called by SCR as TopologyUpdateService instances come and go at runtime. The set is
    // synchronized because these calls can arrive on other threads.
    protected void bind(TopologyUpdateService topologyUpdateService) {
        logger.debug("A new topologyUpdateService service has been bound: {}, hashcode: {}", topologyUpdateService.getClass(), topologyUpdateService.hashCode());
        topologyUpdateServices.add(topologyUpdateService);
    }

    protected void unbind(TopologyUpdateService topologyUpdateService) {
        logger.debug("A new topologyUpdateService has been unbound: {}, hashCode: {}", topologyUpdateService.getClass(), topologyUpdateService.hashCode());
        topologyUpdateServices.remove(topologyUpdateService);
    }

    protected void bindTopologyConfiguration(TopologyConfiguration topologyConfiguration) {
        this.topologyConfiguration = topologyConfiguration;
    }

    protected void unbindTopologyConfiguration(TopologyConfiguration configuration) {
        // Clears the field only when the same instance goes away, so a replacement bound before
        // the old one is unbound is kept. The other unbind methods follow the same rule.
        if (topologyConfiguration == configuration) {
            topologyConfiguration = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        if (eventAdmin == admin) {
            eventAdmin = null;
        }
    }

    protected void bindConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    protected void unbindConfigAdmin(ConfigurationAdmin admin) {
        if (configAdmin == admin) {
            configAdmin = null;
        }
    }
}
