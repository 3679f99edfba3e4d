/*
 * Checks for keys under the prefix with a map resolver, and only then lets the list resolver build
 * the value. Both resolvers read from the same config provider.
 */
package info.magnolia.objectfactory.guice.microprofile.resolver;

import java.util.List;
import java.util.Optional;

import javax.inject.Provider;

import org.eclipse.microprofile.config.Config;

/**
 * Optional<List<X>>: empty when nothing is configured under the prefix, otherwise the list that
 * ListPropertiesResolver builds.
 */
class OptionalListPropertiesResolver<T> implements ConfigPropertiesResolver {

    private final StringMapPropertiesResolver stringMapPropertiesResolver;
    private final ListPropertiesResolver<T> listPropertiesResolver;

    OptionalListPropertiesResolver(Class<T> elementClass, Provider<Config> configProvider) {
        this.stringMapPropertiesResolver = new StringMapPropertiesResolver(configProvider);
        this.listPropertiesResolver = new ListPropertiesResolver<>(elementClass, configProvider);
    }

    @Override
    public Optional<List<T>> getValue(String prefix) {
        // Only keys that continue the prefix with a dot or a bracket count: with prefix p, a lone
        // p=1 still gives empty.
        if (stringMapPropertiesResolver.getValue(prefix).isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(listPropertiesResolver.getValue(prefix));
    }
}
