/*
 * Backs the edit form of an analysis model. The user picks dimensions and measures of one analysis
 * system into two entry grids and marks at most one row per necessity kind; the header's period
 * type and account table are derived from those rows. Picking goes through two hidden multi-select
 * base data fields: their F7 lists are filtered in beforeF7Select, and closedCallBack validates
 * the source system of the chosen rows before adding them. Once a model table exists (tablenumber
 * is filled), a successful save and the rebuild button regenerate the table's form metadata with
 * any new columns. The toolbar also creates or drops the table, opens data viewing and opens
 * detail import. The page cache keys "reference" and "importPageId" link the handlers: the first
 * limits row deletion to unsaved rows, and the second blocks dropping the table and closing the
 * form.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.RefProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.CreateDateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.datareview.FAFDataReview2Plugin;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.ModelVersionEnum;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.helper.FAFMeasureHelper;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CustomizedDynamicFormBuilderUtil;
import kd.macc.faf.util.CustomizedFormBuilderInfo;
import kd.macc.faf.util.FAFTableUtil;
import kd.macc.faf.util.ValidatorTipsUtil;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Implements BeforeF7SelectListener so that itemClick can register this plugin on the hidden
 * dim_mulbase and measure_mulbase edits. beforeF7Select then filters their selection lists and
 * sets a close callback whose action id is the property name, which closedCallBack dispatches on.
 */
