package info.magnolia.objectfactory.guice.microprofile.resolver;

import java.util.Optional;

import javax.inject.Provider;

import org.eclipse.microprofile.config.Config;

/**
 * Optional<X>: a type with a converter is read from the prefix itself; any other type is a
 * properties class, empty when nothing is configured under the prefix.
 */
class OptionalPropertiesResolver<T> implements ConfigPropertiesResolver {

    private final Class<T> elementClass;
    private final Provider<Config> configProvider;
    private final StringMapPropertiesResolver stringMapPropertiesResolver;

    OptionalPropertiesResolver(Class<T> elementClass, Provider<Config> configProvider) {
        this.elementClass = elementClass;
        this.configProvider = configProvider;
        this.stringMapPropertiesResolver = new StringMapPropertiesResolver(configProvider);
    }

    @Override
    public Optional<T> getValue(String prefix) {
        Config config = configProvider.get();
        if (config.getConverter(elementClass).isPresent()) {
            try {
                return config.getOptionalValue(prefix, elementClass);
            } catch (IllegalArgumentException e) {
                throw new PropertyResolverException(prefix, e);
            }
        }
        if (stringMapPropertiesResolver.getValue(prefix).isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new MicroprofilePropertiesResolver<>(elementClass, configProvider).getValue(prefix));
    }
}
