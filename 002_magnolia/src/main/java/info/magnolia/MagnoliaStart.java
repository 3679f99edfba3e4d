/*
 * Starts the stack in a fixed order. The repository is created from a classpath configuration and
 * a home folder, then its node types are registered through a short session. Only then is the
 * Guice injector built around the repository and published to Components. That injector then
 * supplies the system context installed into MgnlContext. main then prints the workspaces seen
 * through the profiles session, serves the CORS filter over HTTP and prints the JMX name for
 * config reload.
 */
package info.magnolia;

import static java.nio.charset.StandardCharsets.UTF_8;

import info.magnolia.context.MgnlContext;
import info.magnolia.context.SystemContext;
import info.magnolia.objectfactory.Components;
import info.magnolia.objectfactory.guice.MagnoliaModule;
import info.magnolia.objectfactory.guice.microprofile.mxbean.ReloadConfigCmdRegistration;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;

import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * Starts the part: the Jackrabbit repository with the mgnl node types, the Guice injector that
 * {@link Components} hands out, and the system context as the current context.
 */
public final class MagnoliaStart {

    /**
     * The setting that names the repository's home folder.
     */
    public static final String REPOSITORY_HOME = "magnolia.repository.home";

    /**
     * Only static members, so no instances.
     */
    private MagnoliaStart() {
    }

    public static Injector start(String repositoryHome) throws Exception {
        final RepositoryImpl repository;
        // The resource path is relative to this class's package, and the stream is closed once
        // RepositoryConfig has read it.
        try (InputStream xml = MagnoliaStart.class.getResourceAsStream("repository/repository.xml")) {
            repository = RepositoryImpl.create(RepositoryConfig.create(xml, repositoryHome));
        }
        // start never shuts the repository down itself; the shutdown hook does so when the JVM
        // exits.
        Runtime.getRuntime().addShutdownHook(new Thread(repository::shutdown));
        // This session serves only the node type import and is logged out in finally, even if the
        // import fails.
        final Session session = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
        try (Reader cnd = new InputStreamReader(MagnoliaStart.class.getResourceAsStream("repository/mgnl-nodetypes.cnd"), UTF_8)) {
            // true re-registers node types that already exist with the definitions from the CND
            // file.
            CndImporter.registerNodeTypes(cnd, session, true);
        } finally {
            session.logout();
        }
        final Injector injector = Guice.createInjector(new MagnoliaModule(repository));
        Components.setInjector(injector);
        // The SystemContext is built by the new injector and then made the instance that
        // MgnlContext's static calls use.
        MgnlContext.setInstance(injector.getInstance(SystemContext.class));
        return injector;
    }

    public static void main(String[] args) throws Exception {
        // The home comes from the magnolia.repository.home property, or target/repository under
        // the working directory.
        final Injector injector = start(System.getProperty(REPOSITORY_HOME, "target/repository"));
        System.out.println("Repository started, workspaces: " + String.join(", ", MgnlContext.getJCRSession("profiles").getWorkspace().getAccessibleWorkspaceNames()));
        // The port comes from the integer system property WebStart.PORT. It is 8080 when that
        // property is unset or not a number.
        System.out.println("CORS filter served at " + WebStart.serve(WebStart.corsFilter(injector), Integer.getInteger(WebStart.PORT, 8080)).getURI());
        System.out.println("Config reload over JMX: " + ReloadConfigCmdRegistration.OBJECT_NAME);
    }
}
