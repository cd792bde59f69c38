/*
 * Tests drive LocationsServiceImpl through its real TopologyConfiguration, with a
 * ConfigurationAdmin mock serving two configurations: one holding the DefaultTree JSON for the
 * first build, and one whose properties are copied out of and back into the stored field on every
 * read and update. setUp wires these mocks and starts one service; calling start again builds a
 * new instance over the same stored table, which is how a restart is checked. The registered
 * update service records each notification in the updated and removed lists, and posted events are
 * captured on the EventAdmin mock. Helpers reduce results to sorted id and key sets so assertions
 * ignore ordering.
 */
package com.welvera.osgi.fw.services.topology.impl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.welvera.osgi.fw.services.topology.Location;
import com.welvera.osgi.fw.services.topology.TopologyUpdateService;
import com.welvera.osgi.fw.services.topology.exception.TopologyException;
import com.welvera.osgi.fw.services.topology.exception.TopologyExceptionCode;
import com.welvera.osgi.fw.services.topology.persistence.TopologyConfiguration;
import com.welvera.osgi.fw.utils.events.AbstractInstallationSwitcherEventHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * The service bound, as SCR binds it, to a real TopologyConfiguration over a ConfigurationAdmin
 * whose "Topology" configuration lives in a Hashtable. The default tree is root 0, Floor 1, Room 2.
 */
public class LocationsServiceImplTest {
    /**
     * Serves the DefaultTree configuration under the service class name and the Topology
     * configuration under its pid, both wired in setUp.
     */
    private final ConfigurationAdmin configAdmin = mock(ConfigurationAdmin.class);

    private final Configuration topology = mock(Configuration.class);

    private final EventAdmin eventAdmin = mock(EventAdmin.class);

    /**
     * Each entry is the id list of one update call to the registered TopologyUpdateService, in
     * call order; removed does the same for remove calls.
     */
    private final List<List<String>> updated = new ArrayList<>();

    private final List<List<String>> removed = new ArrayList<>();

    /**
     * Holds what the Topology configuration last received through update; null until the first
     * update and again after delete.
     */
    private Hashtable<String, Object> stored;

    /**
     * Not final so aRejectedDefaultTreeLeavesOnlyTheRoot can put other trees here before
     * restarting the service.
     */
    private String defaultTree = "[{\"id\":1,\"name\":\"Floor\",\"parentId\":0},{\"id\":2,\"name\":\"Room\",\"parentId\":1}]";

    private LocationsServiceImpl service;

    @Before
    public void setUp() throws IOException {
        Configuration defaults = mock(Configuration.class);
        when(configAdmin.getConfiguration(LocationsServiceImpl.class.getName())).thenReturn(defaults);
        // thenAnswer builds a fresh Hashtable on each call and reads defaultTree at that moment,
        // so a change to the field before start is seen.
        when(defaults.getProperties()).thenAnswer(i -> new Hashtable<>(Collections.singletonMap("DefaultTree", defaultTree)));
        when(configAdmin.getConfiguration("Topology")).thenReturn(topology);
        // Returning a copy means edits made inside TopologyConfiguration.change reach stored only
        // through update, as they would with a real ConfigurationAdmin.
        when(topology.getProperties()).thenAnswer(i -> (stored == null) ? null : new Hashtable<>(stored));
        doAnswer(i -> {
            // Keeps the very dictionary passed to update; the service.pid added next is removed
            // again by storedKeys.
            stored = i.getArgument(0);
            // As ConfigurationAdmin does, beside the stored properties.
            stored.put("service.pid", "Topology");
            return null;
        }).when(topology).update(any());
        // Deleting the configuration returns it to the never-written state, which the
        // installation-switch test checks with assertNull(stored).
        doAnswer(i -> stored = null).when(topology).delete();
        service = start();
    }

    private LocationsServiceImpl start() {
        LocationsServiceImpl started = new LocationsServiceImpl();
        // bindConfigAdmin is protected, so it is called from an instance initializer of an
        // anonymous subclass; each start gets a new TopologyConfiguration.
        started.bindTopologyConfiguration(new TopologyConfiguration() {
            {
                bindConfigAdmin(configAdmin);
            }
        });
        started.bindEventAdmin(eventAdmin);
        started.bindConfigAdmin(configAdmin);
        // The one update service records ids into updated and removed, so notifications can be
        // asserted per call.
        started.bind(new TopologyUpdateService() {
            public void update(List<String> ids) {
                updated.add(ids);
            }

            public void remove(List<String> ids) {
                removed.add(ids);
            }
        });
        return started;
    }

