package info.magnolia.lock;

/**
 * Exception thrown when acquiring a lock failed.
 */
public class PathLockTimeoutException extends RuntimeException {

    /**
     * Unchecked; thrown by lock once a single await runs out.
     */
    public PathLockTimeoutException(String message) {
        super(message);
    }
}
