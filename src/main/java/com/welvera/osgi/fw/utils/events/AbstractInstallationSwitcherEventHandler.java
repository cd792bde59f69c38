/*
 * Base of the components that follow installation switching: once activated, it listens to the
 * "before opening" and "after opening" events of an installation and calls the matching hook with
 * the event's installation id.
 */
package com.welvera.osgi.fw.utils.events;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public abstract class AbstractInstallationSwitcherEventHandler implements EventHandler {
    public static final String TOPIC_BEFORE_OPENING = "com/welvera/osgi/fw/installation/BEFORE_OPENING";

    public static final String TOPIC_AFTER_OPENING = "com/welvera/osgi/fw/installation/AFTER_OPENING";

    public static final String PROPERTY_INSTALLATION_ID = "installationId";

    /**
     * Set by activate and cleared by deactivate, so activate has to run before deactivate.
     */
    private ServiceRegistration<EventHandler> registration;

    protected void activate(final BundleContext bc) {
        Dictionary<String, Object> properties = new Hashtable<>();
        // Both topics go into one registration as a String array under EVENT_TOPIC, so this single
        // handler receives both events.
        properties.put(EventConstants.EVENT_TOPIC, new String[] { TOPIC_BEFORE_OPENING, TOPIC_AFTER_OPENING });
        // Events reach the handler only between activate and deactivate.
        registration = bc.registerService(EventHandler.class, this, properties);
    }

    protected void deactivate() {
        registration.unregister();
        registration = null;
    }

    @Override
    public void handleEvent(final Event event) {
        // The property is cast to Long: a missing property yields null, which the hooks receive as
        // is, while a value of any other type throws ClassCastException.
        Long installationId = (Long) event.getProperty(PROPERTY_INSTALLATION_ID);
        if (TOPIC_BEFORE_OPENING.equals(event.getTopic())) {
            onBeforeOpening(installationId);
        } else if (TOPIC_AFTER_OPENING.equals(event.getTopic())) {
            onAfterOpening(installationId);
        }
    }

    /**
     * Both hooks do nothing by default, so a subclass overrides only the ones it needs.
     */
    public void onBeforeOpening(final Long installationId) {
    }

    public void onAfterOpening(final Long installationId) {
    }
}
