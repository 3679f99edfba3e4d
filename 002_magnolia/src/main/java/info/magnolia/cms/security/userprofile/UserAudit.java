package info.magnolia.cms.security.userprofile;

import java.util.Calendar;

import lombok.Getter;
import lombok.Setter;

/**
 * Data object which stores additional information about users, such as logins.
 */
@Getter
@Setter
public class UserAudit implements ProfileBean {

    /**
     * A new instance, returned when no audit node exists, has both dates null.
     */
    private Calendar lastLogin;
    private Calendar previousLogin;

}
