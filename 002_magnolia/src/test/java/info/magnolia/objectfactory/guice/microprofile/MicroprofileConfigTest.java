/*
 * Starts Magnolia once for the class, with the config-locations property pointing at a temporary
 * properties file, and then calls the config resolvers directly against the injector's Config
 * provider. resolve binds every key under a prefix into a class, map, list, Optional or Provider
 * through ConfigPropertiesResolver, while property reads a single key through
 * MicroprofilePropertyResolver. The file, injector and provider are static and shared by all
 * tests. The JMX test rewrites the file on disk, but it changes only the "reload" line, so the
 * other tests see the same values in any order.
 */
package info.magnolia.objectfactory.guice.microprofile;

import static info.magnolia.objectfactory.guice.microprofile.interceptor.MicroProfileConfigRelocateInterceptor.MAGNOLIA_CONFIG_LOCATIONS;
import static org.eclipse.microprofile.config.inject.ConfigProperty.UNCONFIGURED_VALUE;
import static org.junit.Assert.*;

import info.magnolia.MagnoliaStart;
import info.magnolia.objectfactory.guice.microprofile.mxbean.ReloadConfigCmdMXBean;
import info.magnolia.objectfactory.guice.microprofile.mxbean.ReloadConfigCmdRegistration;
import info.magnolia.objectfactory.guice.microprofile.resolver.ConfigPropertiesResolver;
import info.magnolia.objectfactory.guice.microprofile.resolver.MicroprofilePropertyResolver;
import info.magnolia.objectfactory.guice.microprofile.resolver.PropertyResolverException;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Provider;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.inject.ConfigProperties;
import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.inject.Injector;
import com.google.inject.TypeLiteral;

public class MicroprofileConfigTest {

    /**
     * The folder lives for the whole class and holds both the config file and the repository
     * folder passed to startup.
     */
    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    private static Path file;
    private static Injector injector;
    private static Provider<Config> config;

    public static class Server {
        @ConfigProperty(name = "host") String host;
        @ConfigProperty(name = "port", defaultValue = "80") int port;
        int timeout;
        boolean secure;
        long retries;
        double ratio;
        char mark;
        Optional<String> name;
        Optional<Bean> bean;
        @ConfigProperties(prefix = "db") Db db;
    }

    public static class Db {
        String url;
    }

    public static class Bean {
        public String name;
        public int size;
        public List<String> tags;
    }

    @BeforeClass
    public static void start() throws Exception {
        file = HOME.newFile("config.properties").toPath();
        // Some indexed keys are written out of order (items[1] before items[0], nums[1] before
        // nums[0]) so the tests can show that lists follow the index and not the file order.
        // "beans.two.bogus" matches no Bean field.
        Files.writeString(file, "server.host=example.org\nserver.timeout=30\nserver.db.url=jdbc:x\nobj.a.b=1\nobj.items[1]=y\n"
                + "obj.items[0]=x\nbeans.one.name=A\nbeans.one.size=2\nbeans.one.tags[0]=t\nbeans.two.name=B\nbeans.two.bogus=z\n"
                + "nums[1]=5\nnums[0]=3\npeople[0].name=P\nnames[0]=x\ngreeting=hello\nreload=before\ndb.url=jdbc:top\n");
        // This must be set before MagnoliaStart.start below so that startup reads this file. The
        // "greeting" test checks that it does.
        System.setProperty(MAGNOLIA_CONFIG_LOCATIONS, file.toString());
        // The first registration in the JVM stays in place: drop one left by another test class's start.
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        if (server.isRegistered(new ObjectName(ReloadConfigCmdRegistration.OBJECT_NAME))) {
            server.unregisterMBean(new ObjectName(ReloadConfigCmdRegistration.OBJECT_NAME));
        }
        injector = MagnoliaStart.start(HOME.newFolder("repository").getPath());
        // Both helpers hand this provider to the resolvers instead of a single Config instance.
        config = injector.getProvider(Config.class);
    }

    @AfterClass
    public static void clear() {
        // Clearing the property keeps later test classes from reading this file. The
        // TemporaryFolder rule deletes the file itself.
        System.clearProperty(MAGNOLIA_CONFIG_LOCATIONS);
    }

    private static Object resolve(TypeLiteral<?> type, String prefix) {
        return ConfigPropertiesResolver.from(type.getType(), config).getValue(prefix);
    }

    private static Object property(TypeLiteral<?> type, String key) {
        // UNCONFIGURED_VALUE is passed as the default value, as an @ConfigProperty with no
        // defaultValue would have.
        return new MicroprofilePropertyResolver<>(type.getType(), UNCONFIGURED_VALUE, config).getValue(key);
    }

