/*
 * Turns the flat key/value strings under a prefix into a nested structure of maps, lists and
 * strings. getValue first splits dotted keys into nested maps. It then walks that tree
 * recursively, turning indexed keys such as hosts[0] into lists ordered by index. A map whose keys
 * are all bare indices becomes a list itself. The result feeds the list, map and bean conversions
 * of the other resolvers.
 */
package info.magnolia.objectfactory.guice.microprofile.resolver;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Provider;

import org.eclipse.microprofile.config.Config;

class GroupedPropertiesResolver implements ConfigPropertiesResolver {

    /**
     * Group 1 is the name before the brackets and group 2 the decimal index. "hosts[2]" gives
     * "hosts" and "2", and "[2]" gives an empty name.
     */
    private static final Pattern LIST_PATTERN = Pattern.compile("(.*)\\[(\\d+)]");

    private final StringMapPropertiesResolver stringMapPropertyResolver;

    GroupedPropertiesResolver(Provider<Config> configProvider) {
        this.stringMapPropertyResolver = new StringMapPropertiesResolver(configProvider);
    }

    @Override
    public Object getValue(String prefix) {
        Map<String, String> rawMapValue = stringMapPropertyResolver.getValue(prefix);
        Map<String, Object> hierarchicalMap = toHierarchicalMap(rawMapValue);
        return mergeIndexedValuesToList(hierarchicalMap);
    }

    /**
     * Example: "db.url"="x" and "db.hosts[0].name"="a" give {db={url=x, hosts[0]={name=a}}}. Only
     * dots split keys here, and bracketed parts stay inside their segment.
     */
    private Map<String, Object> toHierarchicalMap(Map<String, String> rawMapValue) {
        Map<String, Object> hierarchicalMap = new HashMap<>();
        rawMapValue.forEach((flattenedKey, value) -> {
            if (!flattenedKey.contains(".")) {
                hierarchicalMap.put(flattenedKey, value);
            } else {
                String lastKey = flattenedKey.substring(flattenedKey.lastIndexOf('.') + 1);
                String[] innerKeys = flattenedKey.substring(0, flattenedKey.lastIndexOf('.')).split("\\.");
                Map<String, Object> innerMap = hierarchicalMap;
                for (String keyElement : innerKeys) {
                    // Intermediate maps are created on first use and shared by every key with the
                    // same leading segments.
                    innerMap = (Map<String, Object>) innerMap.computeIfAbsent(keyElement, key -> new HashMap<>());
                }
                innerMap.put(lastKey, value);
            }
        });
        return hierarchicalMap;
    }


    @SuppressWarnings("unchecked")
    private Object mergeIndexedValuesToList(Object objectValue) {
        if (objectValue instanceof String) {
            return objectValue;
        }
        Map<String, Object> objectMap = (Map<String, Object>) objectValue;
        // A map whose keys are all bare indices such as [0] is a list. An empty map, as for a
        // prefix with no properties, stays a map.
        boolean isList = !objectMap.isEmpty() && objectMap.keySet().stream().allMatch(key -> key.startsWith("["));
        if (isList) {
            return getObjectList(objectMap);
        }
        Map<String, Object> mergedObjectMap = new HashMap<>();
        objectMap.forEach((key, value) -> {
                Matcher listMatcher = LIST_PATTERN.matcher(key);
                if (listMatcher.matches()) {
                    // Indexed siblings are collected under their bare name as (index, value)
                    // entries. For example, hosts[1] and hosts[0] both go into the "hosts" list,
                    // and flatEntryList fixes their order later.
                    Object tmp = mergedObjectMap.computeIfAbsent(listMatcher.group(1), k -> new ArrayList<>());
                    List<Object> listContainer = tmp instanceof List ? (List<Object>) tmp : new ArrayList<>(Arrays.asList(tmp));

                    listContainer.add(new AbstractMap.SimpleImmutableEntry<>(Integer.valueOf(listMatcher.group(2)), mergeIndexedValuesToList(value)));
                } else {
                    mergedObjectMap.put(key, mergeIndexedValuesToList(value));
                }
        });

        // Lists collected above are replaced by their values sorted by index, and other entries
        // pass through unchanged.
        return mergedObjectMap.entrySet().stream().map(entry -> entry.getValue() instanceof List ? flatEntryList(entry) : entry)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));


    }

    @SuppressWarnings("unchecked")
    private List<Object> getObjectList(Map<String, Object> objectMap) {
        return objectMap.entrySet().stream()
                .map(entry -> {
                    Matcher listMatcher = LIST_PATTERN.matcher(entry.getKey());
                    if (listMatcher.matches()) {
                        return new AbstractMap.SimpleImmutableEntry<>(
                                Integer.valueOf(listMatcher.group(2)),
                                mergeIndexedValuesToList(entry.getValue()));
                    } else {
                        // A key that starts with "[" but has no decimal index, such as "[x]", ends
                        // here.
                        throw new RuntimeException("Invalid property format: " + entry.getKey());
                    }
                })
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue).collect(Collectors.toList());
    }

    private Map.Entry<String, List<Object>> flatEntryList(Map.Entry<String, Object> elementsEntry) {
        List<Object> sortedElements = ((List<Map.Entry<Integer, Object>>) elementsEntry.getValue()).stream()
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());

        return new AbstractMap.SimpleImmutableEntry<>(elementsEntry.getKey(), sortedElements);
    }
}
