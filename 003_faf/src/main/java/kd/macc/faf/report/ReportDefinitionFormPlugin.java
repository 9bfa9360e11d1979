/*
 * Backs a report definition form on which the user picks an analysis model, then fills a row entry
 * with report items, a column entry with dimensions and their member value ranges, and a measure.
 * Toolbar clicks and column-grid cell clicks open modal list pickers. Each picker's close callback
 * id routes its selection back through closedCallBack into the matching entry. The analysis
 * model's dimension entry supplies two things shared by picking, locking and saving: which
 * dimensions may be chosen, and a necessity code per dimension. Changing the model asks for
 * confirmation and either clears the dependent entries or restores the old model, and save
 * validates every column row's member range.
 */
package kd.macc.faf.report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.macc.faf.designer.FAFNonBaseDataSelectFormPlugin;
import kd.macc.faf.designer.field.DefaultCombo;
import kd.macc.faf.designer.field.DefaultMulCombo;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.util.DimensionDyUtil;

/**
 * One instance serves as the form plugin, as the F7 listener for the measure and analysis_model
 * fields, and as the cell-click listener for the column grid; all of them are registered in
 * registerListener.
 */
public class ReportDefinitionFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, CellClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks from these three toolbars arrive in itemClick, which acts only on the "addrow"
        // and "addrow1" keys.
        addItemClickListeners("advcontoolbarap","advcontoolbarap1","tbmain");
        BasedataEdit measure = (BasedataEdit) this.getControl("measure");
        // The measure picker is narrowed in beforeF7Select to the measures of the selected
        // analysis model.
        measure.addBeforeF7SelectListener(this);
        EntryGrid columnEntry = this.getControl("columnentry");
        columnEntry.addCellClickListener(this);
        BasedataEdit model = this.getControl("analysis_model");
        model.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Per-row enabled states of the column grid are recomputed on every data bind. Nothing is
        // done when no analysis model is set or the column entry is empty.
        Long analysisModelId = (Long) model.getValue("analysis_model_id");
        int rowCount = model.getEntryRowCount("columnentry");
        if(analysisModelId != null && analysisModelId > 0 && rowCount > 0){
            // 查询分析模型维度必填情况
            model.beginInit();
            // Keys are dimension ids and values are raw necessity codes; dimensions whose code is
            // blank are absent from the map.
            Map<Long, String> dimensionIdAndNecessityMap = getDimensionIdAndNecessityMap(analysisModelId);
            for(int i = 0;i < rowCount; i++){
                // Every column row is expected to hold a dimension, since its type is read without
                // a null check.
                DynamicObject dimensionObj = (DynamicObject) model.getValue("dimension", i);
                DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionObj.getString("dimensiontype"));
                Long dimensionId = dimensionObj.getLong("id");
                // Type-based locking is applied first; a required dimension may then additionally
                // lock both cells of the same row.
                columnEntryEdit(dimensionType, i);
                if(!dimensionIdAndNecessityMap.isEmpty()) {
                    String necessity = dimensionIdAndNecessityMap.get(dimensionId);
                    DimensionNecessityEnum dimensionNecessityEnum = DimensionNecessityEnum.getEnum(necessity);
                    // 如果维度是必填的，则成员值范围和设置不可编辑
                    if (DimensionNecessityEnum.ORG == dimensionNecessityEnum || DimensionNecessityEnum.PERIOD == dimensionNecessityEnum) {
                        // For a required dimension both the member range and the config button are
                        // locked, because such a dimension's members are not chosen on this form.
                        view.setEnable(Boolean.FALSE, i, "membername", "configbtn");
                    }
                }
            }
            // The enable changes were made inside an init block, so the grid is refreshed
            // explicitly afterwards.
            model.endInit();
            view.updateView("columnentry");
        }
    }

    /**
     * Locks cells of one column row by dimension type. OTHER (free text) leaves membername
     * editable but disables configbtn. DATABASE, ASSISTANTDATA, PERIOD and DENUMS lock the text
     * but keep configbtn, so members come from a picker. Every other type, including an unmatched
     * type that yields null, locks both cells; for example a DATE dimension can be neither typed
     * nor picked.
     */
    private void columnEntryEdit(DimensionTypeEnum dimensionType, int i) {
        if(DimensionTypeEnum.OTHER == dimensionType){
            this.getView().setEnable(Boolean.FALSE, i, "configbtn");
        }else if(DimensionTypeEnum.DATABASE == dimensionType || DimensionTypeEnum.ASSISTANTDATA == dimensionType ||
                DimensionTypeEnum.PERIOD == dimensionType || DimensionTypeEnum.DENUMS == dimensionType){
            this.getView().setEnable(Boolean.FALSE, i, "membername");
        }else{
            this.getView().setEnable(Boolean.FALSE, i, "membername", "configbtn");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Only the first change in the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        switch (name){
            case "analysis_model" :
                int rowEntryCount = model.getEntryRowCount("rowentry");
                int columnEntryCount = model.getEntryRowCount("columnentry");
                int measureEntryCount = model.getEntryRowCount("measureentry");
                Object oldValue = changeData.getOldValue();
                // A confirmation is shown only when a previous model existed and at least one of
                // the three entries has rows. A first selection, or a change on an empty form, is
                // accepted silently. The old model's id travels as the custom value so that
                // confirmCallBack can restore it.
                if(oldValue != null && (rowEntryCount > 0 || columnEntryCount > 0 || measureEntryCount > 0)){
                    view.showConfirm(ResManager.loadKDString("更改分析模型将重新填写关联信息，是否确认？", "ReportDefinitionFormPlugin_0", "macc-faf-formplugin", new Object[0]), null, MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, new ConfirmCallBackListener("analysis_model", this), null,
                            String.valueOf(((DynamicObject) oldValue).getLong("id")));
                }
                break;
            case "membername" :
                // The change is assumed to come from the column grid's current row, which is the
                // row cleared and checked below.
                int currentRow = model.getEntryCurrentRowIndex("columnentry");
                Object newValue = changeData.getNewValue();
                // 若清空成员值范围，则也需要自动清空编码和编号
                if(newValue == null) {
                    model.setValue("membernameencode", null, currentRow);
                    model.setValue("membernumber", null, currentRow);
                    model.setValue("memberid", null, currentRow);
                }
                // Free-text (OTHER) dimensions have their typed value checked at once. The result
                // is only a tip; the value itself is kept.
                DynamicObject dimensionObj = (DynamicObject) model.getValue("dimension", currentRow);
                if(dimensionObj != null) {
                    DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionObj.getString("dimensiontype"));
                    if (DimensionTypeEnum.OTHER == dimensionType) {
                        String memberName  = (String) model.getValue("membername", currentRow);
                        checkTextDimension(memberName, currentRow);
                    }
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        IDataModel model = this.getModel();
        // The custom value is the old analysis model id as a string, set when showConfirm was
        // called in propertyChanged.
        String actionId = messageBoxClosedEvent.getCallBackId();
        String oldValue = messageBoxClosedEvent.getCustomVaule();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        // On Yes the new model stays in place and every entry built for the old model is
        // discarded: row and column entries are deleted and the measure on the first measure row
        // is cleared.
        if (MessageBoxResult.Yes == messageBoxResult) {
            if("analysis_model".equals(actionId)){
                model.deleteEntryData("rowentry");
                model.deleteEntryData("columnentry");
                int measureEntryCount = model.getEntryRowCount("measureentry");
                // Only measure row 0 is reset; further measure rows, if any, keep their values.
                if(measureEntryCount > 0){
                    model.setValue("measure", null, 0);
                }
            }
        } else {
            // Any result other than Yes puts the old model back.
            if("analysis_model".equals(actionId)){
                // The restore is made inside an init block and the field is refreshed by hand
                // afterwards. This is the same pattern the other bulk updates here use, so the
                // restore is not treated as a fresh user edit.
                model.beginInit();
                model.setValue("analysis_model", oldValue);
                model.endInit();
                this.getView().updateView("analysis_model");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getItemKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The model id and its selectable dimension ids are looked up before the switch, so this
        // happens on every toolbar click, including keys that are not handled below.
        Long analysisModelId = (Long) model.getValue("analysis_model_id");
        List<Long> dimensionIdList = getDimensionId(analysisModelId);
        switch (operationKey) {
            case "addrow" : {
                // 添加行维度
                // 检查分析模型是否设置
                if(!checkAnalysisModel(analysisModelId)) {
                    return;
                }
                // Report items already in the row entry are collected so the picker can hide them,
                // which prevents duplicate rows.
                int rowCount = model.getEntryRowCount("rowentry");
                Set<Long> hasExistId = new HashSet<>(rowCount);
                if(rowCount > 0){
                    for (int i = 0; i < rowCount; i++) {
                        Long id = (Long) model.getValue("reportitem_id", i);
                        hasExistId.add(id);
                    }
                }
                // 高级过滤器只选择一个维度下的报表项，获取当前生效维度，使用高级过滤器只显示这个维度下的报表项。
                ListShowParameter bsp = new ListShowParameter();
                // Opens a modal, multi-select tree list of report items at 960x580. Its close
                // callback id "addRowDimCloseBack" routes the selection to addRowDim.
                StyleCss css = new StyleCss();
                css.setHeight("580px");
                css.setWidth("960px");
                bsp.getOpenStyle().setInlineStyleCss(css);
                bsp.setCloseCallBack(new CloseCallBack(this, "addRowDimCloseBack"));
                bsp.setBillFormId("pa_reportitem");
                bsp.setFormId("bos_templatetreelistf7");
                bsp.setLookUp(true);
                bsp.getOpenStyle().setShowType(ShowType.Modal);
                bsp.setMultiSelect(true);
                bsp.setShowTitle(false);
                // 获取当前生效维度
                Long existReportItemDimensionId = getReportItemDimensionId(null);
                // The dimension currently used by the row entry is handed to the picker form as a
                // custom parameter.
                bsp.getCustomParams().put("existReportItemDimensionId", existReportItemDimensionId);
                List<QFilter> qFilters = bsp.getListFilterParameter().getQFilters();
                // Only enabled report items are offered.
                qFilters.add(new QFilter("enable", "=","1"));
                if(!hasExistId.isEmpty()){
                    qFilters.add(new QFilter("id", "not in",hasExistId));
                }
                // 根据分析模型维度报表项类别
                if(dimensionIdList != null) {
                    // Items are limited to report item types whose dimension belongs to the model.
                    // If no type matches, the set is empty and the "in" filter receives an empty
                    // set.
                    Set<Long> reportItemTypeIdSet = getReportItemTypeId(dimensionIdList);
                    try {
                        qFilters.add(new QFilter("group", "in", reportItemTypeIdSet));
                        // The same set is also passed to the picker form as JSON; if serialisation
                        // throws, an error is shown and the picker is not opened.
                        bsp.getCustomParams().put("reportItemTypeIdSet", JSONUtils.toString(reportItemTypeIdSet));
                    } catch (IOException e) {
                        view.showErrorNotification(ResManager.loadKDString("维度所属的报表项类别格式化异常。", "ReportDefinitionFormPlugin_1", "macc-faf-formplugin", new Object[0]));
                        return;
                    }
                }
                view.showForm(bsp);
                break;
            }
            case "addrow1": {
                // 添加列维度
                // 检查分析模型是否设置
                if(!checkAnalysisModel(analysisModelId)) {
                    return;
                }
                // Dimensions already in the column entry are collected and excluded from the
                // picker below.
                int rowCount = model.getEntryRowCount("columnentry");
                Set<Long> hasExistId = new HashSet<>(rowCount);
                if(rowCount > 0){
                    for (int i = 0; i < rowCount; i++) {
                        Long id = (Long) model.getValue("dimension_id", i);
                        hasExistId.add(id);
                    }
                }
                ListShowParameter bsp = new ListShowParameter();
                StyleCss css = new StyleCss();
                css.setHeight("580px");
                css.setWidth("960px");
                bsp.getOpenStyle().setInlineStyleCss(css);
                bsp.setCloseCallBack(new CloseCallBack(this, "addColumnDimCloseBack"));
                bsp.setBillFormId("pa_dimension");
                bsp.setFormId("bos_listf7");
                bsp.setLookUp(true);
                bsp.getOpenStyle().setShowType(ShowType.Modal);
                bsp.setMultiSelect(true);
                bsp.setShowTitle(false);
                List<QFilter> qFilters = bsp.getListFilterParameter().getQFilters();
                // Only the model's dimensions are offered; DATE dimensions are excluded unless
                // their necessity is PERIOD. When the list is null or empty, no id restriction is
                // applied.
                if(dimensionIdList != null && !dimensionIdList.isEmpty()) {
                    qFilters.add(new QFilter("id", "in", dimensionIdList));
                }
                if(!hasExistId.isEmpty()){
                    qFilters.add(new QFilter("id", "not in",hasExistId));
                }
                // 排除当前生效维度
                Long reportItemDimensionId = getReportItemDimensionId(null);
                // The dimension already used by the row entry's report items is excluded, so one
                // dimension cannot serve as both row and column.
                if(reportItemDimensionId != null){
                    qFilters.add(new QFilter("id", "!=", reportItemDimensionId));
                }
                view.showForm(bsp);
                break;
            }
        }
    }

    /**
     * Resolves the dimension of a report item through its group: the item's group_id loads a
     * pa_reportitemtype, whose dimension_id is returned. With a null argument, the item on row 0
     * of the row entry is used. The result is null when there is no item or its group cannot be
     * loaded. For example, if row 0 holds an item in group G and G's dimension_id is 10, the
     * result is 10.
     */
    private Long getReportItemDimensionId(DynamicObject reportItem){
        if(reportItem == null){
            IDataModel model = getModel();
            int reportDimensionRow = model.getEntryRowCount("rowentry");
            if(reportDimensionRow > -1) {
                // 获取报表项对象
                reportItem = (DynamicObject) model.getValue("reportitem", 0);
            }
        }
        if(reportItem != null){
            // 通过报表项对象的类别，获取类别对象
            DynamicObject reportItemGroup = BusinessDataServiceHelper.loadSingleFromCache(reportItem.get("group_id"), "pa_reportitemtype");
            if(reportItemGroup != null){
                // 获取类别对象中的维度id
                return (Long) reportItemGroup.get("dimension_id");
            }
        }
        return null;
    }

    /**
     * A null or zero id means no model is selected: a tip is shown and false is returned so that
     * the caller stops.
     */
    private boolean checkAnalysisModel(Long analysisModelId) {
        if(analysisModelId == null || analysisModelId == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。", "ReportDefinitionFormPlugin_2", "macc-faf-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null return value means the picker closed without a selection, and nothing is changed.
        Object returnData = closedCallBackEvent.getReturnData();
        if(returnData != null){
            String actionId = closedCallBackEvent.getActionId();
            IDataModel model = getModel();
            IFormView view = this.getView();
            // The action id decides which entry receives the selection; the ids for rows, columns
            // and base-data members are the CloseCallBack ids set in this class.
            switch (actionId){
                case "NonBaseDataDimension":
                    addEnumDimMember(returnData, model);
                    break;
                case "addRowDimCloseBack":
                    addRowDim(returnData, model, view);
                    break;
                case "addColumnDimCloseBack" :
                    addColumnDim(returnData, model, view);
                    break;
                case "dimMemberCloseBack" :
                    addCommonDimMember(returnData, model);
                    break;
            }
        }
    }

    /**
     * The row entry holds report items from a single dimension. Adding items from another
     * dimension replaces the existing rows, and any column that uses the row dimension is removed.
     */
    private void addRowDim(Object returnData, IDataModel model, IFormView view){
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
        if(listSelectedRows.isEmpty()) {
            return;
        }
        // The current row dimension is captured before the new rows are appended, so that it can
        // be compared with the incoming items.
        Long reportItemDimensionId  = getReportItemDimensionId(null);
        if(reportItemDimensionId != null){
            // 获取新添加的报表项对象类别的维度id
            Object newReportItemId = listSelectedRows.get(0).getPrimaryKeyValue();
            DynamicObject newReportItemObj = BusinessDataServiceHelper.loadSingleFromCache(newReportItemId, "pa_reportitem");
            if(newReportItemObj != null){
                Long newReportItemDimensionId = getReportItemDimensionId(newReportItemObj);
                // 如果与当前生效的维度不同，则删除报表维度设置行维度中数据，清除上一种维度数据
                if(newReportItemDimensionId != null && reportItemDimensionId.longValue() != newReportItemDimensionId.longValue()){
                    model.deleteEntryData("rowentry");
                }
            }
        }
        // 批量设置行维度
        model.beginInit();
        // New rows are appended inside an init block, one per selected primary key, and the grid
        // is refreshed once afterwards.
        for (ListSelectedRow listSelectedRow : listSelectedRows) {
            int rowIndex = model.createNewEntryRow("rowentry");
            model.setValue("reportitem", listSelectedRow.getPrimaryKeyValue(), rowIndex);
        }
        model.endInit();
        view.updateView("rowentry");
        // 若列维度已经设置，则需要检查行-列维度同维度
        int columnEntry = model.getEntryRowCount("columnentry");
        if(columnEntry > 0) {
            reportItemDimensionId = getReportItemDimensionId(null);
            if (reportItemDimensionId != null) {
                // Zero-based indexes are kept for deletion, while the message lists 1-based row
                // numbers. For example, matches at indexes 1 and 3 show rows "2,4" and then delete
                // rows [1, 3].
                List<Integer> rowIndexList = new ArrayList<>(1);
                StringBuilder rowNumberBuilder = new StringBuilder();
                for (int i = 0; i < columnEntry; i++) {
                    Long dimensionId = (Long) model.getValue("dimension_id", i);
                    if (reportItemDimensionId.compareTo(dimensionId) == 0) {
                        rowIndexList.add(i);
                        rowNumberBuilder.append(',').append(i + 1);
                    }
                }
                // The leading comma is dropped with substring(1) before the row list is put into
                // the message.
                if(!rowIndexList.isEmpty() && rowNumberBuilder.length() > 0){
                    view.showTipNotification(String.format(ResManager.loadKDString("第%s行的列维度与报表项关联维度相同，已自动移除。", "ReportDefinitionFormPlugin_3", "macc-faf-formplugin", new Object[0]), rowNumberBuilder.substring(1)));
                    model.deleteEntryRows("columnentry", rowIndexList.stream().mapToInt(i -> i).toArray());
                }
            }
        }
    }

    private void addColumnDim(Object returnData, IDataModel model, IFormView view) {
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
        if(listSelectedRows.isEmpty()) {
            return;
        }
        // Necessity codes are loaded once for the whole batch of selected dimensions.
        Map<Long, String> dimensionIdAndNecessityMap = getDimensionIdAndNecessityMap((Long) model.getValue("analysis_model_id"));
        // 批量设置列维度
        model.beginInit();
        for (ListSelectedRow listSelectedRow : listSelectedRows) {
            int rowIndex = model.createNewEntryRow("columnentry");
            // The primary key is normalised to Long through its string form so that it matches the
            // Long keys of the necessity map.
            Long id = Long.valueOf(String.valueOf(listSelectedRow.getPrimaryKeyValue()));
            model.setValue("dimension", id, rowIndex);
            // 获取维度类别
            DynamicObject dimensionObj = (DynamicObject) model.getValue("dimension", rowIndex);
            DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionObj.getString("dimensiontype"));
            // 初始化界面状态
            columnEntryEdit(dimensionType, rowIndex);
            if(!dimensionIdAndNecessityMap.isEmpty()) {
                String necessity = dimensionIdAndNecessityMap.get(id);
                // 如果维度是必填的，则成员值范围和设置不可编辑
                if("0".equals(necessity) || "1".equals(necessity)){
                    view.setEnable(Boolean.FALSE, rowIndex, "membername", "configbtn");
                }
            }
        }
        model.endInit();
        view.updateView("columnentry");
    }

    /**
     * Turns the enum picker's result into the current column row's member fields. The combo value
     * is a comma-joined list of keys: leading and trailing commas are stripped, the rest is split,
     * and each key is mapped to its title through the combo's map.
     */
    private void addEnumDimMember(Object returnData, IDataModel model) {
        DefaultCombo combo = (DefaultCombo) returnData;
        // 穿梭框中的所有值
        LinkedHashMap<String, String> comboEnumMap = combo.getComboEnumMap();
        StringBuilder memberName = new StringBuilder();
        StringBuilder memberNameEncode = new StringBuilder();
        StringBuilder memberNumberEncode = new StringBuilder();
        // key拼接成字符串
        String value = combo.getValue();
        if(value != null && !value.isEmpty()) {
            if(value.startsWith(",")) {
                value = value.substring(1);
            }
            if(value.endsWith(",")) {
                value = value.substring(0, value.length() - 1);
            }
            String[] split = value.split(",");
            for (String number : split) {
                // 通过key获取value
                String title = comboEnumMap.get(number);
                if(title != null && !title.isEmpty()) {
                    memberName.append(',').append(title);
                    memberNameEncode.append(',').append(FAFMemberCodeUtils.encode(title));
                }
                // A key that has no title still adds a number but no name, so the name list and
                // the number list can differ in length.
                if(number != null && !number.isEmpty()) {
                    memberNumberEncode.append(',').append(FAFMemberCodeUtils.encode(number));
                }
            }
        }
        // The fields are written to the column grid's current row; an empty selection writes empty
        // strings, and memberid is not changed here.
        int rowIndex = model.getEntryCurrentRowIndex("columnentry");
        model.setValue("membername", memberName.length() > 0 ? memberName.substring(1) : "", rowIndex);
        model.setValue("membernameencode", memberNameEncode.length() > 0 ? memberNameEncode.substring(1) : "", rowIndex);
        model.setValue("membernumber", memberNumberEncode.length() > 0 ? memberNumberEncode.substring(1) : "", rowIndex);
    }

    /**
     * Joins the selected base-data rows into comma-separated member fields on the current column
     * row: plain names, encoded names and encoded numbers.
     */
    private void addCommonDimMember(Object returnData, IDataModel model) {
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
        if(listSelectedRows.isEmpty()) {
            return;
        }
        StringBuilder memberName = new StringBuilder();
        StringBuilder memberNameEncode = new StringBuilder();
        StringBuilder memberNumberEncode = new StringBuilder();
        StringBuilder memberId = new StringBuilder();
        for (ListSelectedRow row : listSelectedRows) {
            if(row.getName() != null && !row.getName().isEmpty()) {
                memberName.append(',').append(row.getName());
                memberNameEncode.append(',').append(FAFMemberCodeUtils.encode(row.getName()));
            }
            if(row.getNumber() != null && !row.getNumber().isEmpty()) {
                memberNumberEncode.append(',').append(FAFMemberCodeUtils.encode(row.getNumber()));
            }
            // Every selected row adds its primary key, even when its name or number is empty.
            // cellClick later splits this list on commas to preselect the same rows.
            memberId.append(',').append(row.getPrimaryKeyValue());
        }
        int rowIndex = model.getEntryCurrentRowIndex("columnentry");
        model.setValue("membername", memberName.length() > 0 ? memberName.substring(1) : "", rowIndex);
        model.setValue("membernameencode", memberNameEncode.length() > 0 ? memberNameEncode.substring(1) : "", rowIndex);
        model.setValue("membernumber", memberNumberEncode.length() > 0 ? memberNumberEncode.substring(1) : "", rowIndex);
        model.setValue("memberid", memberId.length() > 0 ? memberId.substring(1) : "", rowIndex);
    }

    /**
     * Returns the ids of the analysis model's dimensions, skipping DATE dimensions unless their
     * necessity is PERIOD. The result is null when the model cannot be loaded or has no dimension
     * rows, and an empty list when every row is skipped.
     */
    private List<Long> getDimensionId(Long analysisModelId) {
        // 查询维度
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        if(analysisModel != null) {
            DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
            if (dimensionEntry != null && !dimensionEntry.isEmpty()) {
                List<Long> dimensionIdList = new ArrayList<>(dimensionEntry.size());
                for (DynamicObject entry : dimensionEntry) {
                    String necessity_dim = entry.getString("necessity_dim");
                    DimensionNecessityEnum dimensionNecessityEnum = DimensionNecessityEnum.getEnum(necessity_dim);
                    // Each dimension row is expected to reference a dimension, since its type is
                    // read without a null check.
                    DynamicObject dimension = entry.getDynamicObject("dimension");
                    String dimensiontype = dimension.getString("dimensiontype");
                    DimensionTypeEnum anEnum = DimensionTypeEnum.getEnum(dimensiontype);
                    // 日期类型的维度过滤掉，期间必填维度除外
                    if(dimensionNecessityEnum != DimensionNecessityEnum.PERIOD && anEnum == DimensionTypeEnum.DATE){
                        continue;
                    }
                    dimensionIdList.add(entry.getLong("dimension_id"));
                }
                return dimensionIdList;
            }
        }
        return null;
    }

    // dimension_id,necessity_dim
    private Map<Long, String> getDimensionIdAndNecessityMap(Long analysisModelId) {
        // 查询维度
        Map<Long, String> dimensionIdAndNecessityMap = new HashMap<>(3);
        // The map is returned even when empty: an unloadable model gives an empty map and callers
        // then skip necessity checks. A dimension id appearing twice keeps its last code.
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        if(analysisModel != null) {
            DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
            if (dimensionEntry != null && !dimensionEntry.isEmpty()) {
                for (DynamicObject entry : dimensionEntry) {
                    String necessityDim = entry.getString("necessity_dim");
                    if(necessityDim != null && !necessityDim.isEmpty()) {
                        dimensionIdAndNecessityMap.put(entry.getLong("dimension_id"), necessityDim);
                    }
                }
            }
        }
        return dimensionIdAndNecessityMap;
    }

    /**
     * Lists the measure ids in the model's measure entry, or returns null when the model cannot be
     * loaded or has no measures.
     */
    private List<Long> getMeasureId(Long analysisModelId) {
        // 查询度量
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        if(analysisModel != null) {
            DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
            if(measureEntry != null && !measureEntry.isEmpty()){
                List<Long> measureIdList = new ArrayList<>(measureEntry.size());
                for (DynamicObject entry : measureEntry) {
                    measureIdList.add(entry.getLong("measure_id"));
                }
                return measureIdList;
            }
        }
        return null;
    }
    /**
     * Queries the ids of report item types whose dimension is in the given list. A missing or
     * empty result becomes an empty set instead of null.
     */
    private Set<Long> getReportItemTypeId(List<Long> dimensionIdList) {
        QFilter qFilter = new QFilter("dimension", "in", dimensionIdList);
        DynamicObjectCollection reportItemTypeCol = QueryServiceHelper.query("pa_reportitemtype", "id", qFilter.toArray());
        if(reportItemTypeCol != null && !reportItemTypeCol.isEmpty()){
            Set<Long> reportItemTypeIdSet = new HashSet<>(reportItemTypeCol.size());
            for (DynamicObject reportItemType : reportItemTypeCol) {
                reportItemTypeIdSet.add(reportItemType.getLong("id"));
            }
            return reportItemTypeIdSet;
        }else{
            return Collections.emptySet();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the measure field is handled here; for any other key the lookup of the model id has
        // no effect.
        String key = beforeF7SelectEvent.getProperty().getName();
        Long analysisModelId = (Long) this.getModel().getValue("analysis_model_id");
        if ("measure".equals(key)) {
            // 用来判读分析模型是否为空
            if(!checkAnalysisModel(analysisModelId)) {
                // Without a selected model the picker is cancelled after a tip is shown.
                beforeF7SelectEvent.setCancel(true);
            }else{
                List<Long> measureIdList = getMeasureId(analysisModelId);
                // If the model defines no measures, no filter is added and the picker is left
                // unrestricted.
                if(measureIdList != null && !measureIdList.isEmpty()) {
                    QFilter filter = new QFilter("id", "in", measureIdList);
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        super.click(cellClickEvent);
        String fieldKey = cellClickEvent.getFieldKey();
        if ("configbtn".equals(fieldKey)) {
            EntryGrid control = this.getControl("columnentry");
            int[] selectRows = control.getSelectRows();
            // Exactly one selected row is required; multiple selection or none ignores the click.
            if(selectRows.length != 1) {
                return;
            }

            IDataModel model = this.getModel();
            // The model's current row, not the grid selection array, determines which dimension is
            // configured.
            int rowIndex = model.getEntryCurrentRowIndex("columnentry");
            DynamicObject dimensionObj = (DynamicObject) model.getValue("dimension", rowIndex);
            Long analysisModelId = (Long) model.getValue("analysis_model_id");
            // 判断是否必填，如果是则不能设置
            Map<Long, String> dimensionIdAndNecessityMap = getDimensionIdAndNecessityMap(analysisModelId);
            // Required dimensions (codes "0" or "1") cannot be configured even if their config
            // button is somehow clicked.
            if(!dimensionIdAndNecessityMap.isEmpty()) {
                String necessity = dimensionIdAndNecessityMap.get(dimensionObj.getLong("id"));
                // 如果维度是必填的，则成员值范围和设置不可编辑
                if("0".equals(necessity) || "1".equals(necessity)){
                    return;
                }
            }
            String dimensionType = dimensionObj.getString("dimensiontype");
            DimensionTypeEnum anEnum = DimensionTypeEnum.getEnum(dimensionType);
            // Base-data, auxiliary and period dimensions open a list of their source entity.
            // DimensionDyUtil supplies the entity and its filters, and nothing opens when either
            // the tuple or the entity is null.
            if(anEnum == DimensionTypeEnum.DATABASE || anEnum == DimensionTypeEnum.ASSISTANTDATA || anEnum == DimensionTypeEnum.PERIOD){
                Tuple2<String, QFilter[]> tuple = DimensionDyUtil.getDimensionSourceNumberFromDimension(dimensionObj);
                if(tuple != null) {
                    String entity = tuple.t1;
                    QFilter[] filter = tuple.t2;
                    if(entity != null) {
                        ListShowParameter bsp = new ListShowParameter();
                        StyleCss css = new StyleCss();
                        css.setHeight("580px");
                        css.setWidth("960px");
                        bsp.getOpenStyle().setInlineStyleCss(css);
                        // Its close callback id "dimMemberCloseBack" routes the selection to
                        // addCommonDimMember.
                        bsp.setCloseCallBack(new CloseCallBack(this, "dimMemberCloseBack"));
                        bsp.setBillFormId(entity);
                        bsp.setFormId("bos_listf7");
                        bsp.setLookUp(true);
                        bsp.getOpenStyle().setShowType(ShowType.Modal);
                        bsp.setMultiSelect(true);
                        bsp.setShowTitle(false); // 不显示列表F7标题
                        // The modal title is the dimension's name in the current language.
                        bsp.setCaption(((OrmLocaleValue) dimensionObj.get("name")).get(Lang.get().toString()));   // 设置列表F7模态框Title

                        List<QFilter> qFilters = bsp.getListFilterParameter().getQFilters();
                        if(filter != null) {
                            qFilters.addAll(Arrays.asList(filter));
                        }
                        // 设置选中数据
                        String memberIdStr  = (String) model.getValue("memberid");
                        if (memberIdStr != null && !memberIdStr.isEmpty()) {
                            String[] selectedRowArr = memberIdStr.split(",");
                            bsp.setSelectedRows(selectedRowArr);
                        }
                        this.getView().showForm(bsp);
                    }
                }
            }else if(anEnum == DimensionTypeEnum.DENUMS){
                // 获取维度枚举值明细
                LinkedHashMap<String, String> comboEnumMap = dimensionObj.getDynamicObjectCollection("entryentityenums").stream().collect(Collectors.toMap(dy -> dy.getString("value"), dy -> dy.getString("title"), (o1, o2) -> o1, LinkedHashMap::new));
                // Enum values are mapped to titles in entry order, keeping the first title for
                // duplicate values. The row's stored membernumber is passed in as the current
                // selection.
                String enumMemberNumber  = (String) model.getValue("membernumber", rowIndex);
                DefaultMulCombo defaultCombo = new DefaultMulCombo(enumMemberNumber, comboEnumMap);
                // The enum selection page is opened with the dimension's localized name.
                FAFNonBaseDataSelectFormPlugin.openDefaultValueFillingPage(this, defaultCombo, dimensionObj.getLocaleString("name").toString());
            }
        }
    }

    /**
     * Left empty; only single clicks are acted on.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    /**
     * Validates a free-text member range. A null or empty value, or one that starts or ends with a
     * comma, shows a tip with the 1-based row and returns false. For example, ",a" on index 2
     * reports row 3.
     */
    private boolean checkTextDimension(String textDimension, int rowIndex) {
        if(textDimension != null && !textDimension.isEmpty()){
            // 多个值用英文逗号隔开，首尾不能有逗号，方便后续解析
            if(textDimension.startsWith(",") || textDimension.endsWith(",")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行成员值范围的首尾不能有逗号，请更改。", "ReportDefinitionFormPlugin_5", "macc-faf-formplugin", new Object[0]), rowIndex + 1));
                return false;
            }
        }else{
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写列维度设置-第%d行成员值范围。", "ReportDefinitionFormPlugin_4", "macc-faf-formplugin", new Object[0]), rowIndex + 1));
            return false;
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Only the "save" operation is checked.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "save" : {
                int rowCount = model.getEntryRowCount("columnentry");
                // 检查必填项
                Map<Long, String> dimensionIdAndNecessityMap = getDimensionIdAndNecessityMap((Long) model.getValue("analysis_model_id"));
                for(int i = 0; i < rowCount; i++){
                    DynamicObject dimensionObj = (DynamicObject) model.getValue("dimension", i);
                    DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionObj.getString("dimensiontype"));
                    String memberName = (String) model.getValue("membername", i);
                    // Each column row is expected to hold a dimension, since its id and type are
                    // read without null checks.
                    String necessity = dimensionIdAndNecessityMap.get(dimensionObj.getLong("id"));
                    // 如果维度是必填的，则不校验成员值范围
                    if("0".equals(necessity) || "1".equals(necessity)){
                        continue;
                    }
                    // Free-text rows get the comma and emptiness checks; every other type only
                    // needs a non-empty membername.
                    if(DimensionTypeEnum.OTHER == dimensionType && !checkTextDimension(memberName, i)){
                        // The first failing row cancels the save and ends the loop, so only one
                        // tip appears. For example, if row index 1 is OTHER with "a,", the tip
                        // names row 2 and later rows are not checked.
                        args.setCancel(true);
                        break;
                    }else if(memberName == null || memberName.isEmpty()){
                        view.showTipNotification(String.format(ResManager.loadKDString("请填写第%d行成员值范围。", "ReportDefinitionFormPlugin_6", "macc-faf-formplugin", new Object[0]), i + 1));
                        args.setCancel(true);
                        break;
                    }
                }
                break;
            }
        }
    }
}
