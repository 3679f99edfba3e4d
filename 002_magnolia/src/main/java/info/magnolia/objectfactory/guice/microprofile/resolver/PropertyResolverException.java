package info.magnolia.objectfactory.guice.microprofile.resolver;

/**
 * Raised when config under a key or prefix cannot be turned into the requested type.
 */
public class PropertyResolverException extends RuntimeException {

    public PropertyResolverException(String key, String message) {
        super(String.format("Cannot resolve property: %s. %s", key, message));
    }

    public PropertyResolverException(String prefix, Throwable cause) {
        super(String.format("Cannot resolve properties under: %s. %s", prefix, cause.getMessage()), cause);
    }
}
