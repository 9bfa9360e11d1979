// Stand-in for the Kingdee Cosmic platform: dispatches a micro-service call to its application.
package kd.bos.servicehelper;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        throw new UnsupportedOperationException("stand-in: micro-service " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
    }
}