    @Test
    public void configLocationsNameTheFileValuesAreReadFrom() {
        assertEquals("hello", property(new TypeLiteral<String>() {}, "greeting"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refreshOverJmxMakesEditedFileValuesVisible() throws Exception {
        // Asking for Provider<String> returns a provider. The asserts below show that editing the
        // file alone does not change what get() returns, but a refresh does.
        Provider<String> reload = (Provider<String>) property(new TypeLiteral<Provider<String>>() {}, "reload");
        assertEquals("before", reload.get());
        Files.writeString(file, Files.readString(file).replace("reload=before", "reload=after"));
        assertEquals("before", reload.get());
        // The MXBean is reached through the injector's MBeanServer, under the same ObjectName that
        // start() clears before startup.
        JMX.newMXBeanProxy(injector.getInstance(MBeanServer.class), new ObjectName(ReloadConfigCmdRegistration.OBJECT_NAME), ReloadConfigCmdMXBean.class).refresh();
        assertEquals("after", reload.get());
    }

    @Test
    public void propertiesClassTakesAnnotatedDefaultUnannotatedAndNestedFields() {
        // The annotated host is read from server.host, and port falls back to its default of 80.
        // Unannotated fields bind by field name (timeout=30). Missing primitives keep their zero
        // values and missing Optionals come back empty. db uses its own "db" prefix under
        // "server", so it reads server.db.url.
        Server server = (Server) resolve(new TypeLiteral<Server>() {}, "server");
        assertEquals("example.org", server.host);
        assertEquals(80, server.port);
        assertEquals(30, server.timeout);
        assertFalse(server.secure);
        assertEquals(List.of(0L, 0.0, '\0'), List.of(server.retries, server.ratio, server.mark));
        assertEquals(Optional.empty(), server.name);
        assertEquals(Optional.empty(), server.bean);
        assertEquals("jdbc:x", server.db.url);
        // With an empty prefix, the nested "db" prefix reaches the top-level db.url.
        assertEquals("jdbc:top", ((Server) resolve(new TypeLiteral<Server>() {}, "")).db.url);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mapsAreKeyedRelativeToThePrefixAndGrouped() {
        // Keys lose the prefix, and deeper keys stay as one dotted string when the value type is
        // String.
        assertEquals(Map.of("host", "example.org", "timeout", "30", "db.url", "jdbc:x"), resolve(new TypeLiteral<Map<String, String>>() {}, "server"));
        // Index brackets stay in the keys when the map's value type is String.
        assertEquals(Map.of("[0]", "3", "[1]", "5"), resolve(new TypeLiteral<Map<String, String>>() {}, "nums"));
        assertEquals(Map.of(), resolve(new TypeLiteral<Map<String, String>>() {}, "none"));
        assertEquals(Map.of(), resolve(new TypeLiteral<Map<String, Object>>() {}, "none"));
        assertEquals(Map.of(), resolve(new TypeLiteral<Map<String, Bean>>() {}, "none"));
        // With Object values, keys are grouped: a.b becomes a nested map, and items[0] and
        // items[1] become a list ordered by index.
        assertEquals(Map.of("a", Map.of("b", "1"), "items", List.of("x", "y")), resolve(new TypeLiteral<Map<String, Object>>() {}, "obj"));
        Map<String, Bean> beans = (Map<String, Bean>) resolve(new TypeLiteral<Map<String, Bean>>() {}, "beans");
        assertEquals(List.of("A", 2, List.of("t")), List.of(beans.get("one").name, beans.get("one").size, beans.get("one").tags));
        assertEquals("B", beans.get("two").name); // the unknown "bogus" is a problem, not a failure
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listsOptionalsAndProviders() {
        // nums[1]=5 appears in the file before nums[0]=3, yet the list is [3, 5].
        assertEquals(List.of(3, 5), resolve(new TypeLiteral<List<Integer>>() {}, "nums"));
        assertEquals(List.of(), resolve(new TypeLiteral<List<Integer>>() {}, "none"));
        // A prefix that names a single key gives an Optional holding the converted value.
        assertEquals(Optional.of(30), resolve(new TypeLiteral<Optional<Integer>>() {}, "server.timeout"));
        assertEquals("jdbc:x", ((Optional<Db>) resolve(new TypeLiteral<Optional<Db>>() {}, "server.db")).get().url);
        assertEquals(Optional.empty(), resolve(new TypeLiteral<Optional<Db>>() {}, "none"));
        assertEquals("P", ((Optional<List<Bean>>) resolve(new TypeLiteral<Optional<List<Bean>>>() {}, "people")).get().get(0).name);
        assertEquals(Optional.empty(), resolve(new TypeLiteral<Optional<List<Bean>>>() {}, "none"));
        // A Provider resolves the list when get() is called.
        assertEquals(List.of(3, 5), ((Provider<?>) resolve(new TypeLiteral<Provider<List<Integer>>>() {}, "nums")).get());
    }

    @Test
    public void unresolvableValuesRaisePropertyResolverException() {
        // "hello" cannot be bound to Bean. "server" has named keys, not indexed ones. names[0] is
        // a plain value, not a Bean. "hello" is not an integer.
        assertThrows(PropertyResolverException.class, () -> property(new TypeLiteral<Bean>() {}, "greeting"));
        assertThrows(PropertyResolverException.class, () -> resolve(new TypeLiteral<List<String>>() {}, "server"));
        assertThrows(PropertyResolverException.class, () -> resolve(new TypeLiteral<List<Bean>>() {}, "names"));
        assertThrows(PropertyResolverException.class, () -> resolve(new TypeLiteral<Optional<Integer>>() {}, "greeting"));
    }
}
