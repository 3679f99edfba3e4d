/*
 * Adds a leading slash only when it is missing: "a/b" becomes "/a/b", and "/a" stays as it is.
 */
package info.magnolia.cms.util;

/**
 * Path string helpers.
 */
public final class PathUtil {

    private PathUtil() {
    }

    public static String addLeadingSlash(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }
}
