package info.magnolia.cms.security.userprofile;

import info.magnolia.cms.security.User;

import java.util.Collections;
import java.util.List;

/**
 * Gets and saves user's specific data.
 */
public interface UserProfileManager {


    /**
     * Retrieves user profile information for the specified user.
     *
     * @param user - the user whose profile information is to be retrieved.
     * @param profileType - the specific type or class of profile data to be returned.
     * @return the retrieved user profile information of the specified type, or null if no information is found.
     */
    <T extends ProfileBean> T getUserProfile(User user, Class<T> profileType);

    /**
     * Saves the provided user profile information for the specified user.
     *
     * @param user - the user to whom the profile information belongs.
     * @param profileData - the profile information to be saved.
     */
    <T extends ProfileBean> void saveUserProfile(User user, T profileData);

    /**
     * Returns all sources for user profiles.
     * @return the list of all sources.
     */
    default List<String> sources() {
        // An empty immutable list, so callers must not add to it. Implementations without separate
        // sources need not override this.
        return Collections.emptyList();
    }

}
