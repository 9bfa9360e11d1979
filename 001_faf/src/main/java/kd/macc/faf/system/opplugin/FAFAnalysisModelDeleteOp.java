/*
 * Before analysis models are deleted, removes the dynamic forms built for each model. For each
 * valid record it reloads the model's tablenumber and derives a main and a detail entity number
 * from it. Each form whose number exists in metadata is deleted. Only when the detail form exists
 * are the model's period-lock rows also deleted from the fias database. Models that are not found,
 * or that have an empty table number, are skipped.
 */
package kd.macc.faf.system.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CustomizedDynamicFormBuilderUtil;

/**
 * 功能描述：删除分析模型时删除其动态表单
 */
public class FAFAnalysisModelDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only records that passed validation are processed.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for(ExtendedDataEntity dataEntity : validExtDataEntities){
            // The key is parsed from its string form, so it must be numeric.
            Long primaryKey = Long.valueOf(dataEntity.getBillPkId().toString());
            // Only the tablenumber field is loaded.
            DynamicObject syncParam = BusinessDataServiceHelper.loadSingle(primaryKey, "pa_analysismodel", "tablenumber");
            if(syncParam != null){
                String tableNumber = syncParam.getString("tablenumber");
                if(StringUtils.isNotEmpty(tableNumber)){
                    String entity = AnalysisModelUtil.buildEntityNumber(tableNumber);
                    String entity_detail = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
                    // checkNumber guards each delete, so a form that was never created is simply
                    // skipped.
                    if(MetadataDao.checkNumber(entity)){
                        CustomizedDynamicFormBuilderUtil.deleteForm(entity, true);
                    }
                    if(MetadataDao.checkNumber(entity_detail)){
                        CustomizedDynamicFormBuilderUtil.deleteForm(entity_detail, true);
                        // The lock rows are deleted inside the detail-form branch, so they are
                        // left in place when no detail form exists.
                        DB.execute(DBRoute.of("fias"), "delete from t_pa_accperiodlock where fanalysismodelid = ?", new Object[]{primaryKey});//删除期间锁定记录
                    }
                }
            }
        }


    }

}
