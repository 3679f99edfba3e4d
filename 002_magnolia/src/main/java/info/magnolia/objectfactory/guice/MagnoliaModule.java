/*
 * Guice module that wires the repository passed in, the system and web contexts, user profile
 * storage with its set of contributors, and MicroProfile config that JMX can reload. The web
 * context is looked up from MgnlContext each time it is injected rather than held. The reload
 * command's registration is built as soon as the injector is.
 */
package info.magnolia.objectfactory.guice;

import info.magnolia.cms.security.userprofile.UserProfileManager;
import info.magnolia.cms.security.userprofile.jcr.HierarchicalProfilePathResolver;
import info.magnolia.cms.security.userprofile.jcr.HierarchicalUserProfileManager;
import info.magnolia.cms.security.userprofile.jcr.JcrProfileContributor;
import info.magnolia.cms.security.userprofile.jcr.LocaleSettingsJcrProfileContributor;
import info.magnolia.cms.security.userprofile.jcr.ProfilePathResolver;
import info.magnolia.cms.security.userprofile.jcr.UserAuditJcrProfileContributor;
import info.magnolia.cms.security.userprofile.jcr.UserPropertiesJcrProfileContributor;
import info.magnolia.context.MgnlContext;
import info.magnolia.context.RepositorySystemContext;
import info.magnolia.context.SystemContext;
import info.magnolia.context.WebContext;
import info.magnolia.objectfactory.guice.microprofile.MicroprofileConfigProviderResolver;
import info.magnolia.objectfactory.guice.microprofile.mxbean.ReloadConfigCmdImpl;
import info.magnolia.objectfactory.guice.microprofile.mxbean.ReloadConfigCmdMXBean;
import info.magnolia.objectfactory.guice.microprofile.mxbean.ReloadConfigCmdRegistration;

import java.lang.management.ManagementFactory;

import javax.inject.Provider;
import javax.jcr.Repository;
import javax.management.MBeanServer;

import org.eclipse.microprofile.config.Config;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Binds the components that the program's classes inject.
 */
public class MagnoliaModule extends AbstractModule {

    /**
     * The one repository that every injected Repository resolves to.
     */
    private final Repository repository;

    public MagnoliaModule(Repository repository) {
        this.repository = repository;
    }

    @Override
    protected void configure() {
        bind(Repository.class).toInstance(repository);
        // This module gives no scope here, so whether SystemContext is shared depends on
        // RepositorySystemContext itself.
        bind(SystemContext.class).to(RepositorySystemContext.class);
        // the web context of the request being served, made current for it by WebStart
        bind(WebContext.class).toProvider((Provider<WebContext>) () -> (WebContext) MgnlContext.getInstance());

        // user profiles
        bind(ProfilePathResolver.class).to(HierarchicalProfilePathResolver.class);
        bind(UserProfileManager.class).to(HierarchicalUserProfileManager.class);
        // Collects the contributors into an injectable Set<JcrProfileContributor>; adding another
        // contributor takes one more addBinding line.
        final Multibinder<JcrProfileContributor> contributors = Multibinder.newSetBinder(binder(), JcrProfileContributor.class);
        contributors.addBinding().to(UserPropertiesJcrProfileContributor.class);
        contributors.addBinding().to(UserAuditJcrProfileContributor.class);
        contributors.addBinding().to(LocaleSettingsJcrProfileContributor.class);

        // microprofile config, reloadable over JMX
        bind(Config.class).toProvider(MicroprofileConfigProviderResolver.class);
        // The JVM's platform MBean server, where JMX clients look for beans.
        bind(MBeanServer.class).toInstance(ManagementFactory.getPlatformMBeanServer());
        bind(ReloadConfigCmdMXBean.class).to(ReloadConfigCmdImpl.class);
        // Eager, so the registration is constructed when the injector is created, even if no other
        // class asks for it.
        bind(ReloadConfigCmdRegistration.class).asEagerSingleton();
    }
}
