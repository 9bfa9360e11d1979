/*
 * Static helpers that turn index, model and dimension records into the pieces a query needs:
 * entity names, dimension lists and ids, enum value-to-title maps, QFilters from stored
 * filter-condition JSON or from a dimension's group settings, and ordered index ids.
 * getDimensionPrimaryKeyType and covertTypeTo work as a pair: the first picks Long, String or Date
 * for a dimension and the second coerces a raw value to that type. buildFasIndex assembles a
 * calculated FAFIndex from report parameters.
 */
package kd.macc.faf.fas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.DefaultFilterValueSetter;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.dto.FAFDateRange;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.model.FAFIndex;

public class FAFIndexBusinessHelper {

    /**
     * 获取多个指标共同的维度
     * @param pkValues
     * @return
     */
    public static List<DynamicObject> loadAllDimensions(Object... pkValues) {
        // The first index's root dimensions start the result, and each further index narrows it
        // with retainAll, which compares by equals, leaving only the dimensions all indexes share.
        // With no arguments the result is null.
        List<DynamicObject> list = null;
        for (Object obj : pkValues) {
            FAFIndex root = FAFIndexDynamicObject.create(obj).getRoot();
            if (list == null) {
                list = root.getDimensions();
            } else {
                list.retainAll(root.getDimensions());
            }
        }
        return list;
    }

    /**
     * 获取当前指标以及其的所有子指标的维度
     * @param pkId
     * @return
     */
    public static List<Object> loadAllDimensionIds(Object pkId) {
        FAFIndex root = FAFIndexDynamicObject.create(pkId).getRoot();
        // Returns the pk value of every dimension of the index's root, in the order getDimensions
        // gives them.
        return root.getDimensions().stream()
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
    }

    /**
     * 获取模型获取模型的实体名称
     * @param dyModel 模型
     * @return 模型的实体名称
     */
    public static String getEntityNumber(DynamicObject dyModel){
        // A null model gives null and a model with an empty tablenumber throws; otherwise
        // tablenumber "x1" gives entity "pa_x1".
        if (dyModel != null) {
            String tablenumber = dyModel.getString("tablenumber");
            if (StringUtils.isNotEmpty(tablenumber)) {
                return  "pa_" + dyModel.getString("tablenumber");
            }else{
                throw  new KDBizException(ResManager.loadKDString("模型数据表不存在或未创建。","FAFIndexBusinessHelper_0", "macc-faf-business", new Object[0] ));
            }
        }
        return  null;
    }

