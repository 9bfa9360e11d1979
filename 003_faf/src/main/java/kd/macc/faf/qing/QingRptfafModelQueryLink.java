/*
 * Hyperlink handler for a Qing custom table that opens the model query report filtered by
 * dimension values. initParams declares four string parameters: system number, model number,
 * dimension numbers and dimension values. jump loads the model matching both numbers and maps
 * dimension numbers to dimension ids through the model's dimension entries. It then builds a
 * QFilter that starts with collectstatus = 1 and adds one equality per dimension, typed by the
 * dimension's primary key type, and opens FAFModelQueryRptPlugin. A model that is not found shows
 * a tip, and any exception is logged and shown as an error notification.
 */
package kd.macc.faf.qing;

import com.alibaba.fastjson.JSONArray;
import com.kingdee.bos.qing.api.customtable.interfaces.CustomHyperLinkAccessor;
import com.kingdee.bos.qing.api.customtable.model.CustomHyperParam;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.fas.FAFIndexBusinessHelper;

public  class QingRptfafModelQueryLink implements CustomHyperLinkAccessor {


    private static final Log logger = LogFactory.getLog(QingRptfafModelQueryLink.class);

    private static final String P_SYSTEM="p1_system";
    private static final String P_MODEL="p2_model";
    private static final String P_PARAMKEY="p3_number";
    private static final String P_PARAMVALUE="p4_value";

    public QingRptfafModelQueryLink() {
    }

    @Override
    public Map<String, CustomHyperParam> initParams() {
        // LinkedHashMap keeps the parameters in declaration order.
        Map<String, CustomHyperParam> map = new LinkedHashMap<>();
        map.put(P_SYSTEM, builParam(P_SYSTEM, ResManager.loadKDString("分析体系.编码", "FAFModelQueryLink_0", "macc-faf-formplugin")));
        map.put(P_MODEL, builParam(P_MODEL, ResManager.loadKDString("分析模型.编码", "FAFModelQueryLink_1", "macc-faf-formplugin")));
        map.put(P_PARAMKEY, builParam(P_PARAMKEY, ResManager.loadKDString("过滤条件.维度编码", "FAFModelQueryLink_2", "macc-faf-formplugin")));
        map.put(P_PARAMVALUE, builParam(P_PARAMVALUE, ResManager.loadKDString("过滤条件.维度值", "FAFModelQueryLink_3", "macc-faf-formplugin")));
        return map;
    }

