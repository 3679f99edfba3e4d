/*
 * Registers the reload-config command with the injected MBean server as a side effect of Guice
 * constructing this class, under one fixed object name. A name already present is left alone, so
 * the first registered bean stays in place. The four listed JMX exceptions are logged rather than
 * thrown, so those failures do not stop the injector from building this object.
 */
package info.magnolia.objectfactory.guice.microprofile.mxbean;

import javax.inject.Inject;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReloadConfigCmdRegistration {

    private static final Logger LOG = LoggerFactory.getLogger(ReloadConfigCmdRegistration.class);

    public static final String OBJECT_NAME = "info.magnolia.microprofile:type=config,name=ReloadConfigCommand";

    @Inject
    public ReloadConfigCmdRegistration(MBeanServer mBeanServer, ReloadConfigCmdMXBean reloadConfigCmdMXBean) {
        registerMXBean(mBeanServer, reloadConfigCmdMXBean);
    }

    private void registerMXBean(MBeanServer mBeanServer, ReloadConfigCmdMXBean reloadConfigCmdMXBean) {
        try {
            ObjectName objectName = new ObjectName(OBJECT_NAME);
            // A second instance, or a repeated injection, finds the name taken and skips
            // registering. A name taken between this check and the call below raises
            // InstanceAlreadyExistsException, which is caught and logged.
            if (!mBeanServer.isRegistered(objectName)) {
                mBeanServer.registerMBean(reloadConfigCmdMXBean, objectName);
            }
        } catch (MalformedObjectNameException | InstanceAlreadyExistsException | MBeanRegistrationException |
                 NotCompliantMBeanException e) {
            LOG.error("Cannot register config jmx bean.", e);
        }
    }
}
