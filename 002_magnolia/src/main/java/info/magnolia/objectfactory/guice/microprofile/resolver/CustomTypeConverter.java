/*
 * Converts the raw values built from grouped config properties into the target Java type. Raw
 * values can be strings, lists and nested maps. Strings go through the Config converter for the
 * target class. Collections and String-keyed maps are converted element by element through
 * recursion, and any other map is bound into a bean by Map2BeanTransformer. Conversion failures
 * surface as TypeConversionException, which the list and map resolvers wrap together with the
 * prefix.
 */
package info.magnolia.objectfactory.guice.microprofile.resolver;

import info.magnolia.map2bean.Map2BeanTransformer;
import info.magnolia.objectfactory.Components;
import info.magnolia.transformer.TransformationResult;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Provider;

import lombok.extern.log4j.Log4j2;

import org.eclipse.microprofile.config.Config;

@Log4j2
class CustomTypeConverter {

    private final Provider<Config> configProvider;
    private final Map2BeanTransformer map2BeanTransformer;

    CustomTypeConverter(Provider<Config> configProvider) {
        this.configProvider = configProvider;
        // The transformer is created once per converter through the component factory and reused
        // for every bean conversion.
        this.map2BeanTransformer = Components.newInstance(Map2BeanTransformer.class);
    }

    Object convertObjectToType(Type elementType, Object rawValue) {
        // A string is a leaf value. For example, Integer with "42" uses the Integer converter and
        // gives 42. A type with no registered converter throws TypeConversionException.
        if (rawValue instanceof String) {
            return configProvider.get().getConverter((Class<?>) elementType)
                    .map(converter -> converter.convert((String) rawValue))
                    .orElseThrow(() -> new TypeConversionException(elementType, rawValue, "Cannot find convertor for specified type."));
        }
        if (elementType instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) elementType;
            Type[] typeArguments = parameterizedType.getActualTypeArguments();
            // Any Collection subtype matches. For example, List<Integer> with ["1","2"] converts
            // each element and gives [1, 2].
            if ((parameterizedType.getRawType() instanceof Class) && Collection.class.isAssignableFrom((Class<?>) parameterizedType.getRawType())) {
                Class<?> aClass = (Class) parameterizedType.getRawType();
                Type listElementType = typeArguments[0];
                Stream<Object> stream = ((Collection)rawValue).stream().map(rawElement -> convertObjectToType(listElementType, rawElement));
                // Set types collect into a set, which drops duplicates. Every other collection
                // type becomes the unmodifiable list returned by toList.
                return Set.class.isAssignableFrom(aClass) ?
                        stream.collect(Collectors.toSet()) : stream.toList();
            } else if (parameterizedType.getRawType() == Map.class) {
                Type keyType = typeArguments[0];
                // Only String-keyed maps are converted. Other key types fall through to the
                // exception below.
                if (keyType == String.class) {
                    Type valueType = typeArguments[1];
                    return ((Map<?, ?>) rawValue).entrySet().stream()
                            .map(entry -> new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), convertObjectToType(valueType, entry.getValue())))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                }
            }
            throw new TypeConversionException(elementType, rawValue, "Unsupported converter for the parametrized type.");
        } else {
            // A non-string value for a plain class is expected to be a map of property names to
            // values, which is bound into a new bean.
            Map<String, Object> valueMap = (Map<String, Object>) rawValue;
            return newInstance(valueMap, (Class<?>) elementType);
        }
    }



    @SuppressWarnings("unchecked")
    <T> T newInstance(Map<String, Object> valueMap, Class<T> clazz) {
        log.debug("Instantiating {} from microprofile:", clazz);

        TransformationResult<T> result = map2BeanTransformer.transform(valueMap, clazz);

        // Problems are logged as warnings, and the possibly partial bean is still returned.
        result.getProblems().forEach(problem -> {
            log.warn(problem.getMessage(), problem.getException());
        });

        log.debug("Instantiated {}", result.get());

        return result.get();
    }

    static class TypeConversionException extends RuntimeException {

        TypeConversionException(Type type, Object value, String reason) {
            super(String.format("Cannot convert value: %s to the type: %s. %s", value, type.getTypeName(), reason));
        }
    }
}
