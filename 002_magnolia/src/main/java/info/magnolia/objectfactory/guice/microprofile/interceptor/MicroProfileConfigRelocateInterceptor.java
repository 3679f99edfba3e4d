/*
 * Lets the config locations be given as magnolia.config.locations: reads of
 * smallrye.config.locations are redirected to that name by the SmallRye relocate interceptor.
 */
package info.magnolia.objectfactory.guice.microprofile.interceptor;

import io.smallrye.config.RelocateConfigSourceInterceptor;

import java.util.Map;

public class MicroProfileConfigRelocateInterceptor extends RelocateConfigSourceInterceptor {

    public static final String MAGNOLIA_CONFIG_LOCATIONS = "magnolia.config.locations";

    public MicroProfileConfigRelocateInterceptor() {
        super(Map.of("smallrye.config.locations", MAGNOLIA_CONFIG_LOCATIONS));
    }
}