    /**
     * A TreeSet gives sorted, duplicate-free ids, so assertions do not depend on the order
     * getLocations returns.
     */
    private TreeSet<Long> ids() {
        TreeSet<Long> ids = new TreeSet<>();
        service.getLocations().forEach(l -> ids.add(l.getId()));
        return ids;
    }

    private TreeSet<String> storedKeys() {
        // service.pid is dropped so only location keys are compared; an unwritten store gives an
        // empty set.
        TreeSet<String> keys = (stored == null) ? new TreeSet<>() : new TreeSet<>(Collections.list(stored.keys()));
        keys.remove("service.pid");
        return keys;
    }

    private Event lastEvent() {
        ArgumentCaptor<Event> event = ArgumentCaptor.forClass(Event.class);
        // getValue returns the last captured event, and the topic check makes every caller also
        // assert that it is a topology update.
        verify(eventAdmin, atLeastOnce()).postEvent(event.capture());
        assertEquals("com/welvera/osgi/fw/services/topology/UPDATED", event.getValue().getTopic());
        return event.getValue();
    }

    private static void assertCode(TopologyExceptionCode code, ThrowingRunnable call) {
        // Fails if the call returns normally or throws another type, then compares the carried
        // code.
        assertEquals(code, assertThrows(TopologyException.class, call).getCode());
    }

    private static Location location(Long id, String name, Long parentId) {
        // Uses the three-argument constructor with a null description, then sets the id, which no
        // constructor takes.
        Location location = new Location(name, null, parentId);
        location.setId(id);
        return location;
    }

    @Test
    public void firstReadBuildsAndStoresTheDefaultTree() {
        // Reading the locations is enough to build the root and both DefaultTree entries and to
        // write all three to the Topology configuration.
        assertEquals(new TreeSet<>(asList(0L, 1L, 2L)), ids());
        assertEquals(new TreeSet<>(asList("0", "1", "2")), storedKeys());
    }

    @Test
    public void getLocationFindsByIdAndRefusesAnUnknownOne() throws TopologyException {
        assertEquals("Room", service.getLocation(2L).getName());
        // Id 9 is absent from the default tree.
        assertCode(TopologyExceptionCode.LOCATION_NOT_FOUND, () -> service.getLocation(9L));
    }

    @Test
    public void getLocationsByIdsKeepsTheirOrderAndRefusesAnUnknownOne() throws TopologyException {
        // Ids are asked for out of order, 2 then 1, and the result follows the request rather than
        // id order.
        List<Location> found = service.getLocations(asList(2L, 1L));
        assertEquals(asList("Room", "Floor"), asList(found.get(0).getName(), found.get(1).getName()));
        // One unknown id among known ones fails the whole call instead of giving a partial list.
        assertCode(TopologyExceptionCode.LOCATION_NOT_FOUND, () -> service.getLocations(asList(1L, 9L)));
    }

    @Test
    public void addLocationTakesItsIdFromThePersistenceAndPostsAnEvent() throws TopologyException {
        // Builds and stores the tree first, so the new id is computed over keys 0, 1 and 2: 2 + 1
        // = 3.
        service.getLocations();
        Location hall = service.addLocation(new Location("Hall", null, 0L));

        assertEquals(Long.valueOf(3), hall.getId());
        assertEquals("Hall", service.getLocation(3L).getName());
        assertEquals(new TreeSet<>(asList("0", "1", "2", "3")), storedKeys());
        // An add posts an update event without the id list property, unlike updateLocation.
        assertNull(lastEvent().getProperty("topologyUpdateServiceListId"));
    }

    @Test
    public void updateLocationCallsTheUpdateServicesAndPostsItsId() throws TopologyException {
        service.updateLocation(location(2L, "Kitchen", 1L));

        assertEquals("Kitchen", service.getLocation(2L).getName());
        // The update service got exactly one call, carrying id 2 as a string.
        assertEquals(asList(asList("2")), updated);
        assertEquals(asList("2"), lastEvent().getProperty("topologyUpdateServiceListId"));
        // Updating an id that is not in the tree is refused rather than treated as an add.
        assertCode(TopologyExceptionCode.LOCATION_NOT_FOUND, () -> service.updateLocation(location(9L, "None", 0L)));
    }

