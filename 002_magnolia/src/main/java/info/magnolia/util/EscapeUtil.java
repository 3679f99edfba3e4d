package info.magnolia.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Escaping of strings that go into responses.
 */
public final class EscapeUtil {

    private EscapeUtil() {
    }

    /**
     * The value with each CR and LF written as {@code \r} and {@code \n}, so that it cannot split a header
     * line; null stays null.
     */
    public static String escapeCrlf(String value) {
        return StringUtils.replaceEach(value, new String[] {"\r", "\n"}, new String[] {"\\r", "\\n"});
    }
}
