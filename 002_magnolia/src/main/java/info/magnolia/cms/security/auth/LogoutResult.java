package info.magnolia.cms.security.auth;

/**
 * Result of a logout attempt.
 */
public class LogoutResult {

    /**
     * Holds one of the four STATUS_* constants. The numbers are not ordered by severity, so
     * compare with equality, never by range.
     */
    private final int status;
    private final String message;
    /**
     * Set only through failure(); it is null for both success results and for notHandled().
     */
    private final ErrorCode errorCode;

    /**
     * The logout request is not handled.
     */
    public static final int STATUS_NOT_HANDLED = 4;

    /**
     * The logout has failed.
     */
    public static final int STATUS_FAILED = 3;

    /**
     * The logout has succeeded.
     */
    public static final int STATUS_SUCCEEDED = 1;

    /**
     * The logout has succeeded, but a redirect is required.
     */
    public static final int STATUS_SUCCEEDED_REDIRECT_REQUIRED = 2;

    /**
     * Possible causes for a logout failure.
     */
    public enum ErrorCode {
        /**
         * The session was not found during logout.
         */
        SESSION_NOT_FOUND,
        /**
         * The session has expired before or during logout.
         */
        SESSION_EXPIRED,
        /**
         * The user is not signed in during logout.
         */
        USER_NOT_SIGNED_IN,
        /**
         * An internal error occurred during logout, such as an exception in an external system.
         */
        INTERNAL_ERROR
    }

    /**
     * Private so that instances come only from the factories, which keeps status within the four
     * constants.
     */
    private LogoutResult(int status, String message, ErrorCode errorCode) {
        this.status = status;
        this.message = message;
        this.errorCode = errorCode;
    }

    /**
     * Indicates that the logout was successful, and a redirect is not required.
     * @return a LogoutResult instance with the {@link #STATUS_SUCCEEDED} status and a message indicating success.
     */
    public static LogoutResult success() {
        return new LogoutResult(STATUS_SUCCEEDED, "Logout successful", null);
    }

    /**
     * Indicates that the logout was successful, and a redirect to a different URL is required.
     * @return a LogoutResult instance with the {@link #STATUS_SUCCEEDED_REDIRECT_REQUIRED} status and a message indicating success with redirect.
     */
    public static LogoutResult successRedirectRequired() {
        return new LogoutResult(STATUS_SUCCEEDED_REDIRECT_REQUIRED, "Logout successful and redirect required", null);
    }

    /**
     * Indicates that the logout has failed. This method is also suitable when the session is not found, expired, or the user is not signed in.
     * @param message A description of the error that occurred during logout.
     * @param errorCode The specific error code indicating the possible cause of the logout failure (e.g., {@link ErrorCode#INTERNAL_ERROR}).
     * @return a LogoutResult instance with the {@link #STATUS_FAILED} status, the provided message, and the specified error code.
     */
    public static LogoutResult failure(String message, ErrorCode errorCode) {
        return new LogoutResult(STATUS_FAILED, message, errorCode);
    }

    /**
     * Indicates that the logout request is not handled, usually because it does not match any provided conditions or has not yet been recognized.
     * @return a LogoutResult instance with the {@link #STATUS_NOT_HANDLED} status and a message indicating that the logout request is not handled.
     */
    public static LogoutResult notHandled() {
        // The error code is null here, so check the status, not the error code, to tell a failure
        // from an unhandled request.
        return new LogoutResult(STATUS_NOT_HANDLED, "The logout request cannot be processed because it does not match any supported conditions or is not recognized.", null);
    }

    /**
     * Checks if the logout was successful.
     * @return true if the logout status is either {@link #STATUS_SUCCEEDED} or {@link #STATUS_SUCCEEDED_REDIRECT_REQUIRED}, indicating that the user was successfully logged out.
     */
    public boolean isSuccess() {
        // A result that requires a redirect still counts as a success.
        return status == STATUS_SUCCEEDED || status == STATUS_SUCCEEDED_REDIRECT_REQUIRED;
    }

    /**
     * Gets the status code indicating the result of the logout operation.
     * @return the status code (e.g., {@link #STATUS_SUCCEEDED}, {@link #STATUS_FAILED}).
     */
    public int getStatus() {
        return status;
    }

    /**
     * Gets a message describing the result of the logout operation.
     * @return a descriptive message providing further details about the result.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets the error code representing the possible cause of failure, if applicable.
     * Returns null if the logout was successful.
     * @return the {@link ErrorCode} indicating the failure cause, or null if the logout was successful.
     */
    public ErrorCode getErrorCode() {
        // Also null for notHandled(), and for failure() when the caller passed null.
        return this.errorCode;
    }
}
