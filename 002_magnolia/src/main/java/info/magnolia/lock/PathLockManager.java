package info.magnolia.lock;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link PathLockManager} guards resources by locking a path (as representation of a resource).
 * It stores the locked paths with the thread id that locked it.
 * <p>
 * A path is considered locked by a thread if the path is also considered locked by another
 * thread if and only if the path of the first thread equals the path of the second thread OR
 * if one path is the parent of the other path OR if the second path is the parent of the first path.
 * <p>
 * The path is represented by unique and descriptive string.
 * In order to prevent paths from multiple systems pursuing the same pattern and risking
 * collisions it is recommended to define path scheme for a specific set of resources.
 * For example ticket: represents ticket numbers, jira-issue: represents guarded jira issues, etc.
 * <p>
 * Although the path scheme that represents a resource needs to be unique it does not necessarily ensure
 * that collisions are not risked or totally prevented.
 * <p>
 * IMPORTANT:
 * Prefixing with '/' results a canonical path. In order to be compliant with general path rules
 * it is recommended to consider the path separator '/' as separator for parts of the path.
 */
@Singleton
public class PathLockManager {

    private static final Logger log = LoggerFactory.getLogger(PathLockManager.class);

    /**
     * Maps each held path to the id of the thread that locked it. Writes happen only under the
     * lock; the concurrent map lets isLocked and paths read without it.
     */
    private final Map<String, Long> paths = new ConcurrentHashMap<>();

    /**
     * Fair, so contended threads take the lock roughly in arrival order.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    private final Condition isPresent = lock.newCondition();

    public PathLockManager() {
    }

    public void lock(String path) {
        lock(path, 60, TimeUnit.SECONDS);
    }

    /**
     * The wait time bounds each await, not the whole call: every release restarts the wait of
     * threads still blocked.
     */
    public void lock(String path, long waitTime, TimeUnit timeUnit) {
        Objects.requireNonNull(path);
        final Thread currentThread = Thread.currentThread();
        log.debug("Lock for path [{}] requested by thread [{}] with id [{}].", path, currentThread, currentThread.getId());
        try {
            lock.lock();

            // Re-check after every wake-up, since the release may concern another path or a
            // competing waiter may lock first. A thread never waits on its own locks.
            while (paths.entrySet().stream().anyMatch(lockedPath -> lockedPath.getValue() != currentThread.getId() && matches(lockedPath.getKey(), path))) {
                log.debug("Thread [{}] with id [{}] entering await for path [{}].", currentThread, currentThread.getId(), path);
                if (!isPresent.await(waitTime, timeUnit)) {
                    log.warn("Lock for path [{}] not acquired in wait time by thread [{}] with id [{}]. Aborting.", path, currentThread, currentThread.getId());
                    throw new PathLockTimeoutException("Unable to acquire lock. Another thread currently owns the lock.");
                }
            }
            if (paths.containsKey(path)) {
                log.warn("Lock for path [{}] already exists, current thread: [{}] with id [{}]. Aborting.", path, currentThread, currentThread.getId());
                throw new PathAlreadyLockedException("Path is already locked by the current thread.");
            }
            paths.put(path, currentThread.getId());
            log.debug("Lock for path [{}] acquired by thread [{}] with id [{}].", path, currentThread, currentThread.getId());
        } catch (InterruptedException e) {
            // Restore the interrupt flag before wrapping the exception.
            currentThread.interrupt();
            throw new RuntimeException(e);
        } finally {
            lock.unlock();
        }
    }

    public void unlock(String path) {
        unlock(path, false);
    }

    public void forceUnlock(String path) {
        unlock(path, true);
    }

    private void unlock(String path, boolean forceUnlock) {
        Objects.requireNonNull(path);
        final Thread currentThread = Thread.currentThread();
        log.debug("Unlock for path [{}] requested by thread [{}] with id [{}].", path, currentThread, currentThread.getId());
        try {
            lock.lock();

            final long threadId = currentThread.getId();
            // Lookup is exact, so releasing "/a/b" leaves a held "/a" in place; an unknown path is
            // a silent no-op.
            if (!paths.containsKey(path)) {
                log.debug("Cannot unlock path [{}]. Path is not locked or lock was already (force)released by (another) thread.", path);
                return;
            }
            if (!forceUnlock && paths.get(path) != threadId) {
                log.warn("Thread [{}] with id [{}] tried to remove path lock [{}] that is owned by another thread.", currentThread, currentThread.getId(), path);
                throw new PathLockedByAnotherThreadException("Path locked by another thread.");
            }
            log.debug("Lock for path [{}] removed by thread [{}] with id [{}].", path, currentThread, currentThread.getId());
            paths.remove(path);

            // Wake every waiter; each re-checks its own path.
            isPresent.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads without the lock, so the answer may be stale by the time the caller acts.
     */
    public boolean isLocked(String path) {
        return paths.keySet().stream().anyMatch(lockedPath -> matches(lockedPath, path));
    }

    public Set<String> paths() {
        return new HashSet<>(paths.keySet());
    }

    /**
     * A locked "/" overlaps every path. Otherwise any raw string prefix counts, e.g. "/a" overlaps
     * both "/a/b" and "/ab".
     */
    private boolean matches(String lockedPath, String path) {
        if (lockedPath.equals("/")) {
            return true;
        }
        return path.equals(lockedPath) || path.startsWith(lockedPath) || lockedPath.startsWith(path);
    }
}
