/*
 * Calls a named method of a business service through DispatchServiceHelper and, when a result
 * class is given, reads the returned JSON string into that class.
 */
package kd.macc.faf.util;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class IDataMServiceUtil {

    private final static Log logger = LogFactory.getLog(IDataMServiceUtil.class);

    protected IDataMServiceUtil() {
    }

    public static <T> T invokeBizService(Class<T> jsonObjectClassType, String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if (jsonObjectClassType == null) {
            // Without a target class, the raw service result is returned under an unchecked cast.
            return (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
        } else {
            // In this branch the service must return a String; a null result is passed back as
            // null.
            String result = (String) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
            if (result != null) return JSON.parseObject(result, jsonObjectClassType);
            return null;
        }
    }

    public static void throwException(boolean thrown) {
        if (thrown) throw new KDBizException("微服务请求参数错误");
    }

}
