package info.magnolia.objectfactory.guice.microprofile.resolver;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Provider;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.eclipse.microprofile.config.spi.Converter;

/**
 * Resolves one property for a field typed as a plain class, Provider<X> or Optional<X>.
 */
public class MicroprofilePropertyResolver<T> implements ConfigPropertiesResolver {

    private final Type type;
    private final String defaultValue;
    private final Provider<Config> configProvider;

    public MicroprofilePropertyResolver( Type type, String defaultValue, Provider<Config> configProvider) {
        this.type = type;
        this.defaultValue = defaultValue;
        this.configProvider = configProvider;
    }

    @Override
    public T getValue(String key) {

        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedFieldType = (ParameterizedType)type;
            Type[] typeArguments = parameterizedFieldType.getActualTypeArguments();
            if (parameterizedFieldType.getRawType() == Provider.class) {
                Type providerType = typeArguments[0];
                if (!(providerType == Map.class || providerType == List.class)) {
                    MicroprofilePropertyResolver<?> microprofilePropertyResolver = new MicroprofilePropertyResolver<>(providerType, defaultValue, configProvider);
                    // Resolution runs on every get(), so each call reads the current config.
                    return (T)(Provider<?>)(() -> microprofilePropertyResolver.getValue(key));
                }
                throw new IllegalArgumentException("ConfigProperty annotated fields cannot be provider of lists or maps. Please use ConfigProperties annotation instead.");
            } else if (parameterizedFieldType.getRawType() == Optional.class) {
                Type optionalType = typeArguments[0];
                if (!(optionalType == Map.class || optionalType == List.class)) {
                    MicroprofilePropertyResolver<?> microprofilePropertyResolver = new MicroprofilePropertyResolver<>(optionalType, defaultValue, configProvider);
                    // A value with no default resolves to null, which ofNullable turns into an
                    // empty Optional. Resolver errors such as a missing converter also give an
                    // empty Optional.
                    try {
                        return (T)Optional.ofNullable(microprofilePropertyResolver.getValue(key));
                    } catch (PropertyResolverException e) {
                        return (T)Optional.empty();
                    }

                }
                throw new IllegalArgumentException("ConfigProperty annotated fields cannot be provider of lists or maps. Please use ConfigProperties annotation instead.");
            }

        }
        Config config = configProvider.get();
        // The type must be a Class at this point. A parameterized type other than Provider or
        // Optional fails this cast with ClassCastException.
        Optional<Converter<T>> optionalConverter = config.getConverter((Class<T>) type);
        if (optionalConverter.isEmpty()) {
            throw new PropertyResolverException(key, "No converter found for field type:" + type.getTypeName());
        }
        return optionalConverter.map(converter -> {
            // An absent value falls back to the annotation default, and then to the fallbacks in
            // getRawDefaultValue.
            Optional<String> rawValue = config.getOptionalValue(key, String.class);
            return rawValue
                    .map(converter::convert)
                    .orElseGet(() -> resolveDefaultValue(key, (Class<T>) this.type, defaultValue, config));
        }).orElse(null);

    }

    /**
     * Returns null when there is no default. A default string goes through the same converter as a
     * configured value.
     */
    private T resolveDefaultValue(String key, Class<T> fieldType, String defaultValue, Config config) {
        String rawDefaultValue = getRawDefaultValue(fieldType, defaultValue);
        if (rawDefaultValue == null) {
            return null;
        }
        return config.getConverter(fieldType)
                .map(converter -> converter.convert(rawDefaultValue))
                .orElseThrow(() -> new PropertyResolverException(key, String.format("No converter found for field type: %s while resolving the default value: %s", fieldType.getName(), rawDefaultValue)));
    }

    /**
     * Example: an int field with no default gets "0", which converts to 0. Integer or String
     * fields get null.
     */
    String getRawDefaultValue(Class<?> fieldClass, String defaultValue) {
        // An explicit default is returned as is, and its type is only checked later when it is
        // converted.
        if (!ConfigProperty.UNCONFIGURED_VALUE.equals(defaultValue)) {
            return defaultValue;
        }
        //Without an explicit default value, primitive fields fall back to their Java defaults.
        if (fieldClass == char.class) {
            return "\u0000";
        } else if (fieldClass == boolean.class) {
            return "false";
        } else if (fieldClass.isPrimitive()) {
            return "0";
        } else {
            return null;
        }
    }
}
