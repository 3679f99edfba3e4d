/*
 * Gives the system user and hands out repository sessions from a cache keyed by workspace name. On
 * a cache miss, getJCRSession calls login and decorates the session it returns. login creates a
 * workspace the repository reports as missing, then logs in again. getOriginalContext reads the
 * thread-local that MgnlContext.doInSystemContext fills, so it shows the caller's context only
 * while such an operation runs.
 */
package info.magnolia.context;

import info.magnolia.cms.security.SimpleUser;
import info.magnolia.cms.security.User;
import info.magnolia.jcr.wrapper.MgnlPropertySettingContentDecorator;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

/**
 * The system context: one session of the repository's admin per workspace, each wrapped by its own
 * {@link MgnlPropertySettingContentDecorator}. A missing workspace is created on first use.
 */
@Singleton
public class RepositorySystemContext implements SystemContext {

    private static final User SYSTEM_USER = new SimpleUser("system", "", "admin");

    private final Repository repository;
    /**
     * The map is used only inside the synchronized getJCRSession, so two threads asking first for
     * the same workspace get one session, not two.
     */
    private final Map<String, Session> sessions = new HashMap<>();

    @Inject
    public RepositorySystemContext(Repository repository) {
        this.repository = repository;
    }

    @Override
    public User getUser() {
        return SYSTEM_USER;
    }

    @Override
    public synchronized Session getJCRSession(String workspaceName) throws RepositoryException {
        Session session = sessions.get(workspaceName);
        if (session == null) {
            session = new MgnlPropertySettingContentDecorator().wrapSession(login(workspaceName));
            sessions.put(workspaceName, session);
        }
        return session;
    }

    @Override
    public Context getOriginalContext() {
        // This is null outside doInSystemContext, and also when that call started with no context
        // current.
        return MgnlContext.ORIGINAL.get();
    }

    private Session login(String workspaceName) throws RepositoryException {
        final SimpleCredentials admin = new SimpleCredentials("admin", "admin".toCharArray());
        try {
            return repository.login(admin, workspaceName);
        } catch (NoSuchWorkspaceException e) {
            final Session session = repository.login(admin);
            try {
                session.getWorkspace().createWorkspace(workspaceName);
            } finally {
                session.logout();
            }
            return repository.login(admin, workspaceName);
        }
    }
}