public class FAFAnalysisModelEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Used both as a toolbar item key and as a visibility key. setVisible shows it only when
     * tablenumber is filled but no entity metadata exists for that number. Clicking it runs
     * addTableField.
     */
    private static final String ACTION_REBUILD = "rebuild";
    /**
     * Hidden header field. setPeriodTypeAndAccountTable writes into it the base entity id behind
     * the account dimension, which is "bd_accounttable" or "pa_accounttype".
     */
    private static final String ITEMCLASS_TYPEFIELD = "itemclasstypefield";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        addItemClickListeners("dim_advcontool", "measure_advcontool", "tbmain");
        addClickListeners("field_name", "measure_fieldname");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        setVisible();

        Long id = (Long) model.getValue("id");

        // An id of 0 means the model has never been saved. For a saved model that the reference
        // helper reports as referenced, the base info and necessity columns are locked, and the
        // "reference" cache flag makes beforeDoOperation allow deleting only rows that were never
        // saved.
        if (id != 0 && BaseDataRefrenceHelper.isRefrenced("pa_analysismodel",id)) {
            view.setEnable(Boolean.FALSE,"fs_baseinfo");
            view.setEnable(Boolean.FALSE,-1,"necessity_dim");
            this.getPageCache().put("reference","true");
        }

        // 初始化期间赋值，不触发值更新事件
        model.beginInit();
        setPeriodTypeAndAccountTable();
        model.endInit();

        // Values set between beginInit and endInit raise no change events, so these two refreshes
        // send the derived period type and account table to the client.
        view.updateView("dimension_entry");
        view.updateView("fs_baseinfo");
        // 根据维度类型设置某些行禁用
        setEntryRowDisable();

        model.setDataChanged(false);
    }

    /**
     * 根据表是否存在来改变按钮可见性
     */
    private void setVisible() {
        IFormView view = this.getView();

        // A filled tablenumber means a model table was created. In that case the create button is
        // hidden; otherwise the empty table name and number fields are hidden instead.
        if (StringUtils.isNotEmpty(this.getModel().getValue("tablenumber").toString())) {
            view.setVisible(false, "create_table");
        } else {
            view.setVisible(false, "tablename", "tablenumber");
        }
        // The two multi-select fields only act as F7 launchers for itemClick, and the item class
        // field only carries a derived value, so this method hides all three.
        view.setVisible(false, "dim_mulbase", "measure_mulbase", ITEMCLASS_TYPEFIELD);

        Object tableNumber = this.getModel().getValue("tablenumber");
        if (tableNumber != null && !"".equals(tableNumber.toString())) {

            // The entity number is built from tablenumber and looked up in the metadata store. If
            // the metadata exists, import is offered. If a table is recorded but its metadata is
            // missing, rebuild is offered instead so that addTableField can regenerate it.
            boolean exist = MetadataDao.checkNumber(AnalysisModelUtil.buildEntityNumber(tableNumber.toString()));
            view.setVisible(!exist, ACTION_REBUILD);
            view.setVisible(exist, "importdata");
        } else {
            view.setVisible(false, ACTION_REBUILD);
            view.setVisible(false, "importdata");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();

        Long anaSystemId = (Long) view.getFormShowParameter().getCustomParam("analysis_system");
        if (anaSystemId != null && anaSystemId != 0) {
            this.getModel().setValue("analysis_system", anaSystemId);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String operationKy = evt.getItemKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        Object analysisSystem = model.getValue("analysis_system");

        switch (operationKy) {
            case "add_dim":
                // Both add buttons need an analysis system, because the F7 filters built in
                // beforeF7Select use its id.
                if (analysisSystem == null) {
                    view.showTipNotification(ResManager.loadKDString("请先选择分析体系。", "FAFAnalysisModelEdit_0", "macc-faf-formplugin", new Object[0]));
                    return;
                }
                // The hidden edit is clicked programmatically to open its F7 list. The listener is
                // registered right before the click so that beforeF7Select can apply this model's
                // filters and the close callback.
                BasedataEdit edit = (BasedataEdit) this.getControl("dim_mulbase");
                edit.addBeforeF7SelectListener(this);
                edit.click();
                break;
            case "add_measure":
                if (analysisSystem == null) {
                    view.showTipNotification(ResManager.loadKDString("请先选择分析体系。", "FAFAnalysisModelEdit_0", "macc-faf-formplugin", new Object[0]));
                    return;
                }
                BasedataEdit edit1 = (BasedataEdit) this.getControl("measure_mulbase");
                edit1.addBeforeF7SelectListener(this);
                edit1.click();
                break;
            // Builds a list of column labels for every selected dimension and measure field and
            // passes it to the preview form as "had_selectField".
            case "preview_model":
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("pa_preview_model");

                int dimEntryCount = model.getEntryRowCount("dimension_entry");
                int measureEntryCount = model.getEntryRowCount("measure_entry");
                List<String> hadSelectFields = new ArrayList<>(dimEntryCount + measureEntryCount);

                for (int i = 0; i < dimEntryCount; i++) {
                    String fieldNames = model.getValue("field_name", i).toString();
                    String dimName = ((DynamicObject)model.getValue("dimension", i)).getString("name");
                    // A dimension row with no chosen fields yields two default labels, one for the
                    // code and one for the name. Otherwise the dimension name is prefixed to each
                    // comma-separated field name; for example, dimension "Org" with field_name
                    // "Name,Code" yields "OrgName" and "OrgCode".
                    if (StringUtils.isEmpty(fieldNames)) {
                        hadSelectFields.add(String.format(ResManager.loadKDString("%s编码", "FAFAnalysisModelEdit_1", "macc-faf-formplugin", new Object[0]), dimName));
                        hadSelectFields.add(String.format(ResManager.loadKDString("%s名称", "FAFAnalysisModelEdit_2", "macc-faf-formplugin", new Object[0]), dimName));
                    } else {
                        String[] fieldNameArray = fieldNames.split(",");
                        for (String fieldName : fieldNameArray) {
                            hadSelectFields.add(dimName + fieldName);
                        }
                    }
                }
                // Measure rows are not checked for emptiness. Each name in measure_fieldname is
                // prefixed with the measure name; rows added in closedCallBack carry the single
                // localized "name" label.
                for (int i = 0; i < measureEntryCount; i++) {
                    String fieldNames = model.getValue("measure_fieldname", i).toString();
                    String measureName = ((DynamicObject)model.getValue("measure", i)).getString("name");
                    String[] fieldNameArray = fieldNames.split(",");
                    for (String fieldName : fieldNameArray) {
                        hadSelectFields.add(measureName + fieldName);
                    }
                }
                parameter.setCustomParam("had_selectField", hadSelectFields);
                parameter.setShowTitle(false);
                view.showForm(parameter);
                break;
            case "create_table":
                showCreateTable();
                break;
            case "drop_table":
                // A non-empty importPageId in the page cache means a detail import page is
                // recorded as open. Dropping the table is refused while it is set.
                String importPageId = this.getPageCache().get("importPageId");
                if (StringUtils.isNotEmpty(importPageId)) {
                    view.showTipNotification(ResManager.loadKDString("删除数据表前，请先关闭已打开的明细引入页面。", "FAFAnalysisModelEdit_3", "macc-faf-formplugin", new Object[0]));
                    return;
                }
                // With false, deleteTable asks for confirmation when the detail table holds data.
                // A "Yes" comes back through confirmCallBack, which calls it again with true.
                deleteTable(false);
                break;
            case "viewdata":
                showViewData();
                break;
            // The rebuild button is hidden right after regeneration. setVisible decides its
            // visibility again the next time the form is bound.
            case ACTION_REBUILD:
                addTableField();
                view.setVisible(Boolean.FALSE, ACTION_REBUILD);
                break;
            case "importdata":
                // A non-empty message from the version check stops the import and is shown as a
                // tip.
                String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion((Long) model.getValue("id"));
                if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                    view.showTipNotification(modelNewVersionMsg);
                    return;
                }
                String tableNumber = (String) model.getValue("tablenumber");
                if (tableNumber != null && !tableNumber.isEmpty()) {
                    // Before the detail list opens, its metadata gets the importbatch, createtime
                    // and createstamp fields if they are missing. The list filter below relies on
                    // importbatch.
                    String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
                    String tableName = (String) model.getValue("tablename");
                    // 明细引入--补齐列信息并更新元数据
                    supplementColumnAndSetMetaData(entityNumber, tableName, (Long)model.getValue("id"));

                    ListShowParameter lsp = new ListShowParameter();
                    lsp.setBillFormId(entityNumber);
                    lsp.setFormId("bos_list");
                    lsp.getCustomParams().put("analysis_system", model.getValue("analysis_system_id"));
                    lsp.getCustomParams().put("analysis_model", model.getValue("id"));
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
                    // The list shows only rows whose importbatch differs from a single space. The
                    // analysis system id and model id travel as custom parameters for the list
                    // page.
                    qFilters.add(new QFilter("importbatch", "!=", " "));

                    // When an import page id is cached, the list is opened with that page id
                    // instead of a new one.
                    String childImportPageId = this.getPageCache().get("importPageId");
                    if (StringUtils.isNotEmpty(childImportPageId)) {
                        lsp.setPageId(childImportPageId);
                    }
                    view.showForm(lsp);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        IDataModel model = this.getModel();
        String key = ((FormOperate) args.getSource()).getOperateKey();
        // The restriction applies only when tablenumber is filled or the "reference" flag was set
        // in afterBindData. Otherwise the delete runs without this check.
        if (("deleteentry_dim".equals(key) || "deleteentry_measure".equals(key))
                && (StringUtils.isNotEmpty(this.getModel().getValue("tablenumber").toString())
                || "true".equals(this.getPageCache().get("reference")))) {
            String controlKey;
            String rowIdKey;
            String messageEntry;
            if ("deleteentry_dim".equals(key)) {
                controlKey = "dimension_entry";
                rowIdKey = controlKey +".id";
                messageEntry = ResManager.loadKDString("维度", "FAFAnalysisModelEdit_4", "macc-faf-formplugin", new Object[0]);
            }
            else{
                controlKey = "measure_entry";
                rowIdKey = controlKey +".id";
                messageEntry = ResManager.loadKDString("度量", "FAFAnalysisModelEdit_5", "macc-faf-formplugin", new Object[0]);
            }
            EntryGrid entryGrid = (EntryGrid) getControl(controlKey);
            int[] selectRows = entryGrid.getSelectRows();
            List<Integer> canCancelRow = new ArrayList<>(selectRows.length);
            StringBuilder messageStringBuilder = new StringBuilder();
            // A row whose entry id is still 0 has never been saved and may be deleted. Each saved
            // row is recorded by its 1-based number followed by a separator.
            for (int selectRow : selectRows) {
                if (model.getValue(rowIdKey, selectRow).equals(0L))
                    canCancelRow.add(selectRow);
                else
                    messageStringBuilder.append(selectRow+1).append("、");
            }
            // If every selected row is saved, the operation is cancelled. Otherwise the grid
            // selection is narrowed to the deletable rows, so the delete only removes them.
            // Example: rows 0, 2 and 3 are selected and row 2 is saved; rows 0 and 3 stay selected
            // with focus on row 0, and the message names row 3.
            if(canCancelRow.isEmpty()){
                args.setCancel(true);
            }else{
                int[] integers = Arrays.stream(canCancelRow.toArray(new Integer[0])).mapToInt(Integer::valueOf).toArray();
                entryGrid.selectRows(integers,integers[0]);
            }
            if(messageStringBuilder.length() > 0){
                // The substring drops the trailing separator. Without a table, the block comes
                // from the model being referenced; with a table, it comes from the columns that
                // already exist, hence the two messages.
                if (StringUtils.isEmpty(this.getModel().getValue("tablenumber").toString())) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("由于分析模型存在引用，已保存的第%1$s行%2$s不可删除。",
                            "FAFAnalysisModelEdit_6", "macc-faf-formplugin", new Object[0]), messageStringBuilder.substring(0, messageStringBuilder.length()-1), messageEntry));
                } else {
                    this.getView().showMessage(String.format(ResManager.loadKDString("第%1$s行%2$s已创建对应的模型表字段，不可删除。",
                            "FAFAnalysisModelEdit_7", "macc-faf-formplugin", new Object[0]), messageStringBuilder.substring(0, messageStringBuilder.length()-1), messageEntry));
                }
            }
        } else if ("save".equals(key)) {
            // Only the first offending row is reported. Save is cancelled there, so later rows are
            // not checked in this pass.
            int entryRowCount = model.getEntryRowCount("dimension_entry");
            for (int i = 0; i < entryRowCount; i++) {
                // 基础资料、辅助资料、期间类型的维度必须选择字段
                String fieldNumber = (String) model.getValue("field_number_tag", i);
                if (StringUtils.isEmpty(fieldNumber)) {
                    DynamicObject dimension = (DynamicObject) model.getValue("dimension", i);
                    if (dimension != null) {
                        String dimensionType = dimension.getString("dimensiontype");
                        if (DimensionTypeEnum.DATABASE.getCodeString().equals(dimensionType)
                                || DimensionTypeEnum.ASSISTANTDATA.getCodeString().equals(dimensionType)
                                || DimensionTypeEnum.PERIOD.getCodeString().equals(dimensionType)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行请选择字段。", "FAFAnalysisModelEdit_24", "macc-faf-formplugin", new Object[0]),(i+1)));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        OperationResult operationResult = args.getOperationResult();
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            FAFAnalysisSystemConfigEdit.refreshParentPageAfterSave(this.getView());
            // 保存时同步更新模型表字段
            addTableField();
        } else if ("deleteentry_dim".equals(operateKey)) {
            // 操作后更新周期类别和科目表信息
            this.setPeriodTypeAndAccountTable();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String changeName = e.getProperty().getName();
        switch (changeName) {
            case "necessity_dim":
                ChangeData changeSet = e.getChangeSet()[0];
                // When a marker is cleared, only the header value tied to the old marker is
                // emptied. For example, clearing an account marker empties accounttable and leaves
                // periodtype alone.
                if (changeSet.getNewValue() == null || "".equals(changeSet.getNewValue())) {
                    if (DimensionNecessityEnum.ACCOUNT.getCode().equals(changeSet.getOldValue())) {
                        model.setValue("accounttable", null);
                    } else if (DimensionNecessityEnum.PERIOD.getCode().equals(changeSet.getOldValue())) {
                        model.setValue("periodtype", null);
                    }
                    return;
                }
                // 同一必要维度只允许一行，其他行的相同取值清空
                model.beginInit();
                int rowIndex = changeSet.getRowIndex();
                String newValue = changeSet.getNewValue().toString();
                int entryRowCount = model.getEntryRowCount("dimension_entry");
                for (int i = 0;i < entryRowCount;i++) {
                    if (rowIndex != i) {
                        Object value = model.getValue("necessity_dim", i);
                        if (newValue.equals(value)) {
                            model.setValue("necessity_dim", null, i);
                        }
                    }
                }
                setPeriodTypeAndAccountTable();
                model.endInit();
                // The cleared rows and the derived header values were set in init mode, so both
                // areas are refreshed, and the row locks are applied again afterwards.
                this.getView().updateView("dimension_entry");
                this.getView().updateView("fs_baseinfo");
                setEntryRowDisable();
                break;
            case "field_name":
                // When the field names are emptied, the stored field numbers are cleared too, so
                // the save check in beforeDoOperation treats the row as having no chosen fields.
                if (e.getChangeSet() != null && StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString()))
                    model.setValue("field_number_tag", null);
                break;
            case "analysis_system":
                // The rows were picked under the filters of the previous system, so both grids and
                // both F7 launchers are emptied.
                model.deleteEntryData("dimension_entry");
                model.deleteEntryData("measure_entry");
                model.setValue("dim_mulbase",null);
                model.setValue("measure_mulbase",null);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        IDataModel model = this.getModel();
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "field_name":
                int dimensionEntryIndex = model.getEntryCurrentRowIndex("dimension_entry");
                DynamicObjectCollection dynamicObjects = ((DynamicObject) model.getValue("dimension", dimensionEntryIndex)).getDynamicObjectCollection("dimensionentryentity");
                Map<String,String> availableField = null;
                // 判断是否有可选字段
                if (!dynamicObjects.isEmpty()) {
                    availableField = new HashMap<>(dynamicObjects.size());
                    for (DynamicObject dynObject : dynamicObjects) {
                        availableField.put(dynObject.getString("fieldnumber"),dynObject.getString("fieldname"));
                    }
                }
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("pa_fieldselectpopup");
                parameter.setCaption(ResManager.loadKDString("请选择字段", "FAFAnalysisModelEdit_8", "macc-faf-formplugin", new Object[0]));
                // The row's current comma-separated field numbers are passed so that the picker
                // can show what is already chosen.
                parameter.setCustomParam("had_selectField", model.getValue("field_number_tag",dimensionEntryIndex));
                parameter.setCustomParam("param_available_field",availableField);
                parameter.setCloseCallBack(new CloseCallBack(this, "dim_fieldselect_popup_callback"));
                getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        IDataModel model = this.getModel();
        AbstractFormDataModel formModel = (AbstractFormDataModel) model;
        IFormView view = this.getView();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "dim_mulbase": {
                // The F7 returns selected list rows, and only their primary keys are used. The
                // dimensions are loaded with their default flag, type and source system.
                Collection returnCollection = (Collection) returnData;
                List<Object> primaryKeys = new ArrayList<>(returnCollection.size());
                for (Object dimId : returnCollection) {
                    Object primaryKeyValue = ((ListSelectedRow) dimId).getPrimaryKeyValue();
                    primaryKeys.add(primaryKeyValue);
                }

                Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("pa_dimension", "id,isdefault,dimensiontype,systemsource", new QFilter("id", "in", primaryKeys).toArray(), "isdefault, id DESC ");
                // "0" selects the dimension rules in validateSystemSource. On failure nothing is
                // added and the message is shown.
                Tuple<Boolean, String> validResult = validateSystemSource(dynamicObjectMap.values(), "0");
                if (!validResult.item1) {
                    this.getView().showTipNotification(validResult.item2);
                    return;
                }
                // Init mode keeps the row and necessity values set while adding from running
                // propertyChanged, whose uniqueness handling would clear markers. The header is
                // then derived once, and both areas are refreshed.
                model.beginInit();
                addDimensionEntryBySelect(dynamicObjectMap);
                setPeriodTypeAndAccountTable();
                model.endInit();
                view.updateView("dimension_entry");
                view.updateView("fs_baseinfo");
                break;
            }
            case "measure_mulbase": {
                Collection returnCollection = (Collection) returnData;
                List<Object> primaryKeys = new ArrayList<>(returnCollection.size());
                for (Object dimId : returnCollection) {
                    Object primaryKeyValue = ((ListSelectedRow) dimId).getPrimaryKeyValue();
                    primaryKeys.add(primaryKeyValue);
                }
                Map<Object, DynamicObject> measureMap = BusinessDataServiceHelper.loadFromCache("pa_measure", "id,systemsource", new QFilter("id", "in", primaryKeys).toArray(), null);
                Tuple<Boolean, String> validResult = validateSystemSource(measureMap.values(), "1");
                if (!validResult.item1) {
                    this.getView().showTipNotification(validResult.item2);
                    return;
                }
                // Measures are added in a single batch, one row per selected key in selection
                // order. Each row starts with the localized name label as field name and "name" as
                // field number.
                formModel.beginInit();

                TableValueSetter tvs = new TableValueSetter();
                tvs.addField("measure");
                tvs.addField("measure_fieldname");
                tvs.addField("measure_fieldnumber");
                for (Object primaryKey : primaryKeys) {
                    tvs.addRow(new Object[]{primaryKey,ResManager.loadKDString("名称", "FAFAnalysisModelEdit_9", "macc-faf-formplugin", new Object[0]),"name"});
                }
                formModel.batchCreateNewEntryRow("measure_entry",tvs);
                formModel.endInit();
                view.updateView("measure_entry");
                break;
            }
            case "dim_fieldselect_popup_callback":
                // The picker returns a map of field number to field name. Names and numbers are
                // joined from the same map, so the n-th name lines up with the n-th number; for
                // example {name=Name, number=Code} gives "Name,Code" and "name,number".
                if (closedCallBackEvent.getReturnData() != null) {
                    Map<String, String> selectFields = (Map<String, String>)closedCallBackEvent.getReturnData();
                    int dimensionEntryIndex = model.getEntryCurrentRowIndex("dimension_entry");
                    DynamicObjectCollection dimEntry = model.getEntryEntity("dimension_entry");
                    // Writing to the entry entity directly raises no change event, so the grid is
                    // refreshed by hand.
                    DynamicObject entry = dimEntry.get(dimensionEntryIndex);
                    entry.set("field_name", StringUtils.join(selectFields.values().toArray(new String[0]),','));
                    entry.set("field_number_tag", StringUtils.join(selectFields.keySet().toArray(new String[0]),','));
                    view.updateView("dimension_entry");
                }
                break;
            case "callback_create_table":
                setTableFromReturnData(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * Returns (ok, message) for a batch of picked dimensions ("0") or measures ("1"). Items of the
     * NEW source are ignored. If nothing else remains, the batch passes; more than one other
     * source fails. With one BCM or EPM source, the mappings of the non-NEW items are checked; any
     * other single source passes.
     */
    private Tuple<Boolean, String> validateSystemSource(Collection<DynamicObject> dynamicObjects, String type) {
        Set<ImportSystemSourceTypeEnum> importSystemSourceTypeEnumSet = new HashSet<>(2);
        for (DynamicObject dynamicObject : dynamicObjects) {
            ImportSystemSourceTypeEnum dynamicObjectSystemSource = ImportSystemSourceTypeEnum.getEnumByCode(dynamicObject.getString("systemsource"));
            if (dynamicObjectSystemSource != ImportSystemSourceTypeEnum.NEW) {
                importSystemSourceTypeEnumSet.add(dynamicObjectSystemSource);
            }
        }
        if (importSystemSourceTypeEnumSet.size() > 1) {
            // 查看是否含有一个以上的其他系统的维度/度量
            return new Tuple<>(false,ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。", "FAFAnalysisModelEdit_21", "macc-faf-formplugin", new Object[0]));
        } else if (importSystemSourceTypeEnumSet.size() == 0) {
            return new Tuple<>(true,"");
        }
        // 与该类型对应的系统来源类型的对象集合
        ImportSystemSourceTypeEnum importSystemSourceTypeEnum = importSystemSourceTypeEnumSet.stream().findFirst().orElseGet(() -> null);
        // Only the ids of non-NEW items are checked against the mapping tables.
        List<Object> importPkIds = dynamicObjects.stream().filter(dynamicObject -> ImportSystemSourceTypeEnum.NEW != ImportSystemSourceTypeEnum.getEnumByCode(dynamicObject.getString("systemsource"))).map(dynamicObject -> dynamicObject.get("id")).collect(Collectors.toList());
        // 各个分支表述类似：要求为：同一XX体系下，所选XX XXX必须相同
        switch (importSystemSourceTypeEnum) {
            case BCM:
            case EPM:
                switch (type) {
                    // 维度 需要判断维度是否来自同一个模型
                    case "0":
                        // If none of the picked dimensions has a mapping, the check fails with an
                        // empty message. If the mappings span more than one import model
                        // ("immodel"), it fails with the multi-source message.
                        DynamicObjectCollection dimensionMappings = FAFDimensionHelper.queryDimensionMappingByDimensionIds(importPkIds, importSystemSourceTypeEnum);
                        if (CollectionUtils.isEmpty(dimensionMappings)) {
                            return new Tuple<>(false,"");
                        } else {
                            Set<Long> dimensionModelIdSet = dimensionMappings.stream().map(mapping -> mapping.getLong("immodel")).collect(Collectors.toSet());
                            if (dimensionModelIdSet.size() == 1) {
                                return new Tuple<>(true, "");
                            } else {
                                return new Tuple<>(false, ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。", "FAFAnalysisModelEdit_21", "macc-faf-formplugin", new Object[0]));
                            }
                        }
                        // 度量 需要判断度量是否来自同一个模型并且对应的维度必须相同
                    case "1":
                        // Measures must first come from a single import model, using the same
                        // empty and multi-model outcomes as dimensions.
                        DynamicObjectCollection measureMappings = FAFMeasureHelper.queryMeasureMappingByMeasureIds(importPkIds, importSystemSourceTypeEnum);
                        if (CollectionUtils.isEmpty(measureMappings)) {
                            return new Tuple<>(false, "");
                        }

                        Set<Long> measureModelIdSet = measureMappings.stream().map(mapping -> mapping.getLong("immodel")).collect(Collectors.toSet());
                        if (measureModelIdSet.size() != 1) {
                            return new Tuple<>(false, ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。", "FAFAnalysisModelEdit_21", "macc-faf-formplugin", new Object[0]));
                        }

                        boolean isConsistent = Boolean.TRUE;
                        // The mappings are grouped by measure, and each measure's list of source
                        // dimension numbers is compared with the first non-empty list. Example:
                        // the first list is [A,B]; [B,A] has the same size and keeps both on
                        // retainAll, so it passes; [A,C] keeps only A, 1 ≠ 2, so it fails.
                        Map<Long, List<DynamicObject>> importMeasureMappingsGroupByMeasureId = measureMappings.stream().collect(Collectors.groupingBy(mapping -> mapping.getLong("measure")));
                        List<String> dimNumberOfMeasure = new ArrayList<>();
                        for (Map.Entry<Long, List<DynamicObject>> measureIdMappingsEntry : importMeasureMappingsGroupByMeasureId.entrySet()) {
                            List<DynamicObject> mappingsOfCurrentMeasureId = measureIdMappingsEntry.getValue();
                            List<String> mappingDimNumbersGroupByMeasureId = mappingsOfCurrentMeasureId.stream().map(dy -> dy.getString("entryimdimnumber")).collect(Collectors.toList());
                            if (CollectionUtils.isEmpty(dimNumberOfMeasure)) {
                                dimNumberOfMeasure = mappingDimNumbersGroupByMeasureId;
                                continue;
                            }
                            if (mappingDimNumbersGroupByMeasureId.size() != dimNumberOfMeasure.size()) {
                                isConsistent = false;
                                break;
                            }
                            List<String> dimNumberOfMeasureCopy = new ArrayList<>(dimNumberOfMeasure);
                            dimNumberOfMeasureCopy.retainAll(mappingDimNumbersGroupByMeasureId);
                            if (dimNumberOfMeasureCopy.size() != mappingDimNumbersGroupByMeasureId.size()) {
                                isConsistent = false;
                                break;
                            }
                        }
                        if (isConsistent) {
                            return new Tuple<>(true, "");
                        }
                        String message;
                        // The failure text names the kind of source system of the picked measures.
                        switch (importSystemSourceTypeEnum) {
                            case BCM:
                                message = ResManager.loadKDString("同一合并体系下，所选度量的来源维度必须相同，请重新选择。",
                                        "FAFAnalysisModelEdit_22", "macc-faf-formplugin", new Object[0]);
                                break;
                            case EPM:
                                message = ResManager.loadKDString("同一预算体系下，所选度量的来源维度必须相同，请重新选择。",
                                        "FAFAnalysisModelEdit_23", "macc-faf-formplugin", new Object[0]);
                                break;
                            default:
                                throw new KDBizException("不支持的系统来源类型");
                        }
                        return new Tuple<>(false, message);
                    default:
                        return new Tuple<>(false, "");
                }
            default:
                return new Tuple<>(true,"");
        }
    }

    /**
     * Adds one dimension row per loaded dimension. Default dimensions get a necessity code from
     * their number: "org" gives "0", "period" gives "1", and any other number gives "2". A code is
     * set only if no existing row already carries it.
     */
    private void addDimensionEntryBySelect(Map<Object, DynamicObject> dynamicObjectMap) {
        Map<Object, String> defaultDimensionPrimaryKeyMap = new HashMap<>(3);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            if (entry.getValue().getBoolean("isdefault")) {
                String number = entry.getValue().getString("number");
                if ("org".equals(number)) {
                    defaultDimensionPrimaryKeyMap.put(entry.getKey(), "0");
                } else if ("period".equals(number)) {
                    defaultDimensionPrimaryKeyMap.put(entry.getKey(), "1");
                } else {
                    defaultDimensionPrimaryKeyMap.put(entry.getKey(), "2");
                }
            }
        }

        Set<String> existNecessity = new HashSet<>(3);
        int rowCount = this.getModel().getEntryRowCount("dimension_entry");
        for(int i = 0; i < rowCount; i++) {
            Object value = this.getModel().getValue("necessity_dim", i);
            if (value != null) {
                existNecessity.add(value.toString());
            }
        }
        this.getModel().beginInit();
        for (Object primaryKey : dynamicObjectMap.keySet()) {
            String necessity;
            int entryRow;
            // Default dimensions are inserted at row 0, so they end up above the rest, and the
            // last one inserted comes first. Other dimensions are appended.
            if ((necessity = defaultDimensionPrimaryKeyMap.get(primaryKey)) != null) {
                entryRow = this.getModel().insertEntryRow("dimension_entry", 0);
            } else {
                entryRow = this.getModel().createNewEntryRow("dimension_entry");
            }
            this.getModel().setValue("dimension",primaryKey,entryRow);
            if(necessity != null && !existNecessity.contains(necessity)) {
                this.getModel().setValue("necessity_dim", necessity, entryRow);
            }
        }

        rowCount = this.getModel().getEntryRowCount("dimension_entry");
        String fieldName = ResManager.loadKDString("名称", "FAFAnalysisModelEdit_9", "macc-faf-formplugin", new Object[0]);
        // This loop runs over all rows, including earlier ones. It applies the same locks as
        // setEntryRowDisable and fills in the default field for rows that have none.
        for (int i = 0; i < rowCount; i++) {
            DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(((DynamicObject)this.getModel().getValue("dimension",i)).get("dimensiontype").toString());
            if (DimensionTypeEnum.OTHER == dimensionType || DimensionTypeEnum.DENUMS == dimensionType) {
                this.getView().setEnable(Boolean.FALSE, i, "field_name","necessity_dim");
            } else if (DimensionTypeEnum.ASSISTANTDATA == dimensionType) {
                this.getView().setEnable(Boolean.FALSE, i, "necessity_dim");
            } else if (DimensionTypeEnum.DATE == dimensionType) {
                this.getView().setEnable(Boolean.FALSE, i, "field_name");
            }
            // A row with no field names gets the "name" field only when the dimension offers a
            // field with number "name" whose name equals the localized name label.
            if (this.getModel().getValue("field_name", i) == null || StringUtils.isEmpty(this.getModel().getValue("field_name", i).toString())) {
                DynamicObjectCollection dimensions = ((DynamicObject) this.getModel().getValue("dimension", i)).getDynamicObjectCollection("dimensionentryentity");
                for (DynamicObject dim : dimensions) {
                    if ("name".equals(dim.getString("fieldnumber")) && fieldName.equals(dim.getString("fieldname"))) {
                        this.getModel().setValue("field_name", fieldName, i);
                        this.getModel().setValue("field_number_tag", "name", i);
                    }
                }
            }
        }
        this.getModel().endInit();
    }

    /**
     * Disables cells by dimension type: OTHER and DENUMS rows can choose neither fields nor a
     * necessity, ASSISTANTDATA rows cannot be a necessity, and DATE rows cannot choose fields. It
     * only disables and never enables a cell again.
     */
    private void setEntryRowDisable() {
        IDataModel model = this.getModel();

        int rowCount = model.getEntryRowCount("dimension_entry");
        for (int i = 0;i < rowCount;i++) {
            DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(((DynamicObject)model.getValue("dimension",i)).get("dimensiontype").toString());
            if (DimensionTypeEnum.OTHER == dimensionType || DimensionTypeEnum.DENUMS == dimensionType) {
                this.getView().setEnable(Boolean.FALSE, i,
                        "field_name",
                        "necessity_dim");
            } else if (DimensionTypeEnum.ASSISTANTDATA == dimensionType) {
                this.getView().setEnable(Boolean.FALSE, i, "necessity_dim");
            } else if (DimensionTypeEnum.DATE == dimensionType) {
                this.getView().setEnable(Boolean.FALSE, i, "field_name");
            }
        }
    }

    /**
     * Derives periodtype and accounttable from the rows marked period or account, querying
     * pa_dimension once for each marked row. If several rows carry the same marker, the last one
     * wins. Callers wrap this in init mode when the setValue calls must not raise change events.
     */
    private void setPeriodTypeAndAccountTable() {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("dimension_entry");
        // 是否存在周期和科目维度
        boolean existPeriod = false,existAccount = false;
        String selectFields = "group.id, typefield, dimensionsource, dimensiontype, assistantsource";
        for (int i = 0; i < rowCount; i++) {
            Object necessity = model.getValue("necessity_dim",i);
            if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                existPeriod = true;
                Object pkValue = ((DynamicObject)model.getValue("dimension",i)).getPkValue();
                DynamicObject periodDim = QueryServiceHelper.queryOne("pa_dimension",
                        selectFields, new QFilter[]{new QFilter("id", "=", pkValue)});
                // The header value is the dimension's group id. periodtype takes it only when the
                // dimension's source resolves to the base entity bd_period_type; otherwise it is
                // emptied.
                long group = periodDim.getLong("group.id");

                Optional<String> optional = EntityMetaHelper.getBaseEntityId(periodDim.getString("dimensionsource"),periodDim.getString("typefield"));
                if (optional.isPresent() && "bd_period_type".equals(optional.get())) {
                    model.setValue("periodtype", group);
                } else {
                    // 来源不是周期类型时清空周期类别
                    model.setValue("periodtype", null);
                }
            } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
                existAccount = true;
                Object pkValue = ((DynamicObject)model.getValue("dimension",i)).getPkValue();
                DynamicObject accountDim = QueryServiceHelper.queryOne("pa_dimension",
                        selectFields, new QFilter[]{new QFilter("id", "=", pkValue)});
                long group = accountDim.getLong("group.id");

                Optional<String> optional = EntityMetaHelper.getBaseEntityId(accountDim.getString("dimensionsource"),accountDim.getString("typefield"));
                // An account dimension counts only if its source resolves to bd_accounttable or
                // pa_accounttype. That entity id goes to the item class field and the group id to
                // accounttable; any other source empties accounttable.
                if (optional.isPresent() && ("bd_accounttable".equals(optional.get()) || "pa_accounttype".equals(optional.get()) )) {
                    model.setValue(ITEMCLASS_TYPEFIELD, optional.get());
                    model.setValue("accounttable", group);
                } else {
                    model.setValue("accounttable", null);
                }
            }
        }

        // 若不存在周期或科目维度，则给字段清空
        if (!existPeriod) {
            model.setValue("periodtype", null);
        }
        if (!existAccount) {
            model.setValue("accounttable", null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        String result = event.getResultValue();
        if ("delete_table".equals(callBackId) && "Yes".equals(result)) {
            deleteTable(true);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        if (key.equals("dim_mulbase")) {
            openCurrentDimensionSelectList(e, model);
        }
        if (key.equals("measure_mulbase")) {
            openCurrentMeasureSelectList(e, model);
        }
    }

    /**
     * The measure list is limited to the model's analysis system and excludes measures already in
     * the grid. It also applies the source rule from getSystemImportMeasureFilter, which is null
     * when no rule applies.
     */
    private void openCurrentMeasureSelectList(BeforeF7SelectEvent e, IDataModel model) {
        if (e.getFormShowParameter() instanceof ListShowParameter ) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // 获取设定数据
            List<QFilter> qFilterList = new ArrayList<>(3);
            qFilterList.add(new QFilter("system","=",getModel().getValue("analysis_system_id")));
            qFilterList.add(getSelectedMeasureFilter());
            qFilterList.add(getSystemImportMeasureFilter());
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            showParameter.setCaption(ResManager.loadKDString("请选择度量", "FAFAnalysisModelEdit_11", "macc-faf-formplugin", new Object[0]));
            // 注册回传接口
            CloseCallBack closeCallBack = new CloseCallBack(this, e.getProperty().getName());
            e.getFormShowParameter().setCloseCallBack(closeCallBack);
        }
    }

    /**
     * Takes the first picked measure from a non-NEW source as the reference. Returns null if there
     * is none or if that source has no mappings under the analysis system. Otherwise the filter
     * allows NEW measures plus same-source measures that match the reference.
     */
    private QFilter getSystemImportMeasureFilter() {
        ImportSystemSourceTypeEnum existImportMeasureSystemSourceType = null;
        Long existImportMeasureId = null;
        DynamicObjectCollection measureEntry = getModel().getEntryEntity("measure_entry");
        for (DynamicObject dynamicObject : measureEntry) {
            DynamicObject measure = dynamicObject.getDynamicObject("measure");
            ImportSystemSourceTypeEnum measureSystemSourceTypeEnum = ImportSystemSourceTypeEnum.getEnumByCode(measure.getString("systemsource"));
            if (measureSystemSourceTypeEnum != ImportSystemSourceTypeEnum.NEW && existImportMeasureSystemSourceType == null) {
                existImportMeasureSystemSourceType = measureSystemSourceTypeEnum;
                existImportMeasureId = (Long) measure.getPkValue();
            }
        }
        if (existImportMeasureSystemSourceType != null) {
            long anaSystemId = (Long) getModel().getValue("analysis_system_id");
            DynamicObjectCollection importMeasureMappings = FAFMeasureHelper.queryMeasureMappingByAnaSystem(anaSystemId, existImportMeasureSystemSourceType);
            if (!CollectionUtils.isEmpty(importMeasureMappings)) {
                List<Long> validatedImportMeasureIds = new ArrayList<>();
                // 已有其他来源度量时，可选的其他来源度量必须有相同的维度映射
                Map<Long, List<DynamicObject>> importMeasureMappingsGroupByMeasureId = importMeasureMappings.stream().collect(Collectors.groupingBy(mapping -> mapping.getLong("measure")));
                List<DynamicObject> existImportMeasureMappings = importMeasureMappingsGroupByMeasureId.get(existImportMeasureId);
                // 这里已经校验过了，所以每个度量都属于同一个引入模型
                long importModelId = existImportMeasureMappings.get(0).getLong("immodel");
                List<String> dimNumberOfMeasure =
                        existImportMeasureMappings.stream().map(dy -> dy.getString("entryimdimnumber")).collect(Collectors.toList());
                // A measure matches when it uses the reference's import model and maps to the same
                // set of source dimensions. Example: reference M1 maps to [D1,D2] in model 7; M2
                // [D2,D1] in model 7 matches, M3 [D1] does not, and M4 [D1,D2] in model 8 does
                // not. M1 itself matches but is excluded by getSelectedMeasureFilter.
                for (Map.Entry<Long, List<DynamicObject>> measureIdMappingsEntry : importMeasureMappingsGroupByMeasureId.entrySet()) {
                    Long measureId = measureIdMappingsEntry.getKey();
                    List<DynamicObject> mappingsOfCurrentMeasureId = measureIdMappingsEntry.getValue();
                    long importModelIdOfCurrentMeasure = mappingsOfCurrentMeasureId.get(0).getLong("immodel");
                    List<String> mappingDimNumbersGroupByMeasureId =
                            mappingsOfCurrentMeasureId.stream().map(dy -> dy.getString("entryimdimnumber")).collect(Collectors.toList());
                    if (importModelIdOfCurrentMeasure == importModelId &&
                            mappingDimNumbersGroupByMeasureId.size() == dimNumberOfMeasure.size() &&
                            mappingDimNumbersGroupByMeasureId.containsAll(dimNumberOfMeasure))
                        validatedImportMeasureIds.add(measureId);
                }

                // 度量只校验维度
                return new QFilter("systemsource","=",ImportSystemSourceTypeEnum.NEW.getCode()).or(new QFilter("systemsource","=",existImportMeasureSystemSourceType.getCode())
                        .and(new QFilter("id","in",validatedImportMeasureIds)));
            }
        }
        return null;
    }

    /**
     * Excludes every measure already in the grid. With an empty grid the "not in" list is empty.
     */
    private QFilter getSelectedMeasureFilter() {
        List<Long> selectedPKList = new ArrayList<>();
        DynamicObjectCollection measureEntry = getModel().getEntryEntity("measure_entry");
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            selectedPKList.add((Long) measure.getPkValue());
        }
        return new QFilter("id", "not in", selectedPKList.toArray(new Long[0]));
    }

    /**
     * Limits the dimension list to the analysis system, drops dimensions already in the grid, and
     * adds the source rule from getSystemSourceFilter. That rule is keyed on the first grid
     * dimension that is not of the NEW source.
     */
    private void openCurrentDimensionSelectList(BeforeF7SelectEvent e, IDataModel model) {
        Object analysisSystem = model.getValue("analysis_system");
        if (e.getFormShowParameter() instanceof ListShowParameter) {
            List<Long> selectedPKList = new ArrayList<>();
            ImportSystemSourceTypeEnum existImportDimensionSystemSourceType = null;
            Long existImportDimensionId = null;
            // 记录已选维度，以及第一个其他系统来源的维度
            DynamicObjectCollection value = model.getEntryEntity("dimension_entry");
            for(DynamicObject dynamicObject : value) {
                DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
                selectedPKList.add((Long) dimension.getPkValue());
                ImportSystemSourceTypeEnum dimensionSystemSourceTypeEnum = ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"));
                if (dimensionSystemSourceTypeEnum != ImportSystemSourceTypeEnum.NEW && existImportDimensionSystemSourceType == null) {
                    existImportDimensionSystemSourceType = dimensionSystemSourceTypeEnum;
                    existImportDimensionId = (Long) dimension.getPkValue();
                }
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // 获取设定数据
            long anaSystemId = ((DynamicObject) analysisSystem).getLong("id");
            List<QFilter> qFilterList = new ArrayList<>(3);
            qFilterList.add(new QFilter("system","=",anaSystemId));
            qFilterList.add(new QFilter("id", "not in", selectedPKList.toArray(new Long[0])));
            qFilterList.add(getSystemSourceFilter(anaSystemId, existImportDimensionId, existImportDimensionSystemSourceType));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            showParameter.setCaption(ResManager.loadKDString("请选择维度", "FAFAnalysisModelEdit_10", "macc-faf-formplugin", new Object[0]));
            // 注册回传接口
            CloseCallBack closeCallBack = new CloseCallBack(this, e.getProperty().getName());
            e.getFormShowParameter().setCloseCallBack(closeCallBack);
        }
    }

    /**
     * Returns null when no grid dimension comes from another source, when that source is neither
     * BCM, EPM nor ASSTACT, or when a BCM or EPM source has no mappings under the analysis system.
     */
    private QFilter getSystemSourceFilter(long anaSystemId, Long existImportDimensionId, ImportSystemSourceTypeEnum existImportDimensionSystemSourceType) {
        QFilter systemSourceFilter = null;
        if (existImportDimensionSystemSourceType != null) {
            switch (existImportDimensionSystemSourceType) {
                case BCM:
                case EPM:
                    // 已有其他来源维度时，只能再选同一来源模型的其他来源维度

                    // 根据分析体系找到引入维度映射信息
                    DynamicObjectCollection importDimensionMapping = FAFDimensionHelper.queryDimensionMappingByAnaSystem(anaSystemId, existImportDimensionSystemSourceType);
                    if (!CollectionUtils.isEmpty(importDimensionMapping)) {
                        // 根据维度主键获取引入模型
                        long importModelId = 0;
                        for (DynamicObject mapping : importDimensionMapping) {
                            if (mapping.getLong("dimension") == existImportDimensionId) {
                                importModelId = mapping.getLong("immodel");
                                break;
                            }
                        }
                        // 根据引入模型过滤引入维度
                        long finalImportModelId = importModelId;
                        // The allowed ids are every mapped dimension of that import model; NEW
                        // dimensions stay selectable through the OR.
                        List<Long> importDimensionIds = importDimensionMapping.stream().filter(mapping -> mapping.getLong("immodel") == finalImportModelId).map(mapping -> mapping.getLong("dimension")).collect(Collectors.toList());
                        // 设置条件
                        systemSourceFilter = new QFilter("systemsource","=",ImportSystemSourceTypeEnum.NEW.getCode()).or(new QFilter("systemsource","=",existImportDimensionSystemSourceType.getCode())
                                .and(new QFilter("id","in",importDimensionIds)));
                    }
                    break;
                case ASSTACT:
                    // 辅助核算来源的维度可与新建维度一起使用，这里不添加其他条件
                    systemSourceFilter = new QFilter("systemsource", "=", ImportSystemSourceTypeEnum.NEW.getCode()).or(new QFilter("systemsource","=",existImportDimensionSystemSourceType.getCode()));
                    break;
                default:
                    break;
            }
        }
        return systemSourceFilter;
    }

    /**
     * Opens the table configuration form, suggesting the model number as table number and the
     * zh_CN name as table name. The model must be saved and unchanged, because the table is built
     * for the stored model id. The result comes back as "callback_create_table".
     */
    private void showCreateTable() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        Long id = (Long) model.getValue("id");
        if (id == 0) {
            view.showTipNotification(ResManager.loadKDString("请先保存分析模型。", "FAFAnalysisModelEdit_12", "macc-faf-formplugin", new Object[0]));
            return;
        }
        if (model.getDataChanged()) {
            view.showTipNotification(ResManager.loadKDString("页面配置有改动，请先保存分析模型。", "FAFAnalysisModelEdit_13", "macc-faf-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("pa_tableconfig");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        formShow.setCustomParam("tablenumber", model.getValue("number"));
        formShow.setCustomParam("tablename", ((OrmLocaleValue) model.getValue("name")).get("zh_CN"));
        formShow.setCustomParam("analysisModel_id", id);
        formShow.setCloseCallBack(new CloseCallBack(this, "callback_create_table"));

        view.showForm(formShow);
    }

    /**
     * Drops the model table in two passes. The first pass (confirm=false) asks before deleting
     * when the detail entity holds data. The second pass, or a first pass on an empty table, drops
     * the table and clears the stored table fields.
     */
    private void deleteTable(boolean confirm) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Long analysisId = (Long) model.getValue("id");
        String tableNumber = (String) model.getValue("tablenumber");
        String tableName = (String) model.getValue("tablename");
        if (analysisId != 0 && !StringUtils.isEmpty(tableNumber) && !StringUtils.isEmpty(tableName)) {
            String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
            // The entity is checked and rebuilt before the primary key query so that the query
            // runs against current metadata. The query asks for at most one key, because it only
            // needs to know whether any data exists.
            FAFTableDataHelper.checkAndRebuildEntity(analysisId, tableNumber);
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityNumber,
                    null, null, 1);
            if (!confirm && !CollectionUtils.isEmpty(primaryKeys)) {
                view.showConfirm(ResManager.loadKDString("删除数据表同时会删除已同步数据且无法恢复，请确认是否删除？",
                                "FAFAnalysisModelEdit_15", "macc-faf-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("delete_table", this));
                return;
            }

            // On success, the model is reloaded from the database and only its table fields are
            // cleared and updated; unsaved edits on the form are not written by this update. The
            // model's period lock rows are deleted, and the form is refreshed and its buttons
            // switched back.
            boolean result = FAFTableUtil.createOrDropTable(analysisId, FAFWorkTaskTypeEnum.Drop_Table_Task, tableNumber, tableName, false);
            if (result) {
                DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(analysisId,
                        "pa_analysismodel");
                analysisModel.set("tablename", null);
                analysisModel.set("tablenumber", null);
                SaveServiceHelper.update(analysisModel);

                DB.execute(DBRoute.of("fias"), "delete from t_pa_accperiodlock where fanalysismodelid = ?", new Object[]{analysisId});

                view.invokeOperation("refresh");
                view.showSuccessNotification(ResManager.loadKDString("删除表成功",
                        "FAFAnalysisModelEdit_16", "macc-faf-formplugin", new Object[0]));
                view.setVisible(false, "tablename", "tablenumber");
                view.setVisible(true, "create_table");
                view.setVisible(false, "importdata");
            } else {
                view.showErrorNotification(ResManager.loadKDString("删除表失败，请联系管理员",
                        "FAFAnalysisModelEdit_17", "macc-faf-formplugin", new Object[0]));
            }
        } else {
            view.showTipNotification(ResManager.loadKDString("您还未创建表，无需删除",
                    "FAFAnalysisModelEdit_14", "macc-faf-formplugin", new Object[0]));
        }
    }

    /**
     * Expects a map with "result", "tablenumber" and "tablename". Boolean.parseBoolean gives false
     * for a missing result or any text other than "true" ignoring case, and then nothing changes.
     */
    private void setTableFromReturnData(Object obj) {
        if (obj instanceof Map) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            Map<String, String> result = (Map<String, String>) obj;
            boolean success = Boolean.parseBoolean(result.get("result"));
            if (success) {
                // The model version is upgraded first. The table fields and the new version code
                // are then set on the form, which is marked unchanged so that these values do not
                // count as user edits.
                FAFAnalysisModelHelper.upgradeModelVersion((Long) this.getModel().getValue("id"));

                model.setValue("tablenumber", result.get("tablenumber"));
                model.setValue("tablename", result.get("tablename"));
                model.setValue("version", ModelVersionEnum.new_version.getCodeStr());

                view.setVisible(true, "tablename", "tablenumber");
                view.setVisible(false, "create_table");
                model.setDataChanged(false);
                // 立即配置引入
                view.setVisible(true, "importdata");
                view.showSuccessNotification(String.format(ResManager.loadKDString("数据表[%s]创建成功",
                        "FAFAnalysisModelEdit_18", "macc-faf-formplugin", new Object[0]), result.get("tablename")));
            }
        }
    }

    /**
     * 按分析模型的维度和度量补充模型表字段，有变化时更新元数据
     */
    private void addTableField() {
        IDataModel model = this.getModel();
        // The table number and name are read as text. An empty table number means there is no
        // table, and nothing is done.
        String tableNumber = model.getValue("tablenumber").toString();
        String inputTableName = model.getValue("tablename").toString();

        if (StringUtils.isNotEmpty(tableNumber)) {
            // The builder describes the main table's entity; building it adds any missing
            // dimension or measure columns and marks it changed. It is saved when something
            // changed or when isMetaNeedRebuild finds a gap, and isMetaNeedRebuild also adds the
            // missing fields it reports.
            CustomizedFormBuilderInfo builderInfo = getCustomizedFormBuilderInfo(model, tableNumber, inputTableName);
            DynamicObject allColumnAnalysisModel = BusinessDataServiceHelper.loadSingleFromCache(model.getValue("id"), "pa_analysismodel");
            // 元数据变化或应用服务不符更新元数据
            if (builderInfo.isChanged() || isMetaNeedRebuild(builderInfo, AnalysisModelUtil.buildEntityNumber(tableNumber))) {
                EntityMetaHelper.constructMetadataList(builderInfo, allColumnAnalysisModel);
                CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(builderInfo, CustomizedDynamicFormBuilderUtil.SaveEntityPage(builderInfo, false), true);
            }

            // For a new-version model the detail table is handled the same way; its number and
            // name carry the "_d" suffix. Example: table "t1" gives detail "t1_d".
            boolean isNewVerison = FAFAnalysisModelHelper.isModelNewVersion(allColumnAnalysisModel);
            if (isNewVerison) {
                // 明细表的更新，操作相同
                String tableNumber_dtl = tableNumber + "_d";
                String inputTableName_dtl = inputTableName + "_d";
                CustomizedFormBuilderInfo builderDetailInfo = getCustomizedFormBuilderInfo(model, tableNumber_dtl, inputTableName_dtl);
                if (builderDetailInfo.isChanged() || isMetaNeedRebuild(builderDetailInfo, AnalysisModelUtil.buildEntityNumber(tableNumber_dtl))) {
                    EntityMetaHelper.constructMetadataList(builderDetailInfo, allColumnAnalysisModel);
                    CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(builderDetailInfo, CustomizedDynamicFormBuilderUtil.SaveEntityPage(builderDetailInfo, false), true);
                }
            }
        }
    }

    @NotNull
    private static CustomizedFormBuilderInfo getCustomizedFormBuilderInfo(IDataModel model, String tableNumber, String inputTableName) {
        CustomizedFormBuilderInfo builderInfo = CustomizedDynamicFormBuilderUtil.createCustomizedFormBuilderInfo(
                AnalysisModelUtil.buildEntityNumber(tableNumber) , inputTableName, "2UK0B8T0A=WJ", "BaseFormModel");

        builderInfo.setBizUnitId("2XF5B1YXIBCY");
        builderInfo.setDbRoute("fias");

        EntityMetadata entityMeta = builderInfo.getEntityMeta();
        List<EntityItem<?>> items = entityMeta.getItems();
        List<String> fieldNumberList = new ArrayList<>(items.size());
        for (EntityItem<?> item : items) {
            fieldNumberList.add(item.getKey());
        }

        DynamicObjectCollection dimEntrys = model.getEntryEntity("dimension_entry");
        for (DynamicObject dimEntry : dimEntrys) {
            DynamicObject dimension = dimEntry.getDynamicObject("dimension");
            String necessityDim = dimEntry.getString("necessity_dim");
            String fieldNumber = dimension.getString("number");
            // 首先处理更新情况，分析模型中同编码模型字段已经存在则调整这部分属性
            if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
                // 引用属性仅属于会计科目维度有效
                int index = fieldNumberList.indexOf(fieldNumber.toLowerCase());
                // For an account dimension whose column already exists as a base data field, the
                // column's reference properties are matched to the chosen field numbers. Example:
                // existing {name} against chosen {name,number} fails containsAll, so the list is
                // replaced and the builder is marked changed.
                if (index != -1 && items.get(index) instanceof BasedataField) {
                    BasedataField entityItem = (BasedataField) items.get(index);
                    Set<String> refPropSet = entityItem.getRefProps().stream().map(RefProp::getName).collect(Collectors.toSet());
                    String fieldNumberTag = dimEntry.getString("field_number_tag");
                    Set<String> nowRefPropSet = Arrays.stream(fieldNumberTag.split(",")).collect(Collectors.toSet());
                    // 引用属性不相同时更新为现在存储的对应的引用属性
                    if (!refPropSet.containsAll(nowRefPropSet) || refPropSet.size() != nowRefPropSet.size()) {
                        List<RefProp> refPropList = nowRefPropSet.stream().map(RefProp::new).collect(Collectors.toList());
                        entityItem.getRefProps().clear();
                        entityItem.getRefProps().addAll(refPropList);
                        // 触发重新保存元数据
                        builderInfo.setChanged(true);
                    }
                }
            }
            // A column that already exists needs nothing more; the code below only adds new
            // columns.
            if (fieldNumberList.contains(fieldNumber.toLowerCase())) {
                continue;
            }

            // 接下来处理字段新增的情况
            builderInfo.setChanged(true);
            String fieldName = dimension.getString("name");
            FAFDimensionTypeEnum dimensionType = FAFDimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            // The column kind follows the dimension type. DATABASE and PERIOD use a base data
            // field on the dimension's source entity, ASSISTANTDATA an assistant field, OTHER a
            // 255-character text field, DATE a date-time field and DENUMS a combo field.
            switch (dimensionType) {
                case DATABASE:
                case PERIOD:
                    // 会计科目维度带上所选字段作为引用属性
                    List<RefProp> refProps = null;
                    if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
                        refProps = Arrays.stream(dimEntry.getString("field_number_tag").split(",")).map(RefProp::new).collect(Collectors.toList());
                    }
                    String baseNumber = dimension.getString("dimensionsource.number");
                    builderInfo.addField(BasedataField.class, fieldNumber, fieldName, baseNumber, null, refProps);
                    break;
                case ASSISTANTDATA:
                    baseNumber = dimension.getString("assistantsource.number");
                    String assistTypeId = dimension.getString("assistantsource.id");
                    builderInfo.addField(AssistantField.class,fieldNumber, fieldName, baseNumber, assistTypeId,null);
                    break;
                case OTHER:
                    // 普通维度用文本字段
                    builderInfo.addTextField(fieldNumber,fieldName,255,"");
                    break;
                case DATE:
                    builderInfo.addField(DateTimeField.class,fieldNumber, fieldName, "");
                    break;
                case DENUMS:
                    // The full dimension is reloaded to read its enum entries, which become combo
                    // items mapping title to value. If a title repeats, its last value is kept.
                    Long dimensionId = dimension.getLong("id");
                    dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");
                    Map<String, String> comItemMap = new HashMap<>(10);

                    DynamicObjectCollection enums = dimension.getDynamicObjectCollection("entryentityenums");
                    for (DynamicObject anEnum : enums) {
                        comItemMap.put(anEnum.getString("title"), anEnum.getString("value"));
                    }
                    builderInfo.addComboField(fieldNumber, fieldName,"", comItemMap);
                    break;
                default:
                    break;
            }
        }

        // Each measure not yet present becomes a decimal column named after the measure.
        DynamicObjectCollection measureEntrys = model.getEntryEntity("measure_entry");
        for (DynamicObject measureEntry : measureEntrys) {
            DynamicObject measure = measureEntry.getDynamicObject("measure");
            String fieldName = measure.getString("name");
            String fieldNumber = measure.getString("number");
            if (fieldNumberList.contains(fieldNumber.toLowerCase())) {
                continue;
            }
            // 新增字段
            builderInfo.setChanged(true);
            builderInfo.addDecimalField(fieldNumber, fieldName, null);
        }
        return builderInfo;
    }

    private void showViewData() {
        // A primary key above 0 means the model is saved. After the version check passes, the data
        // review F7 opens for this model and its analysis system.
        Long analysisModelId = (Long) this.getModel().getDataEntity().getPkValue();
        if (analysisModelId > 0) {

            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(analysisModelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                getView().showTipNotification(modelNewVersionMsg);
                return;
            }

            Object analysisSystemId = this.getModel().getValue("analysis_system_id");
            FAFDataReview2Plugin.openF7(this, null, analysisSystemId, analysisModelId, null,null);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存分析模型。",
                    "FAFAnalysisModelEdit_12", "macc-faf-formplugin", new Object[0]));
        }
    }

    /**
     * Prepares the detail entity for import. The builder is saved only when isMetaNeedRebuild
     * reports a gap; that method has already added the missing fields to the builder.
     */
    private void supplementColumnAndSetMetaData(String entityNumber,String tableName, Long analysisModelId) {
        CustomizedFormBuilderInfo builderInfo = CustomizedDynamicFormBuilderUtil.createCustomizedFormBuilderInfo(
                entityNumber, tableName, "2UK0B8T0A=WJ", "BaseFormModel");

        builderInfo.setBizUnitId("2XF5B1YXIBCY");
        builderInfo.setDbRoute("fias");

        if (isMetaNeedRebuild(builderInfo, entityNumber)) {
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId,
                    "pa_analysismodel");
            EntityMetaHelper.constructMetadataList(builderInfo, analysisModel);

            CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(builderInfo, CustomizedDynamicFormBuilderUtil.SaveEntityPage(builderInfo, false), true);
        }
    }

    /**
     * 检查元数据是否需要重构：应用不符、缺少引入批次号/创建时间/创建时间戳字段、创建时间字段类型不符或表单插件不符时需要重构
     */
    private boolean isMetaNeedRebuild(CustomizedFormBuilderInfo builderInfo, String entityNumber) {
        // Adds every missing field to builderInfo as a side effect, so the caller must save the
        // builder when this returns true. The checks do not stop at the first hit, so one save
        // covers all gaps. The plugin check runs only when nothing else triggered a rebuild.
        boolean needRebuild = false;
        EntityMetadata entityMeta = builderInfo.getEntityMeta();
        DynamicObject bizAppObj = BizAppServiceHelp.getBizAppByFormID(entityMeta.getId());
        // The entity's business app must have the expected primary key; a missing app also forces
        // a rebuild.
        if (bizAppObj == null || !"2UK0B8T0A=WJ".equals(bizAppObj.getPkValue())) {
            needRebuild = true;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

        DynamicProperty importBatchProperty = dataEntityType.getProperty("importbatch");
        if (importBatchProperty == null) {
            builderInfo.addTextField("importbatch", ResManager.loadKDString("引入批次号",
                    "FAFAnalysisModelEdit_19", "macc-faf-formplugin", new Object[0]), 255, "0");
            needRebuild = true;
        }

        DynamicProperty createTimeProperty = dataEntityType.getProperty("createtime");
        if (createTimeProperty == null) {
            builderInfo.addField(CreateDateField.class, "createtime",
                    ResManager.loadKDString("创建时间", "FAFAnalysisModelEdit_20", "macc-faf-formplugin", new Object[0]), "");
            needRebuild = true;
        }
        // 创建时间戳字段
        DynamicProperty createStampProperty = dataEntityType.getProperty("createstamp");
        if (createStampProperty == null) {
            builderInfo.addBigIntField("createstamp",
                    ResManager.loadKDString("创建时间戳", "FAFAnalysisModelEdit_26", "macc-faf-formplugin", new Object[0]),
                    "0");
            needRebuild = true;
        }

        // A createtime field of any other type is removed from the items and added again as a
        // create-date field. The loop stops after the first such field.
        List<EntityItem<?>> items = entityMeta.getItems();
        if (null != items && !items.isEmpty()) {
            for (Iterator<EntityItem<?>> iterator = items.iterator(); iterator.hasNext(); ) {
                EntityItem<?> next = iterator.next();
                if ("createtime".equals(next.getKey()) && !(next instanceof CreateDateField)) {
                    iterator.remove();
                    builderInfo.addField(CreateDateField.class, "createtime",
                            ResManager.loadKDString("创建时间", "FAFAnalysisModelEdit_20", "macc-faf-formplugin", new Object[0]),
                            "");
                    needRebuild = true;
                    break;
                }
            }
        }

        if (!needRebuild) {
            FormAp rootAp = builderInfo.getFormMeta().getRootAp();
            if (rootAp instanceof BasedataFormAp) {
                BasedataFormAp basedataFormAp = (BasedataFormAp)rootAp;
                List<Plugin> formPlugins = basedataFormAp.getPlugins();
                // 如果插件发生了改变需要更新
                if (formPlugins != null && !formPlugins.isEmpty()) {
                    // Only the first form plugin is compared with FAFDynamicMetaImportPlugin.
                    String className = formPlugins.get(0).getClassName();
                    needRebuild = !FAFDynamicMetaImportPlugin.class.getName().equals(className);
                }
            }
        }

        return needRebuild;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Closing is refused while an import page id is cached, so the import page is closed
        // before the model form.
        String importPageId = this.getPageCache().get("importPageId");
        if (StringUtils.isNotEmpty(importPageId)) {
            this.getView().showTipNotification(ResManager.loadKDString("退出分析模型前，请先关闭已打开的明细引入页面。",
                    "FAFAnalysisModelEdit_25", "macc-faf-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        super.beforeClosed(e);
    }
}
