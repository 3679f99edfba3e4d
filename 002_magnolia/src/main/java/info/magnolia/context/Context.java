package info.magnolia.context;

import info.magnolia.cms.security.User;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * The user and the repository sessions an operation runs with.
 */
public interface Context {

    User getUser();

    Session getJCRSession(String workspaceName) throws RepositoryException;
}
