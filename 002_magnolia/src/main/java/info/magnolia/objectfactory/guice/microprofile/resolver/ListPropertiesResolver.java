/*
 * Resolves a List<T> field. The grouped structure under the prefix must be a list, and each
 * element is converted to the element class. Conversion errors are rethrown together with the
 * prefix.
 */
package info.magnolia.objectfactory.guice.microprofile.resolver;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Provider;

import org.eclipse.microprofile.config.Config;

class ListPropertiesResolver<T> implements ConfigPropertiesResolver {

    private final Class<T> elementClass;
    private final GroupedPropertiesResolver groupedPropertiesResolver;
    private final CustomTypeConverter customTypeConverter;

    ListPropertiesResolver(Class<T> elementClass, Provider<Config> configProvider) {
        this.elementClass = elementClass;
        this.groupedPropertiesResolver = new GroupedPropertiesResolver(configProvider);
        this.customTypeConverter = new CustomTypeConverter(configProvider);
    }


    @Override
    @SuppressWarnings("unchecked")
    public List<T> getValue(String prefix) {
        Object objectListValue = groupedPropertiesResolver.getValue(prefix);
        // No property under the prefix gives an empty map, which is an empty list here.
        if (objectListValue instanceof Map && ((Map<?, ?>) objectListValue).isEmpty()) {
            objectListValue = List.of();
        }
        // A plain string or a non-empty map under the prefix is refused here.
        if (!(objectListValue instanceof List)) {
            throw new PropertyResolverException(prefix, String.format("The value: %s cannot be resolved as a List", objectListValue));
        }
        try {
            // For example, elementClass Integer and grouped value ["1", "2"] give [1, 2]. Map
            // elements become beans of elementClass.
            return ((List<Object>) objectListValue).stream()
                    .map(rawValue -> (T) customTypeConverter.convertObjectToType(elementClass, rawValue))
                    .collect(Collectors.toList());
        } catch (CustomTypeConverter.TypeConversionException e) {
            // The prefix is added so the failing property can be located.
            throw new PropertyResolverException(prefix, e);
        }
    }
}
