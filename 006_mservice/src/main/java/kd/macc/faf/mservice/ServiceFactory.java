/*
 * Maps a fixed set of service names to implementation classes and creates a new instance on every
 * getService call through the class's no-argument constructor.
 */
package kd.macc.faf.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * 财务分析微服务工厂：服务名 -> 服务实现
 */
public class ServiceFactory {

    /**
     * Written only in the static initializer and only read afterwards.
     */
    private static final Map<String, Class<?>> SERVICE_MAP = new HashMap<>(4);

    static {
        SERVICE_MAP.put("FAFDimensionService", FAFDimensionServiceImpl.class);
        SERVICE_MAP.put("FAFFetchDataScheduleService", FAFFetchDataScheduleServiceImpl.class);
        SERVICE_MAP.put("FAFIndexCalculateService", FAFIndexCalculateServiceImpl.class);
        SERVICE_MAP.put("PeriodCtrlService", PeriodCtrlServiceImpl.class);
    }

    /**
     * An unregistered name throws KDBizException. Instances are never cached, so each call gets
     * its own object.
     */
    public static Object getService(String serviceName) {
        Class<?> serviceClass = SERVICE_MAP.get(serviceName);
        if (serviceClass == null) {
            throw new KDBizException(String.format("Service %s is not registered.", serviceName));
        }
        try {
            // Any reflective failure, such as a missing constructor, an abstract class or a
            // throwing constructor, becomes a KDBizException that carries only the cause's
            // message.
            return serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format("Service %s can't be created: %s", serviceName, e.getMessage()));
        }
    }
}
