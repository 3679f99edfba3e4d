/*
 * Starts the whole program once in a temporary home and takes the profile manager and path
 * resolver from its injector. It writes three kinds of profile and reads them back both through
 * raw JCR and through the manager. It checks that null users, bean types without a contributor and
 * duplicate contributors are refused, and traces how a profile path is built from a user. It then
 * follows a profile saved under a user name as it moves to the identifier path. All tests share
 * one repository, so each uses its own user name to keep its nodes apart.
 */
package info.magnolia.cms.security.userprofile.jcr;

import static org.junit.Assert.*;

import info.magnolia.MagnoliaStart;
import info.magnolia.cms.security.SimpleUser;
import info.magnolia.cms.security.User;
import info.magnolia.cms.security.userprofile.LocaleSettingsProfile;
import info.magnolia.cms.security.userprofile.ProfileBean;
import info.magnolia.cms.security.userprofile.UserAudit;
import info.magnolia.cms.security.userprofile.UserProfileManager;
import info.magnolia.cms.security.userprofile.UserProperties;
import info.magnolia.context.SystemContext;

import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.inject.Injector;

public class HierarchicalUserProfileManagerTest {

    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    private static Injector injector;
    private static UserProfileManager manager;
    private static ProfilePathResolver resolver;

    @BeforeClass
    public static void start() throws Exception {
        // The folder is a class rule, so it exists before this runs; the program started here is
        // shared by every test.
        injector = MagnoliaStart.start(HOME.getRoot().getPath());
        manager = injector.getInstance(UserProfileManager.class);
        resolver = injector.getInstance(ProfilePathResolver.class);
    }

    /**
     * A system-context session on the profiles workspace, fetched anew on each call.
     */
    private static Session profiles() throws Exception {
        return injector.getInstance(SystemContext.class).getJCRSession("profiles");
    }

    @Test
    public void profilesAreSavedAndReadBackInANewSession() throws Exception {
        User user = new SimpleUser("eric", "7f3c-0001", "admin");
        UserProperties properties = new UserProperties();
        properties.setFullName("Eric Editor");
        properties.setEmail("eric@example.org");
        manager.saveUserProfile(user, properties);
        UserAudit audit = new UserAudit();
        audit.setLastLogin(Calendar.getInstance());
        manager.saveUserProfile(user, audit);
        LocaleSettingsProfile locale = new LocaleSettingsProfile();
        locale.setLanguage(Locale.forLanguageTag("de-CH"));
        locale.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
        manager.saveUserProfile(user, locale);

        // A separate session sees only saved changes, so these reads prove the manager saved, and
        // where: one child node per profile kind under the user's path.
        Session fresh = injector.getInstance(Repository.class).login(new SimpleCredentials("admin", "admin".toCharArray()), "profiles");
        String path = resolver.getProfilePath(user);
        assertEquals("eric@example.org", fresh.getNode(path + "/userProperties").getProperty("email").getString());
        assertEquals("Europe/Zurich", fresh.getNode(path + "/localeSettings").getProperty("timezone").getString());
        fresh.logout();

        assertEquals("Eric Editor", manager.getUserProfile(user, UserProperties.class).getFullName());
        // Compared in milliseconds, since Calendar equality also weighs the time zone and other
        // settings.
        assertEquals(audit.getLastLogin().getTimeInMillis(), manager.getUserProfile(user, UserAudit.class).getLastLogin().getTimeInMillis());
        assertEquals("de-CH", manager.getUserProfile(user, LocaleSettingsProfile.class).getLanguage().toLanguageTag());
        assertTrue(manager.sources().contains("admin"));
    }

    @Test
    public void missingProfileIsANewBeanAndBadInputIsRefused() {
        User user = new SimpleUser("nobody", "none-0001", "admin");
        // With nothing stored, the manager returns an empty bean, not null.
        assertNull(manager.getUserProfile(user, UserAudit.class).getLastLogin());
        assertThrows(IllegalArgumentException.class, () -> manager.getUserProfile(null, UserAudit.class));
        // An anonymous bean type has no contributor, so it can be neither saved nor, as the next
        // line shows, read.
        assertThrows(IllegalArgumentException.class, () -> manager.saveUserProfile(user, new ProfileBean() { }));
        RuntimeException e = assertThrows(RuntimeException.class, () -> manager.getUserProfile(user, ProfileBean.class));
        assertTrue(e.getCause() instanceof IllegalArgumentException);
        // Two distinct instances of one contributor class, which the manager's constructor
        // refuses.
        Set<JcrProfileContributor> twice = new LinkedHashSet<>(List.of(new UserAuditJcrProfileContributor(), new UserAuditJcrProfileContributor()));
        assertThrows(IllegalArgumentException.class, () -> new HierarchicalUserProfileManager(twice, null, resolver));
    }

    @Test
    public void pathFallsBackToNameAndNeedsNameOrIdentifier() {
        // Worked for anna: hashCode 2998944 is 002dc2a0 in hex, giving /00/2d/c2/a0/YW5uYQ==,
        // where the last part is the Base64 of the name.
        String hash = String.format("%08x", "anna".hashCode());
        String expected = "/" + hash.substring(0, 2) + "/" + hash.substring(2, 4) + "/" + hash.substring(4, 6) + "/" + hash.substring(6, 8)
                + "/" + Base64.getEncoder().encodeToString("anna".getBytes());
        // A blank identifier falls back to the name. So does an identifier whose getter throws,
        // and the third argument ldap then leads the path.
        assertEquals(expected, resolver.getProfilePath(new SimpleUser("anna", " ", null)));
        assertEquals("/ldap" + expected, resolver.getProfilePath(new SimpleUser("anna", null, "ldap") {
            @Override
            public String getIdentifier() {
                throw new UnsupportedOperationException();
            }
        }));
        // With neither a name nor an identifier, no path can be built.
        assertThrows(IllegalArgumentException.class, () -> resolver.getProfilePath(new SimpleUser("", "", "admin")));
    }

    @Test
    public void profileStoredUnderNameMovesToIdentifierOrIsDropped() throws Exception {
        UserProperties properties = new UserProperties();
        properties.setFullName("Moved");
        manager.saveUserProfile(new SimpleUser("mia", "", "admin"), properties);
        String namePath = resolver.getProfilePath(new SimpleUser("mia", "", "admin"));
        User mia = new SimpleUser("mia", "id-mia", "admin");
        // Resolving the path for the same name with an identifier moves the stored profile over:
        // the name path is gone although nothing was saved in between.
        String idPath = resolver.getProfilePath(mia);
        assertFalse(profiles().nodeExists(namePath));
        assertEquals("Moved", manager.getUserProfile(mia, UserProperties.class).getFullName());

        properties.setFullName("Old");
        manager.saveUserProfile(new SimpleUser("mia", "", "admin"), properties);
        assertTrue(profiles().nodeExists(namePath));
        // With profiles at both paths the identifier one wins: the name node is dropped and the
        // earlier value stays.
        assertEquals(idPath, resolver.getProfilePath(mia));
        assertFalse(profiles().nodeExists(namePath));
        assertEquals("Moved", manager.getUserProfile(mia, UserProperties.class).getFullName());
    }
}
