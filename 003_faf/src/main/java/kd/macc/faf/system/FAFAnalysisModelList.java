/*
 * Manages the analysis model list shown inside the analysis system configuration page. The list
 * and any new bill opened from it are limited to the system passed in the custom parameter
 * "anaSystemId". Deleting goes through the "donothing_delete" operation, which checks the model
 * and its generated entity before it invokes the real "delete" operation, either directly or after
 * a confirmation handled in confirmCallBack. A successful delete refreshes the parent
 * configuration page. The "resetentity" toolbar item recreates the data table for every model
 * whose generated entity is not registered in metadata.
 */
package kd.macc.faf.system;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.FAFTableUtil;

public class FAFAnalysisModelList extends AbstractListPlugin {


    /**
     * A null or zero id adds no filter, so models of all systems are listed; for example, 123 adds
     * the filter analysis_system = 123.
     */
    public void setFilter(SetFilterEvent e) {

        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if(anaSystemId != null && anaSystemId != 0){
            QFilter filter = new QFilter("analysis_system", "=",anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if(anaSystemId != null && anaSystemId != 0){
            // The id is passed under the key "analysis_system", not "anaSystemId", so the opened
            // bill form reads it by that name.
            e.getParameter().setCustomParam("analysis_system",anaSystemId);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the click handler below never sees "btnok".
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Button source = (Button)evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) ((ListView) source.getView()).getSelectedRows();
            // Only the first selected row is used; with no selection nothing is rebuilt.
            if (!selectedRows.isEmpty()) {
                Long primaryKeyValue = (Long) selectedRows.get(0).getPrimaryKeyValue();
                FAFTableDataHelper.checkAndRebuildEntity(primaryKeyValue);
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if(source instanceof FormOperate) {
            final String operateKey = ((FormOperate) source).getOperateKey();
            // This key acts as a gate: the platform "delete" is only started from here or from
            // confirmCallBack.
            if ("donothing_delete".equals(operateKey)) {
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                // Zero rows or several rows show a tip and stop here, so nothing is deleted.
                if (listSelectedData == null || listSelectedData.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行操作", "FAFAnalysisModelList_0",
                            "macc-faf-formplugin", new Object[0]));
                    return;
                }
                ListSelectedRow row = listSelectedData.get(0);
                Long primaryKey = Long.valueOf(row.getPrimaryKeyValue().toString());
                // Only the table number and enable fields are loaded; if no model has this key,
                // the method ends without deleting.
                DynamicObject syncParam = BusinessDataServiceHelper.loadSingle(primaryKey, "pa_analysismodel", "tablenumber,enable");
                if (syncParam != null) {
                    String tableNumber = syncParam.getString("tablenumber");
                    // A model with an empty table number skips the entity checks and is deleted
                    // directly.
                    if (StringUtils.isNotEmpty(tableNumber)) {
                        // The entity is rebuilt before its number is derived and looked up in
                        // metadata.
                        FAFTableDataHelper.checkAndRebuildEntity(primaryKey, tableNumber);
                        String entity = AnalysisModelUtil.buildEntityNumber(tableNumber);
                        boolean checkNumberExist = MetadataDao.checkNumber(entity);
                        if(checkNumberExist){
                            // 检查标准实体是否存在数据，如果存在则提示用户
                            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entity, null, null, 1);
                            if(!CollectionUtils.isEmpty(primaryKeys)){
                                this.getView().showConfirm(ResManager.loadKDString("删除分析模型会删除已同步数据且无法恢复，请确认是否删除？","FAFAnalysisModelList_1",
                                        "macc-faf-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                                        ConfirmTypes.Delete, new ConfirmCallBackListener("delete_confirm_analysis", this));
                                // Returning here leaves the deletion to confirmCallBack, which
                                // runs only when the user agrees.
                                return;
                            }
                        }
                    }
                    // Reached when there is no table number, the entity is not registered, or the
                    // entity has no rows.
                    this.getView().invokeOperation("delete");
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            IFormView anaSystemConfigView = getView().getParentView();
            // The refresh applies only when this list is embedded in "pa_anasystemconfig".
            // updateView rebinds that page so its count labels change, and sendFormAction sends
            // the parent's queued actions out with this view's response.
            if(anaSystemConfigView != null && "pa_anasystemconfig".equals(anaSystemConfigView.getEntityId())){
                anaSystemConfigView.updateView();
                this.getView().sendFormAction(anaSystemConfigView);
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {

        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        String result = event.getResultValue();
        // Any result other than "Yes" leaves the model in place.
        if ("delete_confirm_analysis".equals(callBackId) && "Yes".equals(result)) {
            this.getView().invokeOperation("delete");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("resetentity".equals(itemKey)){
            // Models whose table number is a single space are excluded by the query, and empty
            // ones are skipped below.
            QFilter qFilter=new QFilter("tablenumber", "!="," ");
            DynamicObjectCollection analysisModels = QueryServiceHelper.query("pa_analysismodel",
                    "id,tablenumber,tablename", new QFilter[]{qFilter});
            for (DynamicObject analysisModel : analysisModels) {
                String tableNumber = analysisModel.getString("tablenumber");
                String tableName = analysisModel.getString("tablename");
                Long id=analysisModel.getLong("id");
                if(StringUtils.isNotEmpty(tableNumber)){
                    boolean exist=MetadataDao.checkNumber(AnalysisModelUtil.buildEntityNumber(tableNumber));
                    // Only models whose generated entity number is missing from metadata get a
                    // create-table task; existing entities are left alone.
                    if(!exist){
                        FAFTableUtil.createOrDropTable(id,FAFWorkTaskTypeEnum.Create_Table_Task,
                                tableNumber,tableName,Boolean.FALSE);
                    }
                }

            }

        }

    }
}
