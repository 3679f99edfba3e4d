/*
 * Unchecked CORS rejection; AbstractCorsFilter catches it, logs its message and answers 403.
 */
package info.magnolia.cors;

/**
 * Base CORS exception.
 *
 */
public class CorsException extends RuntimeException {

    public CorsException(String message) {
        super(message);
    }
}
