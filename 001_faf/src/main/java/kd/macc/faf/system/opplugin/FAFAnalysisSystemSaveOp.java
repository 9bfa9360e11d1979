/*
 * Saves one analysis system at a time. When the "bytemplate" option is "true", it builds the
 * system's framework from a template and creates the table of an analysis model tied to it. First
 * a validator is registered. Before the transaction, any record count other than one cancels the
 * save, and a new interaction context is attached to the result. Inside the transaction the
 * template is applied. Afterwards the table is created, and the outcome is written as string
 * parameters into that context.
 */
package kd.macc.faf.system.opplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.helper.FAFSaveServiceHelper;
import kd.macc.faf.system.validate.FAFAnalysisSystemSaveValidator;
import kd.macc.faf.util.FAFTableUtil;

/**
 * 功能描述：分析体系保存
 */
public class FAFAnalysisSystemSaveOp extends AbstractOperationServicePlugIn {

    /**
     * The log is named after FAFSaveServiceHelper, not this class, so its entries appear under
     * that name.
     */
    private static final Log logger = LogFactory.getLog(FAFSaveServiceHelper.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = billEntityType.getName();
        FAFAnalysisSystemSaveValidator validator = new FAFAnalysisSystemSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

    /**
     * 在最新事务保存之前，这里的都是业务数据，一般可以在这个前置事件中实现一些后续保存操作要用到的数据准备
     *
     * @param e 操作参数对象
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty array is cancelled here too, not just a batch.
        if(dataEntities.length != 1){
            e.setCancelMessage("分析体系不支持批量保存。");
            e.setCancel(true);
            return;
        }

        // afterExecuteOperationTransaction writes its results into this context's custom show
        // parameters, so the context is created here first.
        getOperationResult().setInteractionContext(new InteractionContext());
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {

            // The option is read as text with "false" as the default, so only the exact string
            // "true" turns on template mode.
            String bytempalte = getOption().getVariableValue("bytemplate", "false");
            if ("true".equals(bytempalte)) {
                try {
                    // The template key "defaulttempalte" is passed exactly as written.
                    FAFSaveServiceHelper.newFrameworkByTemplate(dataEntity, "defaulttempalte");//保存模板
                } catch (KDBizException ex) {
                    // The operation is marked cancelled and the exception is rethrown, so the
                    // template error still ends the transaction.
                    e.setCancelOperation(true);
                    throw ex;
                }
            }
        }
    }

    /**
     * 在最新事务保存之后，这里的都是已持久化的数据，一般可以在这个后置事件中调用外部接口或者发送消息
     *
     * @param e 操作结果对象
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        for (DynamicObject dataEntity : e.getDataEntities()) {
            String bytempalte = getOption().getVariableValue("bytemplate", "false");
            if ("true".equals(bytempalte)) {
                Object systemId = dataEntity.getPkValue();

                // These defaults stay in place if a KDException is thrown before they are
                // assigned, giving modelId 0 and a failed flag.
                Long modelId = 0L;
                boolean createTableFlag = false;
                try {
                    QFilter qFilter = new QFilter("analysis_system", "=", systemId);
                    // At most one row is fetched, so if several models reference the system, only
                    // the first one returned gets a table.
                    DynamicObjectCollection objs = QueryServiceHelper.query("pa_analysismodel", "id,tablenumber,tablename", qFilter.toArray(), null, 1);
                    if (objs.size() == 0) {
                        // With no model, the method returns at once: no table is created and no
                        // parameters are written to the context.
                        return;
                    }
                    DynamicObject dyn = objs.get(0);
                    modelId = dyn.getLong("id");
                    String tablenumber = dyn.getString("tablenumber");
                    String tablenname = dyn.getString("tablename");
                    // The table number is lowercased before use. The final Boolean.FALSE argument
                    // is passed as written.
                    createTableFlag = FAFTableUtil.createOrDropTable(modelId, FAFWorkTaskTypeEnum.Create_Table_Task, tablenumber.toLowerCase(), tablenname, Boolean.FALSE);
                } catch (KDException ex) {
                    logger.error("模型创建失败！", ex);
                }
                //建表失败时清空模型的表编码和表名
                if (!createTableFlag) {
                    // On failure the model is loaded from the cache, and its table number and name
                    // are overwritten with a single space character and saved.
                    DynamicObject paAnalysismodel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
                    paAnalysismodel.set("tablenumber", ' ');
                    paAnalysismodel.set("tablename", ' ');
                    SaveServiceHelper.update(paAnalysismodel);
                }
                // For example, a creation that threw before the query leaves the parameters as
                // createTabelFlag "false" and modelId "0", plus the system's id.
                Map<String, String> cusP = getOperationResult().getInteractionContext().getCustShowParameter();

                cusP.put("createTabelFlag", String.valueOf(createTableFlag));
                cusP.put("systemId", String.valueOf(dataEntity.getPkValue()));
                cusP.put("modelId", String.valueOf(modelId));
            }
        }
    }

}
