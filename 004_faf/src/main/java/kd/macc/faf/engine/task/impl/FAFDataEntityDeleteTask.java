/*
 * Removes both runtime entities behind one table number, deleting the summary form first and then
 * the detail form. Both form ids are derived from the lowercased table number. Once both delete
 * calls return, the task reports SUCCESS. Any exception they throw is not caught here and passes
 * to the caller.
 */
package kd.macc.faf.engine.task.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.model.IWorkTaskTransLog;
import kd.macc.faf.engine.task.IDataAbstractWorkTask;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CustomizedDynamicFormBuilderUtil;

public class FAFDataEntityDeleteTask extends IDataAbstractWorkTask<Object> {
    private static Log log = LogFactory.getLog(FAFDataEntityDeleteTask.class);
    private IWorkTaskTransLog transLog;

    public FAFDataEntityDeleteTask(IWorkTaskTransLog transLog) {
        super(FAFDataEntityDeleteTask.class.getSimpleName());
        this.transLog = transLog;
    }
    @Override
    public void run() {
        doTaskJob();
    }

    @Override
    protected Object doTaskJob() {
        // With no trans log the task returns null and deletes nothing.
        if(transLog == null)
            return null;

        IDataMapEntry<FAFSyncLogStatusEnum, String> iDataMapEntry = null;

        // The trans log must be a FAFWorkTaskMeta for this cast to succeed.
        FAFWorkTaskMeta meta = (FAFWorkTaskMeta) transLog;

        //删除表
        iDataMapEntry = dropTable(meta.getTableNumber());

        return iDataMapEntry;
    }

    /**
     * 删除汇总表和明细表对应的实体
     */
    private IDataMapEntry<FAFSyncLogStatusEnum, String> dropTable(String tableNumber) {
        //删除父表和子表

        CustomizedDynamicFormBuilderUtil.deleteForm(AnalysisModelUtil.buildEntityNumber(tableNumber.toLowerCase()), true);
        // The detail entity number comes from buildDetailEntityNumber, while the summary delete
        // just above uses buildEntityNumber on the same lowercased number.
        CustomizedDynamicFormBuilderUtil.deleteForm(AnalysisModelUtil.buildDetailEntityNumber(tableNumber.toLowerCase()), true);
        // SUCCESS is returned whenever both deleteForm calls return normally. There is no FAILURE
        // path in this method.
        return new IDataMapEntry<FAFSyncLogStatusEnum, String>(FAFSyncLogStatusEnum.SUCCESS, "success");
    }
}
