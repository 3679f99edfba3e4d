package info.magnolia.lock;

/**
 * Exception thrown when a path is already locked by the current thread.
 */
public class PathAlreadyLockedException extends RuntimeException {

    /**
     * Unchecked, so callers of lock need not declare it.
     */
    public PathAlreadyLockedException(String message) {
        super(message);
    }
}
