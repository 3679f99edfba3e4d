/*
 * Resolves a Map<String,T> field. The grouped structure under the prefix must be a map, and each
 * value is converted to the value class while keys are kept as they are.
 */
package info.magnolia.objectfactory.guice.microprofile.resolver;

import java.util.AbstractMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Provider;

import org.eclipse.microprofile.config.Config;

class MapPropertiesResolver<T> implements ConfigPropertiesResolver {

    private final Class<T> valueClass;
    private final GroupedPropertiesResolver groupedPropertiesResolver;
    private final CustomTypeConverter customTypeConverter;

    MapPropertiesResolver(Class<T> valueClass, Provider<Config> configProvider) {
        this.valueClass = valueClass;
        this.groupedPropertiesResolver = new GroupedPropertiesResolver(configProvider);
        this.customTypeConverter = new CustomTypeConverter(configProvider);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, T> getValue(String prefix) {
        Object objectMapValue = groupedPropertiesResolver.getValue(prefix);
        // Only a map is accepted. A string is refused, and so is a list.
        if (!(objectMapValue instanceof Map)) {
            throw new PropertyResolverException(prefix, String.format("The value: %s cannot be resolved as a Map", objectMapValue));
        }
        // An empty grouped map passes the check above and yields an empty result map.
        try {
            // Example: valueClass Integer with grouped {a="1", b="2"} gives {a=1, b=2}. Nested
            // maps become beans of valueClass.
            return ((Map<String, Object>) objectMapValue).entrySet().stream()
                    .map(objectEntry -> new AbstractMap.SimpleImmutableEntry<>(objectEntry.getKey(),
                            (T) customTypeConverter.convertObjectToType(valueClass, objectEntry.getValue())))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } catch (CustomTypeConverter.TypeConversionException e) {
            // Conversion failures are rethrown with the prefix to point at the failing property.
            throw new PropertyResolverException(prefix, e);
        }
    }
}
