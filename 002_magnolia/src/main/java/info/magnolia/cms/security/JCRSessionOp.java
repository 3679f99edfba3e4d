package info.magnolia.cms.security;

import info.magnolia.context.MgnlContext;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * An operation on the session of one workspace in the current context.
 *
 * @param <R> the result type
 */
public abstract class JCRSessionOp<R> implements MgnlContext.Op<R, RepositoryException> {

    private final String workspaceName;

    public JCRSessionOp(String workspaceName) {
        this.workspaceName = workspaceName;
    }

    @Override
    public R exec() throws RepositoryException {
        return exec(MgnlContext.getJCRSession(workspaceName));
    }

    public abstract R exec(Session session) throws RepositoryException;
}
