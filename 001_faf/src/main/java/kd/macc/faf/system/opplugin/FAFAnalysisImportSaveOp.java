/*
 * Before an imported analysis system is saved, writes each record's creation time as epoch
 * milliseconds into createstamp, using the current time when createtime is empty.
 */
package kd.macc.faf.system.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 功能描述：导入分析体系保存
 */
public class FAFAnalysisImportSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 在最新事务保存之前，这里的都是业务数据，一般可以在这个前置事件中实现一些后续保存操作要用到的数据准备
     *
     * @param e 操作参数对象
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dataEntity : dataEntities){
            Date date = dataEntity.getDate("createtime");
            if(date == null){
                date = new Date();
            }
            // For example, a record with no createtime gets the current millisecond value from new
            // Date().
            dataEntity.set("createstamp", date.getTime());
        }

    }

}