    /**
     * Custom data link method.
     * @param params params
     * @param context inner variables; view - current form view
     */
    @Override
    public void jump(final Map<String, CustomHyperParam> params, final Map<String, Object> context) {
        IFormView view = (IFormView) context.get("view");
        try {
            Object systemnumber = params.get(P_SYSTEM).getValue(); // 分析体系
            Object modelnumber = params.get(P_MODEL).getValue(); // 分析模型
            // The model must match both the analysis system number and its own number.
            QFilter filter = new QFilter("analysis_system.number", "=", systemnumber).and("number", "=", modelnumber);
            DynamicObject dyModel = BusinessDataServiceHelper.loadSingle("pa_analysismodel", filter.toArray());
            if (dyModel == null) {
                view.showTipNotification(String.format("分析模型(%1$s)不存在。", modelnumber));
                return;
            }
            // Keys are dimension ids, not numbers, and values are the raw strings from the link.
            Map<Object, String> filterParams = parseKeyVal(dyModel, params);
            logger.info("[faf] qingrpt query params" + filterParams);
            Map<Object, DynamicObject> dimensions = getDimensions(filterParams.keySet());
            // Only rows with collect status 1 are ever queried; dimension conditions are added to
            // this filter with and.
            QFilter qFilter = new QFilter("collectstatus", "=", 1);
            Set<Map.Entry<Object, String>> entries = filterParams.entrySet();
            for (Map.Entry<Object, String> entry : entries) {
                DynamicObject dimension = dimensions.get(entry.getKey());
                Class<?> primaryKeyType = FAFIndexBusinessHelper
                        .getDimensionPrimaryKeyType(dimension);
                if (primaryKeyType == Date.class) {
                    // Parses text in the java.util.Date toString layout (English weekday and
                    // month, time, zone offset, year); a mismatch throws and is caught below.
                    Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).parse(entry.getValue());
                    qFilter.and(dimension.getString("number"), "=", date);
                } else if (primaryKeyType == Long.class) {
                    String value = entry.getValue();
                    // String.valueOf turns a missing value into "null", which becomes 0 here
                    // instead of a parse error.
                    if (!StringUtils.equals("null", value)) {
                        qFilter.and(dimension.getString("number"), "=", Long.valueOf(value));
                    } else {
                        qFilter.and(dimension.getString("number"), "=", 0L);
                    }
                } else if (primaryKeyType == String.class) {
                    qFilter.and(dimension.getString("number"), "=", entry.getValue());
                }
            }
            FAFModelQueryRptPlugin.openBy(view, dyModel.getPkValue(), qFilter);
        } catch (Exception ex) {
            logger.error("faf link query data erro", ex);
            // Any failure in parsing or loading ends here, so the report is not opened.
            view.showErrorNotification(String.format("入参解析发生错误,请检查报表配置信息: %s", ex.getMessage()));
        }
    }

    private Map<Object, DynamicObject> getDimensions(Set<Object> pkvalueSet) {
        // Returns the dimensions keyed by primary key, matching the ids produced by parseKeyVal.
        return BusinessDataServiceHelper.loadFromCache(pkvalueSet.toArray(), "pa_dimension");
    }

    private Map<Object, String> parseKeyVal(final DynamicObject dyModel, final Map<String, CustomHyperParam> params) {
        DynamicObjectCollection dEntrys = dyModel.getDynamicObjectCollection("dimension_entry");
        @SuppressWarnings ("unchecked")
        Map<String, Object> collect = (Map<String, Object>) dEntrys.stream().collect(
                Collectors.toMap(dyn -> dyn.getString("dimension.number"), dynamicObject -> dynamicObject.get("dimension.id")));
        Map<Object, String> filterParams = new LinkedHashMap<>();
        Object keyObj = params.get(P_PARAMKEY).getValue();
        Object valObj = params.get(P_PARAMVALUE).getValue();
        // A single key maps its number to an id; an unknown number gives a null key.
        if (keyObj instanceof String) {
            // Map the dimension number to its id, as the array branch does
            filterParams.put(collect.get(keyObj), String.valueOf(valObj));
        } else {
            // With several keys, each array element is an object whose "_value" holds the
            // dimension number.
            JSONArray arrKey = (JSONArray) keyObj;
            for (int i = 0; i < arrKey.size(); i++) {
                String key = arrKey.getJSONObject(i).getString("_value");
                if (valObj instanceof JSONArray) {
                    JSONArray arrVal = (JSONArray) valObj;
                    // Values pair with keys by index; keys beyond the value array's length are
                    // skipped, and an unknown key throws.
                    if (arrVal.size() > i) {
                        String val = arrVal.getJSONObject(i).getString("_value");
                        if (!collect.containsKey(key)) {
                            throw new KDBizException(String.format("入参错误, %s 不存在", key));
                        }
                        filterParams.put(collect.get(key), val);
                    }
                } else {
                    // A scalar value with an array of keys applies only to the first key; for
                    // example, keys [org, account] with value "100" give {orgId: "100"}.
                    if (i == 0) {
                        filterParams.put(collect.get(key), String.valueOf(valObj));
                    }
                }
            }
        }
        return filterParams;
    }

    private CustomHyperParam builParam(final String name, final String alias) {
        CustomHyperParam param = new CustomHyperParam(name, alias, true);
        // Every link parameter is declared as a string type.
        param.setParamType(CustomHyperParam.ParamType.String_Type);
        return param;
    }
}
