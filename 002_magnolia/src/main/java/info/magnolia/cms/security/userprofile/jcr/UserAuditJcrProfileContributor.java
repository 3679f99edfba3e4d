/*
 * Persists a UserAudit's two login timestamps as date properties "lastLogin" and "previousLogin"
 * in the "userAudit" section node, and reads them back into a fresh bean.
 */
package info.magnolia.cms.security.userprofile.jcr;

import info.magnolia.cms.security.userprofile.UserAudit;
import info.magnolia.jcr.util.PropertyUtil;
import info.magnolia.objectfactory.annotation.Multibinding;

import javax.inject.Singleton;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Handle reading and writing user specific data with date representation.
 * By implementing the {@link JcrProfileContributor} interface.
 */
@Multibinding
@Singleton
public class UserAuditJcrProfileContributor implements JcrProfileContributor<UserAudit>{

    private static final String ROOT_PATH = "userAudit";
    private static final String LAST_LOGIN = "lastLogin";
    private static final String PREVIOUS_LOGIN = "previousLogin";

    @Override
    public String getRootPath() {
        return ROOT_PATH;
    }

    /**
     * Compares by exact class identity, so subclasses of UserAudit are not handled by this
     * contributor.
     */
    @Override
    public boolean supports(Class<?> type) {
        return UserAudit.class == type;
    }

    @Override
    public UserAudit readProfile(Node profileNode) {
        UserAudit userAudit = new UserAudit();
        // Each read creates a new bean; a property missing from the node leaves the matching field
        // as returned by PropertyUtil.getDate.
        userAudit.setLastLogin(PropertyUtil.getDate(profileNode, LAST_LOGIN));
        userAudit.setPreviousLogin(PropertyUtil.getDate(profileNode, PREVIOUS_LOGIN));
        return userAudit;
    }

    @Override
    public void writeProfile(Node profileNode, UserAudit userAudit) throws RepositoryException {
        // Writes both properties on each call. Nothing is persisted until the manager saves the
        // session afterwards.
        PropertyUtil.setProperty(profileNode, LAST_LOGIN, userAudit.getLastLogin());
        PropertyUtil.setProperty(profileNode, PREVIOUS_LOGIN, userAudit.getPreviousLogin());
    }
}
