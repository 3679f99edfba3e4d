package info.magnolia.cms.util;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A URI pattern in which each {@code *} stands for any run of characters, slashes included; everything
 * else matches itself.
 */
public class SimpleUrlPattern {

    private final Pattern regex;

    public SimpleUrlPattern(String pattern) {
        this.regex = Pattern.compile(Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")), Pattern.DOTALL);
    }

    /**
     * Whether the whole URI matches the pattern.
     */
    public boolean match(String uri) {
        return regex.matcher(uri).matches();
    }
}