    @Test
    public void removeLocationOfTheRootRemovesItsSubtreeAndKeepsTheRoot() throws TopologyException {
        // Removing the root takes Floor and Room beneath it, while the root itself stays both in
        // memory and in storage.
        service.removeLocation(0L);

        assertEquals(new TreeSet<>(asList(0L)), ids());
        assertEquals(new TreeSet<>(asList("0")), storedKeys());
        // The descendants are reported in a single remove call, as strings, in the order 1 then 2.
        assertEquals(asList(asList("1", "2")), removed);
        // The removal event carries a Boolean true flag.
        assertEquals(true, lastEvent().getProperty("topologyUpdateServiceIsRemoved"));
    }

    @Test
    public void getLocationPathGoesFromTheRootToTheLocation() throws TopologyException {
        List<Location> path = service.getLocationPath(2L);
        // The path starts at the root, then Floor, then Room itself: three entries for a location
        // two levels below the root.
        assertEquals(asList(0L, 1L, 2L), asList(path.get(0).getId(), path.get(1).getId(), path.get(2).getId()));
    }

    @Test
    public void getOrCreateLocationRenamesTheRootAndCreatesTheMissingNames() throws TopologyException {
        // The first name is matched against the root: Home replaces the root's name, Floor matches
        // id 1, and Bath, not found, is created under Floor.
        Location bath = service.getOrCreateLocation(asList("Home", "Floor", "Bath"));

        assertEquals(Long.valueOf(1), bath.getParentId());
        // Location keeps Object.equals, so this checks that getLocation returns the very instance
        // handed back, not a copy.
        assertEquals(bath, service.getLocation(bath.getId()));
        assertEquals("Home", service.getLocation(0L).getName());
    }

    @Test
    public void resetLocationsTreeLeavesOnlyANewRoot() {
        // The tree is built before the reset so there is something to wipe.
        service.getLocations();
        service.resetLocationsTree();

        // Only a root with id 0 remains, and the DefaultTree entries are not loaded again.
        assertEquals(new TreeSet<>(asList(0L)), ids());
        assertEquals(new TreeSet<>(asList("0")), storedKeys());
    }

