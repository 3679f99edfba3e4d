package info.magnolia.context;

import info.magnolia.cms.security.User;
import info.magnolia.objectfactory.Components;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Holds the current context of each thread.
 */
public final class MgnlContext {

    private static final ThreadLocal<Context> INSTANCE = new ThreadLocal<>();

    /**
     * The context current before the running system context operation, read by the system context.
     */
    static final ThreadLocal<Context> ORIGINAL = new ThreadLocal<>();

    private MgnlContext() {
    }

    public static void setInstance(Context context) {
        INSTANCE.set(context);
    }

    public static Context getInstance() {
        return INSTANCE.get();
    }

    public static Session getJCRSession(String workspaceName) throws RepositoryException {
        return getInstance().getJCRSession(workspaceName);
    }

    public static User getUser() {
        return getInstance().getUser();
    }

    public static boolean isSystemInstance() {
        return getInstance() instanceof SystemContext;
    }

    public static SystemContext getSystemContext() {
        return Components.getComponent(SystemContext.class);
    }

    /**
     * Runs the operation with the system context current; the caller's context stays reachable as its
     * original context and is current again afterwards.
     */
    public static <T, E extends Throwable> T doInSystemContext(Op<T, E> op) throws E {
        final Context current = getInstance();
        final Context original = ORIGINAL.get();
        if (!(current instanceof SystemContext)) {
            ORIGINAL.set(current);
        }
        setInstance(getSystemContext());
        try {
            return op.exec();
        } finally {
            setInstance(current);
            ORIGINAL.set(original);
        }
    }

    /**
     * An operation to run in a context.
     */
    public interface Op<T, E extends Throwable> {
        T exec() throws E;
    }

    /**
     * A repository operation without result.
     */
    public abstract static class RepositoryOp implements Op<Void, RepositoryException> {

        @Override
        public Void exec() throws RepositoryException {
            doExec();
            return null;
        }

        public abstract void doExec() throws RepositoryException;
    }
}
