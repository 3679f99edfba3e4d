package info.magnolia.cms.security.userprofile.jcr;

import info.magnolia.cms.security.userprofile.ProfileBean;
import info.magnolia.objectfactory.annotation.Multibinding;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Interface to specialized {@link ProfileBean} readers/writers to be used by {@link HierarchicalUserProfileManager}.
 * In order to extend {@link HierarchicalUserProfileManager} with additional data one has to:
 * <br/> 1. Create a class holding the additional data
 * <br/> 2. Implement this interface
 * <br/> 3. Make it injectable via @{@link Multibinding}
 *
 * @see UserPropertiesJcrProfileContributor
 * @see UserAuditJcrProfileContributor
 * @see LocaleSettingsJcrProfileContributor
 */
@Multibinding
public interface JcrProfileContributor<T extends ProfileBean> {
    /**
     * Checks whether the given class type is supported by this contributor.
     * <br/>Example: checks if the class is supported by this contributor to properly read and write it.
     *
     * @param type the class type to check
     * @return true if the class type is supported, otherwise false
     */
    boolean supports(Class<?> type);

    /**
     * Provides the root node path specific for this profile section
     * <br/>Example:
     * <pre>
     *     {source}
     *       |---ab/cd/ef/01
     *             |---{base64-encoded identifier}
     *                    |---userProperties
     *                           -&gt;fullName
     *                           -&gt;email
     * </pre>
     * For the example above, this method is expected to return {@code userProperties}<br/>
     * <br/>
     * Also see:
     * @see HierarchicalProfilePathResolver
     *
     * @return the name of this section's node below the user's profile path
     */
    String getRootPath();

    /**
     * Reads the profile-specific data and populate a new instance of this profile contributor's bean.
     *
     * @param profileNode the {@link Node} to be read from
     * @return the newly created instance, which holds this profile contributor's data
     * @throws RepositoryException the exception
     */
    T readProfile(Node profileNode) throws RepositoryException;

    /**
     * Writes this profile contributor's bean data into the given profile node.
     *
     * @param profileNode the {@link Node} to be written in
     * @param profile     the profile contributor's bean where the data will be written from
     * @throws RepositoryException the exception
     */
    void writeProfile(Node profileNode, T profile) throws RepositoryException;

}
