/*
 * Binds a plain class as a configuration bean: a new instance is created and each declared field
 * is filled from the config under the prefix. Fields annotated with ConfigProperties go back
 * through ConfigPropertiesResolver.from with an extended prefix, so nested beans, lists and maps
 * recurse. Every other field is one property resolved by MicroprofilePropertyResolver and named by
 * its annotation or by the field name.
 */
package info.magnolia.objectfactory.guice.microprofile.resolver;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.inject.Provider;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.inject.ConfigProperties;
import org.eclipse.microprofile.config.inject.ConfigProperty;

class MicroprofilePropertiesResolver<T> implements ConfigPropertiesResolver {

    private final Class<T> clazz;
    private final Provider<Config> configProvider;

    public MicroprofilePropertiesResolver(Class<T> clazz, Provider<Config> configProvider) {
        this.clazz = clazz;
        this.configProvider = configProvider;
    }

    @Override
    public T getValue(String prefix) {
        // Needs a public no-argument constructor. Otherwise newInstance throws a RuntimeException
        // wrapping the reflection error.
        T configPropertiesValue = newInstance();
        // Only fields declared by this class are filled. Inherited fields are not visited.
        Arrays.stream(clazz.getDeclaredFields())
                .forEach(injectableField -> {
                    // Synthetic fields do not correspond to config properties and are left
                    // untouched.
                    if (injectableField.isSynthetic()) {
                        return;
                    }

                    if (injectableField.isAnnotationPresent(ConfigProperties.class)) {
                        // With an empty prefix the field's own prefix is used ("db"). Otherwise it
                        // is qualified ("server.db").
                        String nestedPrefix = injectableField.getAnnotation(ConfigProperties.class).prefix();
                        String fieldPrefix = prefix.isEmpty() ? nestedPrefix : String.format("%s.%s", prefix, nestedPrefix);
                        ConfigPropertiesResolver configPropertiesResolver = ConfigPropertiesResolver.from(injectableField.getGenericType(), configProvider);
                        Object injectableFieldValue = configPropertiesResolver.getValue(fieldPrefix);
                        setFieldValue(configPropertiesValue, injectableField, injectableFieldValue);
                    } else {
                        String fullPropertyName;
                        String defaultValue;
                        if (injectableField.isAnnotationPresent(ConfigProperty.class)) {
                            ConfigProperty configPropertyAnnotation = injectableField.getAnnotation(ConfigProperty.class);
                            // Example: prefix "server" and name "port" give "server.port". With an
                            // empty prefix the name is used alone.
                            fullPropertyName = prefix.isEmpty() ? configPropertyAnnotation.name() : String.format("%s.%s", prefix, configPropertyAnnotation.name());
                            defaultValue = configPropertyAnnotation.defaultValue();
                        } else {
                            // An unannotated field uses its own name and has no explicit default,
                            // so only primitive fields get a fallback value.
                            fullPropertyName = prefix.isEmpty() ? injectableField.getName() : String.format("%s.%s", prefix, injectableField.getName());
                            defaultValue = ConfigProperty.UNCONFIGURED_VALUE;
                        }
                        // A new resolver per field keeps that field's own generic type and
                        // default.
                        MicroprofilePropertyResolver<?> microprofilePropertyResolver = new MicroprofilePropertyResolver<>(injectableField.getGenericType(), defaultValue, configProvider);

                        Object injectableFieldValue = microprofilePropertyResolver.getValue(fullPropertyName);

                        setFieldValue(configPropertiesValue, injectableField, injectableFieldValue);
                    }
                });
        return configPropertiesValue;
   }

    private T newInstance() {
        try {
            Constructor<T> constructor = clazz.getConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException |
                 IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void setFieldValue(Object parentObject, Field field, Object value) {
        // setAccessible lets private fields be written. A field with no value and no default, such
        // as an absent Integer, is set to null, which overwrites any initializer value.
        field.setAccessible(true);
        try {
            field.set(parentObject, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
