/*
 * Tests PathLockManager's per-thread path locks, using CompletableFuture.runAsync so that a second
 * thread can act as another owner. A lock on a path also blocks its ancestors and descendants for
 * other threads, but not for the owning thread. Timed waits fail with PathLockTimeoutException,
 * and only the owner can unlock unless forceUnlock is used. JUnit builds a new instance for each
 * test, so each test starts with an empty manager.
 */
package info.magnolia.lock;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PathLockManagerTest {

    private final PathLockManager manager = new PathLockManager();

    /**
     * The lock is taken on a common-pool thread, not the test thread, and any exception it throws
     * comes back wrapped when the future is joined.
     */
    private CompletableFuture<Void> lockInOtherThread(String path, long waitMillis) {
        return CompletableFuture.runAsync(() -> manager.lock(path, waitMillis, TimeUnit.MILLISECONDS));
    }

    @Test(timeout = 10000)
    public void waiterGetsPathOnceOwnerUnlocks() throws Exception {
        manager.lock("/site/page");
        assertTrue(manager.isLocked("/site/page"));
        assertEquals(Collections.singleton("/site/page"), manager.paths());
        CompletableFuture<Void> waiter = lockInOtherThread("/site/page", 5000);
        // The pause gives the waiter time to reach the lock, so a future that is not done shows it
        // is blocked rather than already failed.
        Thread.sleep(200);
        assertFalse(waiter.isDone());
        manager.unlock("/site/page");
        waiter.get();
        assertTrue(manager.isLocked("/site/page"));
    }

    @Test(timeout = 10000)
    public void overlappingPathsTimeOutAndOthersDoNot() throws Exception {
        manager.lock("/a/b");
        assertTrue(manager.isLocked("/a"));
        assertTrue(manager.isLocked("/a/b/c"));
        assertFalse(manager.isLocked("/x"));
        for (String path : new String[] {"/a", "/a/b/c"}) {
            try {
                // join wraps the failure in a CompletionException, which is why the assertion
                // below checks getCause.
                lockInOtherThread(path, 100).join();
                fail(path);
            } catch (Exception e) {
                assertTrue(e.getCause() instanceof PathLockTimeoutException);
            }
        }
        // "/x" does not overlap "/a/b", so it is acquired, and that pool thread never unlocks it,
        // so paths() grows to 2.
        lockInOtherThread("/x", 100).join();
        assertEquals(2, manager.paths().size());
        try {
            // When the owner locks the same path again, it gets PathAlreadyLockedException instead
            // of waiting.
            manager.lock("/a/b", 100, TimeUnit.MILLISECONDS);
            fail();
        } catch (PathAlreadyLockedException expected) {
        }
        manager.lock("/a/b/c", 100, TimeUnit.MILLISECONDS); // the owner's own lock does not block it
        assertEquals(3, manager.paths().size());
    }

    @Test(timeout = 10000)
    public void onlyOwnerUnlocksUnlessForced() throws Exception {
        manager.lock("/owned");
        try {
            CompletableFuture.runAsync(() -> manager.unlock("/owned")).join();
            fail();
        } catch (Exception e) {
            assertTrue(e.getCause() instanceof PathLockedByAnotherThreadException);
        }
        // Unlocking a path that no one holds returns without an exception.
        manager.unlock("/not-locked");
        CompletableFuture.runAsync(() -> manager.forceUnlock("/owned")).join();
        assertFalse(manager.isLocked("/owned"));
    }
}
