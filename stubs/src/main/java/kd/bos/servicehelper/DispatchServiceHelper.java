// Stand-in for the Kingdee Cosmic platform: dispatches a micro-service call to its application.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

/**
 * Each application registers its services in its own factory, the class
 * {@code kd.<cloud>.<app>.mservice.ServiceFactory} with a static {@code getService(String)};
 * the named method of the service it returns is invoked with the given arguments.
 */
public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String factoryName = "kd." + cloudId + "." + appId + ".mservice.ServiceFactory";
        Object service;
        try {
            Class<?> factory = Class.forName(factoryName);
            service = factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ClassNotFoundException e) {
            throw new KDException("no application " + cloudId + "/" + appId + " (" + factoryName + ")");
        } catch (ReflectiveOperationException e) {
            throw unwrap(e);
        }
        Object[] params = args == null ? new Object[0] : args;
        Method method = findMethod(service.getClass(), methodName, params);
        if (method == null) {
            throw new KDException("no method " + serviceName + "." + methodName + " taking " + params.length + " argument(s)");
        }
        try {
            return (T) method.invoke(service, params);
        } catch (ReflectiveOperationException e) {
            throw unwrap(e);
        }
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i].isPrimitive() ? boxed(types[i]) : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(Class<?> primitive) {
        if (primitive == long.class) {
            return Long.class;
        }
        if (primitive == int.class) {
            return Integer.class;
        }
        if (primitive == boolean.class) {
            return Boolean.class;
        }
        if (primitive == double.class) {
            return Double.class;
        }
        return primitive;
    }

    private static RuntimeException unwrap(ReflectiveOperationException e) {
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        return cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(cause.toString());
    }
}
