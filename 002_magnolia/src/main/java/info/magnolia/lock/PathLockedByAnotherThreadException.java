/*
 * Unchecked exception that a non-forced PathLockManager unlock throws when another thread's id
 * holds the path.
 */
package info.magnolia.lock;

public class PathLockedByAnotherThreadException extends RuntimeException {

    public PathLockedByAnotherThreadException(String message) {
        super(message);
    }
}
