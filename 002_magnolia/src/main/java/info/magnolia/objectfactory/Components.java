package info.magnolia.objectfactory;

import com.google.inject.Injector;

/**
 * Static access to the components of the program's Guice injector.
 */
public final class Components {

    private static volatile Injector injector;

    private Components() {
    }

    public static void setInjector(Injector injector) {
        Components.injector = injector;
    }

    public static <T> T getComponent(Class<T> type) {
        return injector.getInstance(type);
    }

    /**
     * A new instance with its dependencies injected; unscoped types get a fresh one each call.
     */
    public static <T> T newInstance(Class<T> type) {
        return injector.getInstance(type);
    }
}