    /**
     * 维度的动态实体
     * @param dimension 维度
     * @return 维度的动体实体
     */
    public static String getBasedataByDimension(DynamicObject dimension) {
        // Base-data dimensions name their own source entity, while assistant-data dimensions all
        // share bos_assistantdata_detail; every other type returns null.
        String dimensiontype = dimension.getString("dimensiontype");
        if(FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)){
            return  dimension.getString("dimensionsource_id");
        }
        if(FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)){
            return  "bos_assistantdata_detail";
        }
        return  null;
    }

    public static Map<String, Map<Object, String>> getEnumDimMap(Map<Object, DynamicObject> dimensionMap) {
        // Only DENUMS dimensions are kept. The result maps each one's number to a value-to-title
        // map built from its entryentityenums rows.
        List<DynamicObject> enumDimList = dimensionMap.values().stream().filter(dy -> FAFDimensionTypeEnum.DENUMS.eqScene(dy.getString("dimensiontype")))
                .collect(Collectors.toList());
        Map<String, Map<Object, String>> result = new HashMap<>(enumDimList.size());
        for (DynamicObject enumDimDy : enumDimList) {
            DynamicObjectCollection enumValueCol = enumDimDy.getDynamicObjectCollection("entryentityenums");
            // Two rows with the same value in one dimension make Collectors.toMap throw
            // IllegalStateException.
            Map<Object, String> collect = enumValueCol.stream().collect(Collectors.toMap(row -> row.get("value"), row -> row.getString("title")));
            result.put(enumDimDy.getString("number"), collect);
        }
        return result;
    }

    public static List<QFilter> getIndexModelQFilter(DynamicObject model, String conditionJson) {
        String entityNumber = getEntityNumber(model);
        return getIndexModelQFilter(entityNumber, conditionJson);
   }

    public static List<QFilter> getIndexModelQFilter(String entityNumber, String conditionJson) {
        // The list holds at most one filter, and it is empty when the JSON is empty or yields no
        // filter.
        if(StringUtils.isEmpty(conditionJson)){
            return  new ArrayList<>(0);
        }
        ArrayList<QFilter> list = new ArrayList<>(1);
        QFilter qFilter = getIndexModelSimpleQFilter(entityNumber, conditionJson);
        if(qFilter != null){
            list.add(qFilter);
        }
        return  list;
    }

    public static QFilter getIndexModelSimpleQFilter(String entityNumber, String conditionJson) {
        try {
            if(StringUtils.isEmpty(conditionJson)){
                return  null;
            }
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            for (SimpleFilterRow simpleFilterRow : filterRow) {
                String fieldName = simpleFilterRow.getFieldName();
                // Only the part before the first dot is kept, e.g. "org.number" becomes "org", so
                // the row filters on the field itself.
                int charIndex = fieldName.indexOf(".");
                if(charIndex >-1){
                    simpleFilterRow.setFieldName(fieldName.substring(0,charIndex));

                    // For such dotted fields, compare type "9" is replaced by "83" with the single
                    // value "0"; other compare types keep their values.
                    if("9".equals(simpleFilterRow.getCompareType())){
                        simpleFilterRow.setCompareType("83");
                        FilterValue filterValue = new FilterValue();
                        filterValue.setValue("0");
                        simpleFilterRow.setValue(Collections.singletonList(filterValue));
                    }
                }
            }

            // The value callback prefers the row's base-data ids, taking each FilterValue's value,
            // and falls back to the default setter when there are none.
            FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), filterCondition, simpleFilterRow1 -> {
                List<FilterValue> baseDataIds = simpleFilterRow1.getBaseDataIds();
                if (baseDataIds.isEmpty()) {
                    return new DefaultFilterValueSetter().getFieldValue(simpleFilterRow1);
                }
                return simpleFilterRow1.getBaseDataIds().stream().map(FilterValue::getValue).collect(Collectors.toList());
            }, true, null);
            filterBuilder.buildFilter(false);
            return filterBuilder.getQFilter();
        }catch (KDBizException ex){
            throw ex;
        }
        catch (Exception ex){
            throw  new KDBizException(ResManager.loadKDString("指标“维度过滤条件”配置错误。","FAFIndexBusinessHelper_1", "macc-faf-business", new Object[0] ));
        }
    }

    public static QFilter getQFilterByDimension(DynamicObject dimension) {
        String dimensiontype = dimension.getString("dimensiontype");
        if(FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)){
            String grouptype = dimension.getString("typefield");
            Object group_id = dimension.get("group_id");
            // Base-data dimensions that have both a grouping field and a group value filter on
            // that field; a bd_period source also requires isadjustperiod to be "0".
            if (StringUtils.isNotEmpty(grouptype) && group_id != null ) {
                QFilter qFilter = new QFilter(grouptype, QCP.equals, group_id);
                if ("bd_period".equals(dimension.getString("dimensionsource_id"))) {
                    qFilter = qFilter.and("isadjustperiod", QCP.equals, "0");
                }
                return qFilter;
            }else {
                // Without grouping, only a pa_analysisperiod source gets a filter (isadjust =
                // "0"); other sources return null.
                if ("pa_analysisperiod".equals(dimension.getString("dimensionsource_id"))) {
                    return new QFilter("isadjust", QCP.equals, "0");
                }else {
                    return null;
                }

            }
        }
        if(FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)){
            // Assistant-data dimensions filter detail rows by the group of their assistantsource
            // record.
            DynamicObject assistant = dimension.getDynamicObject("assistantsource");
            return new QFilter("group", QCP.equals, assistant.getPkValue());
        }
        return  null;
    }

    public static Object covertTypeTo(String name, Class<?> primaryKeyType, Object o) {
        // Long targets keep a Long as is and parse anything else from its string form, e.g.
        // Integer 5 gives 5L. Text like "abc", or null, fails with a KDBizException naming the
        // parameter.
        if(primaryKeyType == Long.class){
            if(o instanceof Long){
                return  o;
            }
            try {
                return  Long.parseLong(String.valueOf(o));
            }catch (Exception ex){
                throw  new KDBizException(String.format(ResManager.loadKDString("参数[%s]入参类型错误。","FAFIndexBusinessHelper_2", "macc-faf-business", new Object[0] ),name));
            }
        }
        if(primaryKeyType == Date.class){
            // Date targets are parsed by FAFDateRange.toDate from the string form; every other
            // target gets String.valueOf, so null becomes "null".
            return FAFDateRange.toDate(String.valueOf(o));
        }

        return String.valueOf(o);
    }

    public static Class<?> getDimensionPrimaryKeyType(DynamicObject dimension) {
        String dimensiontype = dimension.getString("dimensiontype");
        if(FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)){
            // For base-data dimensions the key type follows the source entity's primary key:
            // VarcharProp means String, and any other key means Long.
            Object dimensionsource = dimension.getDynamicObject("dimensionsource").getPkValue();
            final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType((String) dimensionsource);
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            if(primaryKey instanceof VarcharProp){
                return  String.class;
            }
            return  Long.class;
        }else if(FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)){
            return  Long.class;
        }else if (FAFDimensionTypeEnum.OTHER.eqScene(dimensiontype)){
            return  String.class;
        }else if(FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)){
            return  String.class;
        }else if(FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)){
            return  Date.class;
        }

        // Any dimension type not matched above falls back to String.
        return  String.class;
    }

    /**
     * 按指标编码的顺序获取体系下的指标id
     */
    public static List<Long> getOrderedIndexIdsByNumbers(List<String> indexNumberList,Long systemId) {
        //保证顺序不变
        List<Long> indexIds = new ArrayList<>(16);
        QFilter numberFilter = new QFilter("number", QCP.in, indexNumberList);
        QFilter systemFilter = new QFilter("system", QCP.equals, systemId);
        // Collectors.toMap throws if the system has two indexes with the same number.
        Map<String, Long> indexNumberIdsMap =
                QueryServiceHelper.query("pa_fasindex", "id,number", new QFilter[]{numberFilter, systemFilter}).stream()
                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("id")));
        // Ids follow the order of indexNumberList. A number with no index in the system puts null
        // at its position, and a repeated number repeats its id.
        for (String indexNumber : indexNumberList) {
            indexIds.add(indexNumberIdsMap.get(indexNumber));
        }
        return  indexIds;
    }

    public static FAFIndex buildFasIndex(ReportQueryParam queryParam) {
        Map<String, Object> customParam = queryParam.getCustomParam();

        String comparisontype = (String) customParam.get("comparisontype");

        // The index named by the pkValue parameter is calculated through calculateMix, using the
        // whole parameter map and its comparisontype.
        FAFIndex fasindex = FAFIndexDynamicObject.create(customParam.get("pkValue")).calculateMix(customParam,comparisontype);
        //是否包含过程表
        String includeProcess = (String) customParam.get("includeProcess");
        // Only the exact string "false" turns off the process table; a missing or different value
        // leaves the index's own setting.
        if("false".equals(includeProcess)){
            fasindex.setIncludeProcess(false);
        }
        return  fasindex;
    }
}
