package info.magnolia.cms.security.userprofile;

import lombok.Getter;
import lombok.Setter;

/**
 * Data object holding a user's full name and email.
 */
@Getter
@Setter
public class UserProperties implements ProfileBean {

    private String fullName;
    private String email;
}
