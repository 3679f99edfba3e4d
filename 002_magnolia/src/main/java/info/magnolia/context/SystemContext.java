package info.magnolia.context;

/**
 * The context of the system user.
 */
public interface SystemContext extends Context {

    /**
     * The context that was current when a system context operation started, or null.
     */
    Context getOriginalContext();
}