    @Test
    public void theTreeLastsAcrossARestart() throws TopologyException {
        service.addLocation(new Location("Hall", null, 0L));
        // A new service instance reads the stored Topology table, so Hall with id 3 survives
        // beside the default locations.
        service = start();

        assertEquals(new TreeSet<>(asList(0L, 1L, 2L, 3L)), ids());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theInstallationSwitchWipesTheTreeThenBringsTheDefaultTreeBack() throws TopologyException {
        BundleContext bundleContext = mock(BundleContext.class);
        ServiceRegistration<EventHandler> registration = mock(ServiceRegistration.class);
        ArgumentCaptor<EventHandler> handler = ArgumentCaptor.forClass(EventHandler.class);
        // The handler registered in activate is captured so the test can deliver events to it
        // directly.
        when(bundleContext.registerService(eq(EventHandler.class), handler.capture(), any())).thenReturn(registration);
        TopologyInstallationSwitcherImpl switcher = new TopologyInstallationSwitcherImpl();
        switcher.bindLocationsService(service);
        switcher.activate(bundleContext);
        service.addLocation(new Location("Hall", null, 0L));
        // installationId has to be a Long, since handleEvent casts it.
        Map<String, Object> properties = Collections.singletonMap("installationId", 7L);

        // Before opening, the tree is emptied in memory and the Topology configuration deleted,
        // leaving stored null.
        handler.getValue().handleEvent(new Event(AbstractInstallationSwitcherEventHandler.TOPIC_BEFORE_OPENING, properties));
        assertEquals(new TreeSet<>(), ids());
        assertNull(stored);

        // After opening, the next read rebuilds from DefaultTree; Hall is gone because the deleted
        // store no longer holds it.
        handler.getValue().handleEvent(new Event(AbstractInstallationSwitcherEventHandler.TOPIC_AFTER_OPENING, properties));
        assertEquals(new TreeSet<>(asList(0L, 1L, 2L)), ids());

        switcher.deactivate();
        // Deactivation unregisters the registration returned by registerService.
        verify(registration).unregister();
    }

    @Test
    public void theValidatorRefusesAnEmptyNameAndANullParent() {
        // An empty name and, through the one-argument constructor, a null parent each fail
        // validation.
        assertCode(TopologyExceptionCode.VALIDATION_ERROR, () -> service.addLocation(new Location("", null, 0L)));
        assertCode(TopologyExceptionCode.VALIDATION_ERROR, () -> service.addLocation(new Location("Hall")));
    }

    @Test
    public void anExistingIdIsRefused() {
        // Built first so id 1 exists when the same id is added again.
        service.getLocations();
        // An explicit id already in the tree is refused with LOCATION_EXISTS before it reaches
        // TopologyConfiguration.add, which would replace the stored entry.
        assertCode(TopologyExceptionCode.LOCATION_EXISTS, () -> service.addLocation(location(1L, "Other", 0L)));
    }

    @Test
    public void anAddIsRefusedOnceTheTreeHolds101Locations() throws TopologyException {
        // Starts from 3 locations and adds until there are 101, root included, each add taking the
        // next id from the stored keys.
        while (service.getLocations().size() < 101) {
            service.addLocation(new Location("Room", null, 0L));
        }
        // The 102nd location is refused with VALIDATION_ERROR.
        assertCode(TopologyExceptionCode.VALIDATION_ERROR, () -> service.addLocation(new Location("Room", null, 0L)));
    }

    @Test
    public void fourLevelsBelowTheRootPassAndAFifthIsRefusedAlsoOnUpdate() throws TopologyException {
        // Counting Floor as depth 1, Corner sits at depth 3 and Shelf at depth 4.
        service.addLocation(location(3L, "Corner", 2L));
        service.addLocation(location(4L, "Shelf", 3L));

        // Box would sit at depth 5 and is refused.
        assertCode(TopologyExceptionCode.VALIDATION_ERROR, () -> service.addLocation(location(5L, "Box", 4L)));
        // Moving Floor under Shelf, one of its own descendants, is refused on update as well.
        assertCode(TopologyExceptionCode.VALIDATION_ERROR, () -> service.updateLocation(location(1L, "Floor", 4L)));
        // Moving Floor under its child Room is refused too.
        assertCode(TopologyExceptionCode.VALIDATION_ERROR, () -> service.updateLocation(location(1L, "Floor", 2L)));
    }

    @Test
    public void aRejectedDefaultTreeLeavesOnlyTheRoot() {
        String floor = "{\"id\":1,\"name\":\"Floor\",\"parentId\":0},";
        // Each tree has a valid Floor and one bad entry: one gives id 0 a parent, one gives a
        // non-root ROOT_PARENT_ID, one names a parent that does not exist.
        for (String rejected : asList("{\"id\":0,\"name\":\"Root\",\"parentId\":1}", "{\"id\":2,\"name\":\"Top\",\"parentId\":-1}",
                "{\"id\":2,\"name\":\"Room\",\"parentId\":3}")) {
            // Clearing stored makes each restart build from DefaultTree again.
            stored = null;
            defaultTree = "[" + floor + rejected + "]";
            service = start();

            // The rejected entry serves as the assertion message; one bad entry discards the whole
            // default tree, Floor included, keeping only the root.
            assertEquals(rejected, new TreeSet<>(asList(0L)), ids());
            assertEquals(rejected, new TreeSet<>(asList("0")), storedKeys());
        }
    }

    @Test
    public void aConfigurationAdminFailureIsAPersistenceError() throws IOException {
        // Builds and stores the tree before writes start failing; reads of the Topology
        // configuration keep working.
        service.getLocations();
        doThrow(new IOException("disk full")).when(topology).update(any());

        // The IOException from update surfaces as PERSISTENCE_ERROR.
        assertCode(TopologyExceptionCode.PERSISTENCE_ERROR, () -> service.addLocation(new Location("Hall", null, 0L)));
        // The failed add leaves the cached tree as it was: no id 3 appears.
        assertEquals(new TreeSet<>(asList(0L, 1L, 2L)), ids());
    }
}
