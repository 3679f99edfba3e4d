/*
 * Persists a UserProperties bean's full name and email as string properties "fullName" and "email"
 * in the "userProperties" section node, and reads them back into a new bean.
 */
package info.magnolia.cms.security.userprofile.jcr;

import info.magnolia.cms.security.userprofile.UserProperties;
import info.magnolia.jcr.util.PropertyUtil;
import info.magnolia.objectfactory.annotation.Multibinding;

import javax.inject.Singleton;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Manages reading and writing user specific data by implementing the {@link JcrProfileContributor} interface.
 */
@Multibinding
@Singleton
public class UserPropertiesJcrProfileContributor implements JcrProfileContributor<UserProperties> {

    private static final String ROOT_PATH = "userProperties";
    /**
     * Public so other code can address these stored properties by name.
     */
    public static final String FULL_NAME = "fullName";
    public static final String EMAIL = "email";

    @Override
    public String getRootPath() {
        return ROOT_PATH;
    }

    @Override
    public boolean supports(Class<?> type) {
        // Compares by exact class identity, so a subclass instance is not supported.
        return UserProperties.class == type;
    }

    @Override
    public UserProperties readProfile(Node profileNode) {
        UserProperties userProperties = new UserProperties();
        userProperties.setFullName(PropertyUtil.getString(profileNode, FULL_NAME));
        userProperties.setEmail(PropertyUtil.getString(profileNode, EMAIL));
        return userProperties;
    }

    @Override
    public void writeProfile(Node profileNode, UserProperties userProperties) throws RepositoryException {
        // Only these two properties are written here. The manager saves the session after this
        // returns, so the change is not persisted by this method itself.
        PropertyUtil.setProperty(profileNode, FULL_NAME, userProperties.getFullName());
        PropertyUtil.setProperty(profileNode, EMAIL, userProperties.getEmail());
    }
}
