package info.magnolia.cms.security.userprofile.jcr;

import info.magnolia.cms.security.User;

/**
 * Resolves the path where a user's profile is stored based on the user's unique identifier.
 */
public interface ProfilePathResolver {

    /**
     * Returns the path to the user's profile node based on their unique id.
     * @param user user
     * @return the path to the profile node of the user
     */
    String getProfilePath(User user);

}
