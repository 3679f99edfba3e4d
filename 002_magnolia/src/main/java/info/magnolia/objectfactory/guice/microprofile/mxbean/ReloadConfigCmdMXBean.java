/*
 * Management interface with one operation, refresh, that JMX clients can invoke.
 */
package info.magnolia.objectfactory.guice.microprofile.mxbean;

public interface ReloadConfigCmdMXBean {

    void refresh();
}
