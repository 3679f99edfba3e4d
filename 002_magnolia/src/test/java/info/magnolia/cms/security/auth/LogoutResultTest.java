/*
 * Checks each LogoutResult factory: which ones report success, the status each one sets, and that
 * a failure keeps its message and error code.
 */
package info.magnolia.cms.security.auth;

import static org.junit.Assert.*;

import org.junit.Test;

public class LogoutResultTest {

    @Test
    public void factoriesTellSuccessFromFailure() {
        assertTrue(LogoutResult.success().isSuccess());
        // A result that needs a redirect still counts as success.
        assertTrue(LogoutResult.successRedirectRequired().isSuccess());
        assertEquals(LogoutResult.STATUS_SUCCEEDED_REDIRECT_REQUIRED, LogoutResult.successRedirectRequired().getStatus());
        LogoutResult failure = LogoutResult.failure("expired", LogoutResult.ErrorCode.SESSION_EXPIRED);
        assertFalse(failure.isSuccess());
        assertEquals(LogoutResult.STATUS_FAILED, failure.getStatus());
        assertEquals("expired", failure.getMessage());
        assertEquals(LogoutResult.ErrorCode.SESSION_EXPIRED, failure.getErrorCode());
        assertFalse(LogoutResult.notHandled().isSuccess());
        assertEquals(LogoutResult.STATUS_NOT_HANDLED, LogoutResult.notHandled().getStatus());
        // A not-handled result is no success and carries no error code.
        assertNull(LogoutResult.notHandled().getErrorCode());
    }
}
