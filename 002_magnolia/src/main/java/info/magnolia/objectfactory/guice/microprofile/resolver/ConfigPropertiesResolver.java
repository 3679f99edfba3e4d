/*
 * Chooses how a configuration-bound field is filled, based on its generic Java type, and gives
 * every strategy one method, getValue, that takes the property prefix. The from method inspects
 * the field type and returns a map, list, Optional or bean resolver. Provider types recurse on
 * their type argument and wrap the inner strategy.
 */
package info.magnolia.objectfactory.guice.microprofile.resolver;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Provider;

import org.eclipse.microprofile.config.Config;

public interface ConfigPropertiesResolver {

    static ConfigPropertiesResolver from(Type fieldType, Provider<Config> configProvider) {
        if (fieldType instanceof ParameterizedType) {
            ParameterizedType parameterizedFieldType = (ParameterizedType)fieldType;
            Type[] typeArguments = parameterizedFieldType.getActualTypeArguments();
            if (parameterizedFieldType.getRawType() == Map.class) {
                Type keyType = typeArguments[0];
                Type valueType = typeArguments[1];
                // Branch order matters. Map<String,String> and Map<String,Object> are matched
                // before the general String-key case, which treats any other value type as a
                // Class, for example Map<String,Integer>.
                if (keyType == String.class && valueType == String.class) {
                    return new StringMapPropertiesResolver(configProvider);
                } else if (keyType == String.class && valueType == Object.class) {
                    return new GroupedPropertiesResolver(configProvider);
                }  else if (keyType == String.class) {
                    return new MapPropertiesResolver((Class<?>) valueType, configProvider);
                }
                // A Map whose key type is not String reaches this throw.
                throw new IllegalArgumentException("Unsupported Map resolver for type: " + fieldType);
            } else if (parameterizedFieldType.getRawType() == List.class) {
                Type elementType = typeArguments[0];
                return new ListPropertiesResolver((Class<?>) elementType, configProvider);
            } else if (parameterizedFieldType.getRawType() == Provider.class) {
                Type providerType = typeArguments[0];
                ConfigPropertiesResolver configPropertiesResolver = from(providerType, configProvider);
                // The returned Provider resolves again on each get() with the captured prefix, so
                // callers see the config as it is when they call it.
                return s -> (Provider)(() -> configPropertiesResolver.getValue(s));
            } else if (parameterizedFieldType.getRawType() == Optional.class) {

                Type elementType = typeArguments[0];
                // Optional<List<X>> gets its own resolver. Any other Optional argument is treated
                // as a plain class.
                if (elementType instanceof ParameterizedType) {
                    ParameterizedType parametrizedType = (ParameterizedType) elementType;
                    Type rawType = parametrizedType.getRawType();
                    Type[] types = parametrizedType.getActualTypeArguments();
                    if (rawType == List.class) {
                        return new OptionalListPropertiesResolver((Class<?>) types[0], configProvider);
                    }
                }
                return new OptionalPropertiesResolver((Class<?>) elementType, configProvider);
            }
        }
        // Plain classes are bound as beans whose fields are resolved one by one.
        return new MicroprofilePropertiesResolver((Class<?>) fieldType, configProvider);
    }

    Object getValue(String replacedPrefix);
}
