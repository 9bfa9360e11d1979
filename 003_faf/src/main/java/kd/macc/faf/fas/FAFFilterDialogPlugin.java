/*
 * Runs a modal dialog in which the user builds a filter condition over an analysis model's data
 * table and returns that condition to the calling form. openBy passes the model pk, a referenced
 * flag, the use org, the previous condition JSON and a close callback as custom parameters.
 * afterCreateNewData copies the model pk into the form's model field, and afterBindData then uses
 * that field to set up the filter grid. The grid shows only columns that belong to the model's
 * dimensions, and its base-data pickers are limited by dimension and org. On OK the condition is
 * built, checked, serialized and returned to the parent form, and the dialog closes.
 */
package kd.macc.faf.fas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.faf.common.FAFUtils;

/**
 * 指标过滤条件
 */
public class FAFFilterDialogPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(FAFFilterDialogPlugin.class);

    /**
     * Form id of the dialog that openBy shows modally; the form must contain the filtergridap grid
     * and the btnok button.
     */
    private static final String FORMID = "pa_fasindex_filterdialog";

    /**
     * This key serves both as the custom parameter and as the form's model field: openBy stores
     * the model pk under it, and afterCreateNewData writes that pk into the field of the same
     * name.
     */
    private static final String F_MODEL = "model";

    private static final String CTRL_FILTERGRIDAP = "filtergridap";

    private static final String P_MODEL = "model";

    /**
     * Only the exact string "true" locks the grid; null or any other value leaves it editable.
     */
    private static final String P_ISREFRENCED = "isRefrenced";

    /**
     * openBy supplies this as a String, and getUseOrg parses it to a long.
     */
    private static final String P_USEORG = "useOrgId";

    /**
     * Holds a serialized FilterCondition in both directions: it prefills the grid on open and
     * carries the result back to the parent.
     */
    private static final String P_CONDITIONJSON = "conditionJson";

    private static final String P_CONDITIONJSONDESC = "conditionDesc";

    /**
     * Reads the use-org custom parameter, casts it to String and parses it to a long.
     */
    private long getUseOrg() {
        Object useOrgId = getView().getFormShowParameter().getCustomParams().get(P_USEORG);
        return Long.parseLong((String) useOrgId);
    }

    /**
     * Registers the OK button and hooks every base-data picker in the grid. Each picker gets the
     * dimension filter for its field and the dialog's use org, so lookups are limited to that
     * dimension's data.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        FilterGrid filterGrid = this.getControl(CTRL_FILTERGRIDAP);
        filterGrid.addBeforeF7SelectListener(evt -> {
            QFilter qFilter = this.getDimensionTypeQFilter(evt.getFieldName());
            evt.addCustomQFilter(qFilter);
            evt.setUseOrgId(getUseOrg());
        });
    }

    /**
     * Expects a dotted field name such as "dim.name": the text before the first dot is the
     * dimension number, used to find the model's dimension object. The helper then turns that
     * object into the picker filter.
     */
    public QFilter getDimensionTypeQFilter(String fieldName){
        Map<String, DynamicObject> map = this.getDimensionsFromModelMap();
        DynamicObject dimension = map.get(fieldName.substring(0,fieldName.indexOf(".")));
        return FAFIndexBusinessHelper.getQFilterByDimension(dimension);
    }

    /**
     * Runs before afterBindData, so the model field is already set when setInitFilterGridCondition
     * reads it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object customParam = this.getView().getFormShowParameter().getCustomParam(F_MODEL);
        this.getModel().setValue(F_MODEL, customParam);
        String isRefrenced = (String) this.getView().getFormShowParameter().getCustomParam(P_ISREFRENCED);
        if ("true".equals(isRefrenced)) {
            this.getView().setEnable(Boolean.FALSE, CTRL_FILTERGRIDAP);
        }
    }

    /**
     * Builds the grid only after data binding, because the entity number and the dimensions both
     * come from the model field filled in afterCreateNewData.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.setInitFilterGridCondition();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if ("btnok".equals(control.getKey())) {
            closeAndreturnData();
        }
    }

    /**
     * Limits the grid to columns of the model's dimensions, trims their compare options, then
     * restores any condition passed in by the caller.
     */
    private void setInitFilterGridCondition() {
        FilterGrid filterGrid = this.getControl(CTRL_FILTERGRIDAP);
        String entityNumber = this.getEntityNumber();
        // With no model chosen, the grid keeps no entity and no columns.
        if (entityNumber == null) {
            return;
        }
        filterGrid.setEntityNumber(entityNumber);
        // Keyed by dimension number, so each dimension gets at most one column. Insertion order
        // keeps the table's column order.
        Map<String, Map<String, Object>> colMap = new LinkedHashMap<>(10);
        Set<String> dimensionFieldNames = this.getDimensionsFromModel().keySet();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // Lists every filterable column of the model's table, the sub-fields of base-data fields
        // included.
        List<Map<String, Object>> allFilterColumns = new EntityTypeUtil().getFilterColumns(entityType);
        for (Map<String, Object> filterColumn : allFilterColumns) {
            String fieldName = String.valueOf(filterColumn.get("fieldName"));
            String fieldCaption = (String)filterColumn.get("fieldCaption");
            // 维度字段
            if (dimensionFieldNames.contains(fieldName)) {
                // The bare dimension column is kept as it is, apart from its compare options.
                this.clearSomeCpOption(filterColumn);
                colMap.put(fieldName, filterColumn);
                continue;
            }
            int charIndex = fieldName.indexOf(".");
            String baseField = charIndex > -1 ? fieldName.substring(0, charIndex) : fieldName;
            // 维度子字段
            if (dimensionFieldNames.contains(baseField) && (fieldName.endsWith(".name") || fieldName.endsWith(".number") || fieldName.endsWith(".longnumber"))) {
                // The caption is cut at its first dot so that a sub-field column shows only the
                // dimension's caption.
                String baseFieldCaption = fieldCaption.substring(0, fieldCaption.indexOf("."));
                filterColumn.put("fieldCaption", baseFieldCaption);
                this.clearSomeCpOption(filterColumn);
                Map<String, Object> map = colMap.get(baseField);
                // Sub-field conflicts are settled in favour of .name: for columns "d", "d.number",
                // "d.name" in that order, "d" is stored, "d.number" is skipped, and "d.name"
                // replaces "d" while keeping its position.
                if (map != null) {
                    // name字段优先
                    if (fieldName.endsWith(".name")) {
                        colMap.put(baseField, filterColumn);
                    }
                    continue;
                }
                colMap.put(baseField, filterColumn);
            }
        }
        filterGrid.setFilterColumns(new ArrayList<>(colMap.values()));
        String conditionJson = (String)this.getView().getFormShowParameter().getCustomParam(P_CONDITIONJSON);
        // A blank or missing condition leaves the grid empty. Otherwise the JSON must deserialize
        // to a FilterCondition.
        if (StringUtils.isNotBlank(conditionJson)) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
        this.getView().updateView(CTRL_FILTERGRIDAP);
    }

    /**
     * Compare-type ids removed from non-datetime columns.
     */
    private static final Set<String> set = new HashSet<>();

    /**
     * Compare-type ids that are the only ones kept on datetime columns.
     */
    private static final Set<String> datetimeSet = new HashSet<>();

    static {
        set.add("60");
        set.add("211");
        set.add("21");
        set.add("36");
        set.add("19");
        set.add("65");
        set.add("-1");
        set.add("-2");
        set.add("-3");
        set.add("-4");

        datetimeSet.add("501");
        datetimeSet.add("502");
        datetimeSet.add("1");
        datetimeSet.add("67");
        datetimeSet.add("21");
        datetimeSet.add("36");
    }

    /**
     * Edits the column's compareTypes list in place. Datetime columns keep only the ids in
     * datetimeSet, and every other type drops the ids in set. A column without a list is left
     * unchanged.
     */
    private void clearSomeCpOption(Map<String, Object> filterColumn) {
        List<CompareTypeDto> list = FAFUtils.cast(filterColumn.get("compareTypes"));
        if ("datetime".equals(filterColumn.getOrDefault("type",""))) {
            if (list != null) {
                list.removeIf(dto -> !datetimeSet.contains(dto.getId()));
            }
        } else{
            if (list != null) {
                list.removeIf(dto -> set.contains(dto.getId()));
            }
        }

    }

    /**
     * Table entity is "pa_" plus the model's tablenumber. The method returns null when no model is
     * chosen and throws when the model has no table number, which stops the grid setup.
     */
    private String getEntityNumber() {
        DynamicObject dataEntity = (DynamicObject) this.getModel().getValue(F_MODEL);
        if (dataEntity != null) {
            String tablenumber = dataEntity.getString("tablenumber");
            if (StringUtils.isNotEmpty(tablenumber)) {
                return "pa_" + dataEntity.getString("tablenumber");
            } else {
                throw new KDBizException(ResManager.loadKDString("模型数据表不存在或未创建。",
                        "FAFFilterDialogPlugin_0", "macc-faf-formplugin", new Object[0]));
            }
        } else{
            return null;
        }
    }

    /**
     * Maps dimension number to dimension name from the cached model's dimension entry, or returns
     * an empty map when the model id is null or 0.
     */
    private Map<String, String> getDimensionsFromModel() {
        Object modelPkValue = this.getModel().getValue("model_id");
        if (modelPkValue == null || modelPkValue.equals(0L)) {
            return Collections.emptyMap();
        } else {
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelPkValue, "pa_analysismodel");
            DynamicObjectCollection dimensionEntries = analysisModel.getDynamicObjectCollection("dimension_entry");
            // Dimension numbers must be unique within the entry, because Collectors.toMap throws
            // IllegalStateException on a duplicate key.
            return dimensionEntries.stream().collect(Collectors.toMap(e -> e.getString("dimension.number"), e -> e.getString("dimension.name")));
        }
    }

    /**
     * Same lookup as getDimensionsFromModel, but the value is the whole dimension object that the
     * picker filter needs.
     */
    private Map<String, DynamicObject> getDimensionsFromModelMap() {
        Object modelPkValue = this.getModel().getValue("model_id");
        if (modelPkValue == null || modelPkValue.equals(0L)) {
            return Collections.emptyMap();
        } else {
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelPkValue, "pa_analysismodel");
            DynamicObjectCollection dimensionEntries = analysisModel.getDynamicObjectCollection("dimension_entry");
            return dimensionEntries.stream().collect(Collectors.toMap(e -> e.getString("dimension.number"), e -> e.getDynamicObject("dimension")));
        }
    }

    /**
     * Validates and returns the grid's condition. On any failure the dialog stays open with a
     * message shown.
     */
    private void closeAndreturnData() {
        FilterGrid filterGrid = this.getControl(CTRL_FILTERGRIDAP);
        String entityNumber = filterGrid.getEntityNumber();
        Map<String, Object> params = new HashMap<String, Object>();
        // These defaults are what gets returned when the grid has no entity, which clears the
        // caller's condition.
        params.put(P_CONDITIONJSON, "");
        params.put(P_CONDITIONJSONDESC, ResManager.loadKDString("点击设置", "FAFFilterDialogPlugin_1", "macc-faf-formplugin", new Object[0]));
        if (StringUtils.isNotEmpty(entityNumber)) {
            try {
                MainEntityType dataType = EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
                FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                // The built filter string is written back into the condition before serialization,
                // so the returned JSON carries both the rows and the compiled filter.
                FilterBuilder filterBuilder = new FilterBuilder(dataType, filterGridState.getFilterCondition(), true);
                filterBuilder.buildFilter(false);
                filterGridState.getFilterCondition().setFilter(filterBuilder.getFilterObject().getFilter());
                FilterCondition filterCondition = filterGridState.getFilterCondition();
                String conditionJson = SerializationUtils.toJsonString(filterCondition);
                List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                // Only .name rows are checked, and rows with compare type "9" or "37" are skipped.
                if (filterRow.size() > 0) {
                    for (SimpleFilterRow row : filterRow) {
                        String fieldName = row.getFieldName();
                        if (fieldName.endsWith(".name")) {
                            if (!"9".equals(row.getCompareType())
                                    && !"37".equals(row.getCompareType())) {
                                // Each value must match a base-data id. For example, two values
                                // with only one id means a name no longer resolves, and the row is
                                // rejected.
                                if (row.getValue().size() != row.getBaseDataIds().size()) {
                                    int charIndex = fieldName.indexOf(".");
                                    String baseField = charIndex > -1 ? fieldName.substring(0, charIndex) : fieldName;
                                    // The dimension's display name for the message comes from the
                                    // part of the field before the first dot.
                                    String name = getDimensionsFromModel().get(baseField);

                                    getView().showErrorNotification(String.format(ResManager.loadKDString(
                                            "“%s”的条件值失效或错误,请重新选择", "FAFFilterDialogPlugin_2",
                                            "macc-faf-formplugin", new Object[0]), name));
                                    // Returns without closing, so the user can correct the row.
                                    return;
                                }
                            }
                        }
                    }
                }
                // The result is discarded, so the call's only effect here is that an exception
                // from it stops the return through the catch below.
                FAFIndexBusinessHelper.getIndexModelQFilter(filterGrid.getEntityNumber(), conditionJson);
                params.put(P_CONDITIONJSON, conditionJson);
                params.put(P_CONDITIONJSONDESC, ResManager.loadKDString("点击查看",
                        "FAFFilterDialogPlugin_3", "macc-faf-formplugin", new Object[0]));
            } catch (Exception ex) {
                // Any failure while building, serializing or checking is logged and shown as a
                // tip, and the dialog stays open.
                logger.error("pa.fas.fasfilterdialogplugin", ex);
                this.getView().showTipNotification(ex.getMessage());
                return;
            }
        }
        // The parent receives the params through the CloseCallBack registered in openBy, under the
        // caller's actionId.
        this.getView().returnDataToParent(params);
        this.getView().close();
    }

    /**
     * Shows the dialog modally from the given plugin's view. All arguments travel as custom
     * parameters, and the close callback routes the returned map back to that plugin with
     * actionId.
     */
    public static void openBy(AbstractFormPlugin plugin, Object modelPkId, String isRefrenced, Object conditionJson, String useOrgId, String actionId){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId(FORMID);
        formShowParameter.setCustomParam(F_MODEL, modelPkId);
        formShowParameter.setCustomParam(P_ISREFRENCED, isRefrenced);
        formShowParameter.setCustomParam(P_USEORG, useOrgId);
        formShowParameter.setCustomParam(P_CONDITIONJSON, conditionJson);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(formShowParameter);
    }
}
