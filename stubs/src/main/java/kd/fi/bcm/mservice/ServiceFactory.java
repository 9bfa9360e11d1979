// Stand-in for the Kingdee Cosmic platform: BCM's (fi/bcm) micro-service factory, reached through DispatchServiceHelper.
package kd.fi.bcm.mservice;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(String name) {
        if ("BCMToFSAMsService".equals(name)) {
            return new BCMToFSAMsService();
        }
        throw new IllegalArgumentException("stand-in: BCM has no service " + name);
    }
}
