/*
 * Maps a LocaleSettingsProfile to two string properties on its section node: "locale" as a BCP 47
 * language tag and "timezone" as a time zone ID. Small null-aware helpers convert each value in
 * both directions.
 */
package info.magnolia.cms.security.userprofile.jcr;

import info.magnolia.cms.security.userprofile.LocaleSettingsProfile;
import info.magnolia.jcr.util.PropertyUtil;
import info.magnolia.objectfactory.annotation.Multibinding;

import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.Function;

import javax.inject.Singleton;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang3.StringUtils;

/**
 * Manages reading and writing locale related specific data by implementing the {@link JcrProfileContributor} interface.
 */
@Multibinding
@Singleton
public class LocaleSettingsJcrProfileContributor implements JcrProfileContributor<LocaleSettingsProfile> {

    private static final String ROOT_PATH = "localeSettings";
    private static final String LOCALE = "locale";
    private static final String TIMEZONE = "timezone";

    @Override
    public String getRootPath() {
        return ROOT_PATH;
    }

    @Override
    public boolean supports(Class<?> type) {
        return LocaleSettingsProfile.class == type;
    }

    /**
     * Builds a new bean on every read and sets both fields, even when their properties are absent.
     */
    @Override
    public LocaleSettingsProfile readProfile(Node profileNode) {
        LocaleSettingsProfile profile = new LocaleSettingsProfile();

        profile.setLanguage(readValue(profileNode, LOCALE, this::stringToLocale));
        profile.setTimeZone(readValue(profileNode, TIMEZONE, this::stringToTimeZone));
        return profile;
    }

    @Override
    public void writeProfile(Node profileNode, LocaleSettingsProfile profile) throws RepositoryException {
        writeValue(profileNode, LOCALE, profile.getLanguage(), this::localeToString);
        writeValue(profileNode, TIMEZONE, profile.getTimeZone(), this::timeZoneToString);
    }

    /**
     * Reads the raw string and passes it to the converter. The converters below map a null value
     * to a null field rather than to a default.
     */
    private <T> T readValue(Node node, String propertyName, Function<String, T> converter) {
        String value = PropertyUtil.getString(node, propertyName);
        return converter.apply(value);
    }

    private <T> void writeValue(Node node, String propertyName, T value, Function<T, String> converter) throws RepositoryException {
        String str = converter.apply(value);
        PropertyUtil.setProperty(node, propertyName, str);
    }

    /**
     * Example: a stored "de-CH" becomes the German language with region CH, and localeToString
     * writes it back as "de-CH", so values round-trip through language tags.
     */
    private Locale stringToLocale(String value) {
        return Optional.ofNullable(value).map(Locale::forLanguageTag).orElse(null);
    }

    private String localeToString(Locale locale) {
        if (locale == null) {
            return null;
        }
        return locale.toLanguageTag();
    }

    /**
     * An empty or missing value yields null. An unrecognized ID is not rejected, because
     * TimeZone.getTimeZone returns GMT for IDs it does not know.
     */
    private TimeZone stringToTimeZone(String str) {
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        return TimeZone.getTimeZone(str);
    }

    /**
     * Stores the ID, for example "Europe/Zurich", which stringToTimeZone resolves back to the same
     * zone.
     */
    private String timeZoneToString(TimeZone timeZone) {
        if (timeZone == null) {
            return null;
        }
        return timeZone.getID();
    }

}
