/*
 * Takes a fresh Config from the provider on each call and scans all property names, so a reloaded
 * config shows up on the next call. Each call returns a new map with no fixed order.
 */
package info.magnolia.objectfactory.guice.microprofile.resolver;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Provider;

import org.eclipse.microprofile.config.Config;

/**
 * Collects every property under the prefix, keyed relative to it: with prefix p, p.a.b gives a.b
 * and p[0] gives [0].
 */
class StringMapPropertiesResolver implements ConfigPropertiesResolver {

    private final Provider<Config> configProvider;

    StringMapPropertiesResolver(Provider<Config> configProvider) {
        this.configProvider = configProvider;
    }

    @Override
    public Map<String, String> getValue(String prefix) {
        Config config = configProvider.get();
        Map<String, String> values = new HashMap<>();
        for (String name : config.getPropertyNames()) {
            // Testing the length first skips the prefix itself and keeps the charAt below in
            // range.
            if (name.length() <= prefix.length() || !name.startsWith(prefix)) {
                continue;
            }
            char separator = name.charAt(prefix.length());
            // The next char must be a separator: with prefix a, the name ab.c starts with a but is
            // dropped.
            if (separator == '.' || separator == '[') {
                String relativeKey = name.substring(separator == '.' ? prefix.length() + 1 : prefix.length());
                config.getOptionalValue(name, String.class).ifPresent(value -> values.put(relativeKey, value));
            }
        }
        return values;
    }
}
