/*
 * Writes one operation log entry for a form action through the platform log service. User,
 * organization, client IP and client type come from the current request, the business object comes
 * from the form's entity id, and the time is taken when the call runs.
 */
package kd.macc.faf.common;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

public class FAFOpLogUtil {

    private static final ILogService LOG_SERVICE = ServiceFactory.getService(ILogService.class);
    /**
     * Resolved once, when the class loads, from the application with code "pa", so every entry is
     * attributed to that application.
     */
    private static final String APP_ID = AppMetadataCache.getAppInfo("pa").getId();

    public static void log(AbstractFormPlugin form, String opName, String opDescription) {
        AppLogInfo logInfo = new AppLogInfo();
        RequestContext context = RequestContext.get();
        logInfo.setUserID(context.getCurrUserId());
        logInfo.setOrgID(context.getOrgId());
        logInfo.setClientIP(context.getLoginIP());
        logInfo.setClientType(context.getClient());
        logInfo.setBizAppID(APP_ID);
        // The form must already have a view, because the entity id is read through it.
        logInfo.setBizObjID(form.getView().getEntityId());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        logInfo.setOpTime(new Date());
        LOG_SERVICE.addLog(logInfo);
    }
}
