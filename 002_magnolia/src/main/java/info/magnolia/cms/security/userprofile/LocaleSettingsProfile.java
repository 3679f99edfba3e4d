package info.magnolia.cms.security.userprofile;

import java.util.Locale;
import java.util.TimeZone;

import lombok.Getter;
import lombok.Setter;

/**
 * Data object bringing together all fields relating to locale settings for a particular user.
 */
@Getter
@Setter
public class LocaleSettingsProfile implements ProfileBean {

    /**
     * Both fields stay null in a new instance, which is what callers get when no locale node is
     * stored.
     */
    private Locale language;
    private TimeZone timeZone;

}
