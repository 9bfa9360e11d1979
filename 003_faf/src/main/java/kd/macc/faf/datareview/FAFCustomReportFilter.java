/*
 * Replaces a report's filter control with one that saves and restores scheme values according to
 * the analysis model. It copies the key, view and model from an existing control. When saving, it
 * replaces the period and date-range entries with the value of the current dimension control. When
 * restoring, it sets the other conditions first, then the model, rebuilds the model-dependent
 * fields, and only then restores period, organization and account. The optional callback runs
 * after the model is set and the fields are rebuilt.
 */
package kd.macc.faf.datareview;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.report.filter.ReportFilter;
import kd.bos.util.StringUtils;
import kd.macc.faf.FAFAbstactModelReport;
import kd.macc.faf.FAFReportDynFieldClass;
import kd.macc.faf.util.IDataDateUtil;
import kd.macc.faf.util.ValidatorTipsUtil;

/**
 * 分析模型报表的过滤面板
 * 期间、组织、科目的基础资料类型随分析模型而变，过滤方案须先恢复分析模型，再按模型恢复期间、组织、科目；
 * 期间按当前期间控件保存（期间为id，日期范围为yyyyMMdd的起止日期）；报表要求时不加载默认方案
 */
public class FAFCustomReportFilter extends ReportFilter {

    /**
     * Page-cache key; period values are rewritten on save only when this key has a value.
     */
    private static final String CURRENT_DIMENSION_TYPE = "CurrentDimensionTypeCache";

    private final FAFAbstactModelReport plugin;

    /** 过滤方案恢复分析模型后的回调，参数为分析模型 */
    private final Function<DynamicObject, DynamicObject> afterModelSet;

    public FAFCustomReportFilter(FAFAbstactModelReport plugin, ReportFilter control) {
        // The identity function serves as a callback that changes nothing.
        this(plugin, control, Function.identity());
    }

    public FAFCustomReportFilter(FAFAbstactModelReport plugin, ReportFilter control,
                                 Function<DynamicObject, DynamicObject> afterModelSet) {
        this.plugin = plugin;
        this.afterModelSet = afterModelSet;
        // Taking the existing control's key, view and model makes this filter act on the same form
        // data.
        this.setKey(control.getKey());
        this.setView(control.getView());
        this.setModel(control.getModel());
    }

    @Override
    public void loadDefaultScheme() {
        // The plugin can suppress the default scheme, for example when the report is opened with
        // conditions already given.
        if (plugin.isNotLoadDefaultScheme()) {
            return;
        }
        super.loadDefaultScheme();
    }

    @Override
    public Map<String, Object> getSchemeValues() {
        // The base map is copied so that removing and adding entries does not touch the map it
        // came from.
        Map<String, Object> values = new LinkedHashMap<>(super.getSchemeValues());
        if (plugin.getModelPkID() == null || getView().getPageCache().get(CURRENT_DIMENSION_TYPE) == null) {
            // Without a model or a cached dimension type, the base values are saved unchanged.
            return values;
        }
        // 期间按当前期间控件保存
        values.remove(plugin.getPERIOD());
        // Both the single period and the start and end dates are dropped, so that only the current
        // control's value is stored, under its own key.
        values.remove("startdate");
        values.remove("enddate");
        FAFReportDynFieldClass.AbstractPeriod<?> period = plugin.getCurrentDimensionType();
        Object value = period.getValue();
        if (value instanceof Tuple2) {
            Tuple2<?, ?> dateRange = (Tuple2<?, ?>) value;
            JSONObject json = new JSONObject();
            // A date range is saved as JSON with t1 and t2 holding the formatted start and end
            // dates.
            json.put("t1", IDataDateUtil.dateToString((Date) dateRange.t1));
            json.put("t2", IDataDateUtil.dateToString((Date) dateRange.t2));
            value = json;
        }
        // A null period value is left out entirely rather than saved as null.
        if (value != null) {
            values.put(period.getControlKey(), value);
        }
        return values;
    }

    @Override
    public void setSchemeValues(Map<String, Object> values) {
        Map<String, Object> rest = new LinkedHashMap<>(values);
        String modelKey = plugin.getMODEL();
        // The model, period, date range, org and account values are removed before calling super,
        // so that super cannot set them before the model exists.
        Object modelValue = rest.remove(modelKey);
        Object periodValue = rest.remove(plugin.getPERIOD());
        Object dateRangeValue = rest.remove(plugin.getDATERANGE());
        Object orgValue = rest.remove(plugin.getORG());
        Object accountValue = rest.remove(plugin.getACCOUNT());
        // 其他条件（如分析体系）先恢复，再恢复分析模型
        super.setSchemeValues(rest);
        IDataModel model = plugin.getModel();
        // The model is set after the other conditions and before any value whose field type
        // depends on it.
        model.setValue(modelKey, modelValue);
        Long modelId = plugin.getModelPkID();
        if (modelId == null) {
            // With no model chosen, period, org and account are not restored.
            return;
        }
        String modelMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
        if (StringUtils.isNotEmpty(modelMsg)) {
            // When the model check returns a message, it is shown and the restore stops before any
            // model-dependent field is set.
            getView().showTipNotification(modelMsg);
            return;
        }
        // 按模型重建期间、组织、科目的实体与过滤
        plugin.getFilter(modelId);
        plugin.registDynamicProps(model.getDataEntityType());
        afterModelSet.apply((DynamicObject) model.getValue(modelKey));
        FAFReportDynFieldClass.AbstractPeriod<?> period = plugin.getCurrentDimensionType();
        // The date-range control receives the saved date range; any other period control receives
        // the saved period value.
        Object value = period.getControlKey().equals(plugin.getDATERANGE()) ? dateRangeValue : periodValue;
        if (value != null) {
            period.setValue(value);
        }
        // Org and account are restored only when the plugin defines their keys and the scheme
        // holds a value for them.
        if (plugin.getORG() != null && orgValue != null) {
            model.setValue(plugin.getORG(), orgValue);
        }
        if (plugin.getACCOUNT() != null && accountValue != null) {
            model.setValue(plugin.getACCOUNT(), accountValue);
        }
    }
}
