/*
 * Backs a dialog that creates a data table for an analysis model. Before binding, init fills the
 * name and number fields from the custom parameters tablename and tablenumber. Clicking btnok runs
 * createTable, which checks the name and number and rejects a number whose derived entity number
 * is already taken. returnData then calls FAFTableUtil.createOrDropTable with "dyn" plus the
 * number. On success it writes the table name, number and a new version onto the pa_analysismodel
 * record, hands them to the parent view and closes. The model id always comes from the custom
 * parameter analysisModel_id.
 */
package kd.macc.faf.system;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.enums.ModelVersionEnum;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.FAFTableUtil;

/**
 * 数据表创建tab
 */
public class FAFTableconfigFormPlugin extends AbstractFormPlugin {
    /**
     * Put in front of the user's number both for the duplicate check and for the created table, so
     * input "sales" yields table number "dynsales".
     */
    private static final String PREFIX = "dyn";

    /**
     * 控件初始化
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        init();
    }

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok": //创建数据表
                createTable();
                break;
            default:
                break;
        }
    }

    private void createTable() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String inputTableName = (String) model.getValue("name");
        // A name of 1 to 19 characters passes. A 20-character name, or an empty one, stops here
        // with a tip.
        if (StringUtils.isEmpty(inputTableName) || inputTableName.length() > 19) {
            view.showTipNotification(ResManager.loadKDString("表名长度需要小于19，请重新输入", "FAFTableconfigFormPlugin_0", "macc-faf-formplugin"));
            return;
        }
        String inputTableNumber = (String) model.getValue("number");
        boolean flag = this.numVerify(inputTableNumber);
        if (!flag) {
            return;
        }
        // The cast unboxes to long, so the dialog must be opened with a Long under
        // analysisModel_id.
        long id = (Long) view.getFormShowParameter().getCustomParam("analysisModel_id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "pa_analysismodel");
        String originTableNumber = dynamicObject.getString("tablenumber");
        // 判断是否存在编码相同的数据表
        if (MetadataDao.checkNumber(formatForm(PREFIX + inputTableNumber))) {
            view.showTipNotification(ResManager.loadKDString("已存在编码相同的数据表，请重新输入", "FAFTableconfigFormPlugin_1", "macc-faf-formplugin"));
            return;
        } else if (StringUtils.isEmpty(originTableNumber)) {
            // Starts empty; returnData fills it with tablename, tablenumber and result before
            // passing it to the parent.
            Map<String, String> returnValue = new HashMap();
            returnData(returnValue);
        }
    }

    /**
     * 点击创建数据表按钮后，创建表返回结果
     */
    private void returnData(Map<String, String> returnValue) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String tableNumber = PREFIX + model.getValue("number");
        String tableName = (String) model.getValue("name");
        Long analysisModelId = (Long) view.getFormShowParameter().getCustomParam("analysisModel_id");
        IDataMapEntry<FAFSyncLogStatusEnum, String> result = FAFTableUtil.createOrDropTable(analysisModelId,
                FAFWorkTaskTypeEnum.Create_Table_Task, tableNumber, tableName, Boolean.FALSE, false);
        // A null result counts as a failure, and the error message then shows an empty reason.
        if (result != null && FAFSyncLogStatusEnum.SUCCESS == result.getKey()) {
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
            analysisModel.set("tablename", tableName);
            analysisModel.set("tablenumber", tableNumber);
            // Marks the model with the new-version code after its table is created.
            analysisModel.set("version", ModelVersionEnum.new_version.getCodeStr());
            SaveServiceHelper.update(analysisModel);
            returnValue.put("tablename", tableName);
            returnValue.put("tablenumber", tableNumber);
            returnValue.put("result", "true");
            // Data is returned before close so the parent receives it as the dialog shuts.
            view.returnDataToParent(returnValue);
            view.close();
        } else {
            view.showErrorNotification(String.format("数据表[%1$s]创建失败,原因:%2$s", tableName, result != null ? result.getValue() : ""));
        }
    }

    /**
     * 控件初始化
     */
    private void init() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormShowParameter originFsp = view.getFormShowParameter();
        String tableName = (String) originFsp.getCustomParam("tablename");
        String tableNumber = (String) originFsp.getCustomParam("tablenumber");
        // Over-long generated values only trigger a warning and are still filled in. The user can
        // then edit them, and createTable checks both limits again.
        if (StringUtils.isNotEmpty(tableName) && tableName.length() > 19) {
            view.showTipNotification(ResManager.loadKDString("生成的表名称长度超过19个字符，请手动修改", "FAFTableconfigFormPlugin_3", "macc-faf-formplugin"));
        }
        model.setValue("name", tableName);
        if (StringUtils.isNotEmpty(tableNumber) && tableNumber.length() > 15) {
            view.showTipNotification(ResManager.loadKDString("生成的表编码长度超过15个字符，请手动修改", "FAFTableconfigFormPlugin_4", "macc-faf-formplugin"));
        }
        model.setValue("number", tableNumber);
    }

    /**
     * 表编码小写字母、数字和下划线验证
     */
    private boolean numVerify(String number) {
        // "sales_01" passes. "Sales" fails on the uppercase letter, and a 16-character code fails
        // on length. isEmpty is needed because the pattern itself accepts an empty string.
        if (StringUtils.isEmpty(number) || !number.matches("[0-9a-z_]*") || number.length() > 15) {
            this.getView().showTipNotification(ResManager.loadKDString("编码只能包含小写字母、数字和下划线，且字符数小于等于15。请重新输入", "FAFTableconfigFormPlugin_5", "macc-faf-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 编码转换
     */
    private String formatForm(String f7EntityNumber) {
        // Lowercases before building the entity number, so the existence check matches regardless
        // of case.
        return AnalysisModelUtil.buildEntityNumber(f7EntityNumber.toLowerCase());
    }
}
