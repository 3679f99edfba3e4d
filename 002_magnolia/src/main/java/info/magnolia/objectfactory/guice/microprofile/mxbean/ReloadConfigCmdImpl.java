/*
 * Backs the JMX reload command: refresh hands straight to the MicroProfile config provider
 * resolver that Guice injects through the constructor, and the class keeps no other state.
 */
package info.magnolia.objectfactory.guice.microprofile.mxbean;

import com.google.inject.Inject;

import info.magnolia.objectfactory.guice.microprofile.MicroprofileConfigProviderResolver;

public class ReloadConfigCmdImpl implements ReloadConfigCmdMXBean {

    private final MicroprofileConfigProviderResolver microprofileConfigProviderResolver;

    @Inject
    public ReloadConfigCmdImpl(MicroprofileConfigProviderResolver microprofileConfigProviderResolver) {
        this.microprofileConfigProviderResolver = microprofileConfigProviderResolver;
    }


    @Override
    public void refresh() {
        microprofileConfigProviderResolver.refresh();
    }
}
