package info.magnolia.cms.security.userprofile;

/**
 * Marker interface, not having any methods. It is for use in the {@link UserProfileManager} interface.
 */
public interface ProfileBean {

}
