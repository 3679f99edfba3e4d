package info.magnolia.objectfactory.guice.microprofile;

import javax.inject.Provider;
import javax.inject.Singleton;

import org.eclipse.microprofile.config.Config;

import io.smallrye.config.SmallRyeConfigBuilder;

/**
 * Holds the program's SmallRye Config and hands it out; refresh() builds it anew, so system
 * properties and the files named by magnolia.config.locations are read again.
 */
@Singleton
public class MicroprofileConfigProviderResolver implements Provider<Config> {

    private volatile Config config = build();

    @Override
    public Config get() {
        return config;
    }

    public void refresh() {
        config = build();
    }

    private static Config build() {
        // Discovered interceptors include MicroProfileConfigRelocateInterceptor (META-INF/services),
        // which lets magnolia.config.locations name the files the discovered location factory loads.
        return new SmallRyeConfigBuilder()
                .addDefaultSources()
                .addDiscoveredSources()
                .addDiscoveredConverters()
                .addDiscoveredInterceptors()
                .build();
    }
}
