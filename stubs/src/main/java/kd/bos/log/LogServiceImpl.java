// Stand-in for the Kingdee Cosmic platform: the local operation log: stores each entry as a row of bos_operationlog.
package kd.bos.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogServiceImpl implements ILogService {

    @Override
    public void addLog(AppLogInfo logInfo) {
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
        entry.set("user_id", logInfo.getUserID());
        entry.set("bizappid", logInfo.getBizAppID());
        entry.set("bizobjid", logInfo.getBizObjID());
        entry.set("opname", logInfo.getOpName());
        entry.set("opdescription", logInfo.getOpDescription());
        entry.set("optime", logInfo.getOpTime());
        SaveServiceHelper.save(new DynamicObject[] {entry});
    }
}
