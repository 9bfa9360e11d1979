// Stand-in for the Kingdee Cosmic platform: EPM's (epm/eb) micro-service factory, reached through DispatchServiceHelper.
package kd.epm.eb.mservice;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(String name) {
        if ("MPOlapService".equals(name)) {
            return new MPOlapService();
        }
        throw new IllegalArgumentException("stand-in: EPM has no service " + name);
    }
}
