package info.magnolia.test;

import info.magnolia.objectfactory.Components;

/**
 * Resets the component wiring between tests.
 */
public final class ComponentsTestUtil {

    private ComponentsTestUtil() {
    }

    public static void clear() {
        Components.setInjector(null);
    }
}
