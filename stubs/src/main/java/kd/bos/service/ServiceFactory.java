// Stand-in for the Kingdee Cosmic platform: hands out the platform's services (local implementations).
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.log.LogServiceImpl;
import kd.bos.log.api.ILogService;

public final class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(ILogService.class, new LogServiceImpl());
    }

    private ServiceFactory() {
    }

    /**
     * Only ILogService exists here, and any other type throws, where the platform supplies many
     * more services.
     */
    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new UnsupportedOperationException("stand-in: service " + type.getName());
        }
        return type.cast(service);
    }
}
