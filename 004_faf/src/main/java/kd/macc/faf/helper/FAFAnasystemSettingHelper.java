/*
 * Seeds and inspects the setup of an analysis system. It counts the dimensions, measures, analysis
 * models, mapping relationships and sync schemas that point at a system id. It also presets the
 * default org, period and account dimensions and five default measures for that system. The preset
 * method first reads which default numbers already exist, builds only the missing records through
 * the private create methods, and saves them. Dimensions are saved before measures because the
 * quarter-to-date and year-to-date builders look up the stored period dimension and current-period
 * measure by number. Each created record is stamped with the current user, the current time, the
 * system id and the default flag.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.designer.FAFEntityMetadata;

public class FAFAnasystemSettingHelper {

    /**
     * Field numbers, in this order, for which each default dimension gets one entry row describing
     * that field of its source entity.
     */
    public static final String[] defaultFields = new String[]{"name", "number"};

    /**
     * Loads the setting by primary key through the cached single load, using the
     * pa_anasystemsetting entity type.
     */
    public static DynamicObject getAnasystemSettingById(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, EntityMetadataCache.getDataEntityType("pa_anasystemsetting"));
    }

    /**
     * 获取当前模型下的各属性节点的数量
     */
    public static Map<String, Integer> getAnaSystemEachPropertyCount(Long systemId) {
        // Keys are the entity names queried below and values are how many rows of each reference
        // the system. The link field differs per entity (system, analysis_system, anasystem,
        // model), so a renamed link field must be changed here too. Only the id property is
        // loaded, since only the map sizes are used. A system with no related rows gives 0 for
        // every key, e.g. {pa_dimension=0, pa_measure=0, ...}.
        Map<String, Integer> propertyMap = new HashMap<>();
        // 维度
        Map<Object, DynamicObject> dimensionIds = BusinessDataServiceHelper
                .loadFromCache("pa_dimension", "id",
                        new QFilter[]{new QFilter("system", "=", systemId)}, null);
        propertyMap.put("pa_dimension", dimensionIds.size());
        // 度量
        Map<Object, DynamicObject> measureIds = BusinessDataServiceHelper
                .loadFromCache("pa_measure", "id",
                        new QFilter[]{new QFilter("system", "=", systemId)}, null);
        propertyMap.put("pa_measure", measureIds.size());
        // 分析模板
        Map<Object, DynamicObject> moduleIds = BusinessDataServiceHelper
                .loadFromCache("pa_analysismodel", "id",
                        new QFilter[]{new QFilter("analysis_system", "=", systemId)}, null);
        propertyMap.put("pa_analysismodel", moduleIds.size());
        // 映射关系
        Map<Object, DynamicObject> mappingIds = BusinessDataServiceHelper
                .loadFromCache("pa_mappingrelationship", "id",
                        new QFilter[]{new QFilter("anasystem", "=", systemId)}, null);
        propertyMap.put("pa_mappingrelationship", mappingIds.size());
        // 同步模式
        Map<Object, DynamicObject> syncSchemaIds = BusinessDataServiceHelper
                .loadFromCache("pa_syncdataschema", "id",
                        new QFilter[]{new QFilter("model", "=", systemId)}, null);
        propertyMap.put("pa_syncdataschema", syncSchemaIds.size());
        return propertyMap;
    }

    /**
     * 预设当前模型下的默认维度和度量
     */
    public static void presetDefaultDimAndMeasureUnderCurrentAnaSystem(Long anaSystemId) {
        // 维度预设数据
        QFilter dimNumberFilter = new QFilter("number", "in",
                new ArrayList<>(Arrays.asList("org", "period", "account")));
        // Shared by both existence queries so that each sees only this system's records; a default
        // number present in another system does not stop it being created here.
        QFilter anaSystemFilter = new QFilter("system", "=", anaSystemId);
        // 已经存在的维度
        List<String> existDefaultDimNumber = BusinessDataServiceHelper.loadFromCache("pa_dimension", "number",
                        new QFilter[]{dimNumberFilter, anaSystemFilter})
                .values().stream().map(dy -> dy.getString("number"))
                .collect(Collectors.toList());
        // Only the missing defaults are built, so a second call on a system that already has all
        // three saves nothing. For example, if only period exists, org and account are created.
        List<DynamicObject> saveDimensionList = new ArrayList<>();
        if (!existDefaultDimNumber.contains("org")) {
            saveDimensionList.add(createDimOfOrg(anaSystemId));
        }
        if (!existDefaultDimNumber.contains("period")) {
            saveDimensionList.add(createDimOfPeriod(anaSystemId));
        }
        if (!existDefaultDimNumber.contains("account")) {
            saveDimensionList.add(createDimOfAccount(anaSystemId));
        }
        // Skips the save call when all three dimensions already exist.
        if (saveDimensionList.size() != 0) {
            // Must be stored before the measures are built, because createMeasureOfQTD and
            // createMeasureOfYTD query this system's period dimension by number.
            SaveServiceHelper.save(saveDimensionList.toArray(new DynamicObject[0]));
        }
        // 度量预设数据
        QFilter measureNumberFilter = new QFilter("number", "in",
                new ArrayList<>(Arrays.asList("current_period", "ending_balance", "beginning_balance",
                        "quarter_to_date", "year_to_date")));
        // 已经存在的度量
        List<String> existDefaultMeasureNumber = BusinessDataServiceHelper.loadFromCache("pa_measure",
                        "number", new QFilter[]{measureNumberFilter, anaSystemFilter})
                .values().stream().map(dy -> dy.getString("number"))
                .collect(Collectors.toList());
        List<DynamicObject> saveMeasureList = new ArrayList<>();
        // 本期度量需先保存，本季累计和本年累计会引用它
        if (!existDefaultMeasureNumber.contains("current_period")) {
            // Saved on its own rather than added to the batch list. If current_period already
            // existed, the later lookups find the stored record instead.
            SaveServiceHelper.save(new DynamicObject[]{createCommonMeasure(
                    ResManager.loadKDString("本期", "FAFAnasystemSettingHelper_0",
                            "macc-faf-common"),
                    "current_period", anaSystemId)});
        }
        // Beginning and ending balance are basic measures from createCommonMeasure that differ
        // only in name and number. Their names are localized resources loaded by the resource ids
        // shown.
        if (!existDefaultMeasureNumber.contains("beginning_balance")) {
            saveMeasureList.add(createCommonMeasure(
                    ResManager.loadKDString("期初", "FAFAnasystemSettingHelper_1",
                            "macc-faf-common"),
                    "beginning_balance", anaSystemId));
        }
        if (!existDefaultMeasureNumber.contains("ending_balance")) {
            saveMeasureList.add(createCommonMeasure(
                    ResManager.loadKDString("期末","FAFAnasystemSettingHelper_2", "macc-faf-common"),
                    "ending_balance", anaSystemId));
        }
        if (!existDefaultMeasureNumber.contains("quarter_to_date")) {
            saveMeasureList.add(createMeasureOfQTD(anaSystemId));
        }
        if (!existDefaultMeasureNumber.contains("year_to_date")) {
            saveMeasureList.add(createMeasureOfYTD(anaSystemId));
        }
        // The remaining measures, up to four, go out in one save call; nothing is saved when all
        // of them already exist.
        if (saveMeasureList.size() != 0) {
            SaveServiceHelper.save(saveMeasureList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Builds an unsaved calculated year-to-date measure over the current_period measure,
     * aggregated on the period dimension by the periodyear attribute. It reads both referenced ids
     * from the database, so this system's current_period measure and period dimension must already
     * be saved.
     */
    private static DynamicObject createMeasureOfYTD(Long anaSystemId) {
        DynamicObject periodDimension = BusinessDataServiceHelper.newDynamicObject("pa_measure");
        periodDimension.set("number", "year_to_date");
        periodDimension.set("name", ResManager.loadKDString("本年累计",
                "FAFAnasystemSettingHelper_3", "macc-faf-common"));
        periodDimension.set("status", "C");//状态：已重建
        periodDimension.set("creator", RequestContext.get().getCurrUserId());
        periodDimension.set("enable", "1");
        periodDimension.set("createtime", new Date());
        // Links the record to its analysis system, which is the field the existence queries and
        // the id lookups filter on.
        periodDimension.set("system", anaSystemId);
        periodDimension.set("isdefault", "1");
        periodDimension.set("measuretype", "2");//计算度量
        periodDimension.set("aggregationtype", "1");//总和
        periodDimension.set("situationtype", "0");//无
        periodDimension.set("systemsource", "0");
        // 度量项
        QFilter calcMeasureNumberFilter = new QFilter("number", "=", "current_period");
        QFilter anaSystemFilter = new QFilter("system", "=", anaSystemId);
        // Stores the id of this system's current_period measure as the measure this one is
        // calculated from.
        Long currentPeriodFid = BusinessDataServiceHelper.loadSingle("pa_measure", "id",
                new QFilter[]{calcMeasureNumberFilter, anaSystemFilter}).getLong("id");
        periodDimension.set("measure", currentPeriodFid);
        // 聚合维度
        QFilter aggNumberFilter = new QFilter("number", "=", "period");
        Long periodFid = BusinessDataServiceHelper.loadSingle("pa_dimension", "id",
                new QFilter[]{aggNumberFilter, anaSystemFilter}).getLong("id");
        periodDimension.set("dimension", periodFid);
        // dimensionattr holds the display names and dimensionattrnb the matching attribute
        // numbers. When there are several attributes, both are comma-separated lists in the same
        // order.
        periodDimension.set("dimensionattr", ResManager.loadKDString("会计年度",
                "FAFAnasystemSettingHelper_4", "macc-faf-common"));
        periodDimension.set("dimensionattrnb", "periodyear");

        return periodDimension;
    }

    /**
     * Matches createMeasureOfYTD except for the number, the name and the aggregation attributes.
     * Here there are two attributes, year then quarter, kept in matching order in both attribute
     * fields.
     */
    private static DynamicObject createMeasureOfQTD(Long anaSystemId) {
        DynamicObject periodDimension = BusinessDataServiceHelper.newDynamicObject("pa_measure");
        periodDimension.set("number", "quarter_to_date");
        periodDimension.set("name", ResManager.loadKDString("本季累计",
                "FAFAnasystemSettingHelper_5", "macc-faf-common"));
        periodDimension.set("status", "C");//状态：已重建
        periodDimension.set("creator", RequestContext.get().getCurrUserId());
        periodDimension.set("enable", "1");
        periodDimension.set("createtime", new Date());
        periodDimension.set("system", anaSystemId);
        periodDimension.set("isdefault", "1");
        periodDimension.set("measuretype", "2");//计算度量
        periodDimension.set("aggregationtype", "1");//总和
        periodDimension.set("situationtype", "0");//无
        periodDimension.set("systemsource", "0");
        // 度量项
        QFilter calcMeasureNumberFilter = new QFilter("number", "=", "current_period");
        QFilter anaSystemFilter = new QFilter("system", "=", anaSystemId);
        Long currentPeriodFid = BusinessDataServiceHelper.loadSingle("pa_measure", "id",
                new QFilter[]{calcMeasureNumberFilter, anaSystemFilter}).getLong("id");
        periodDimension.set("measure", currentPeriodFid);
        // 聚合维度
        QFilter aggNumberFilter = new QFilter("number", "=", "period");
        Long periodFid = BusinessDataServiceHelper.loadSingle("pa_dimension", "id",
                new QFilter[]{aggNumberFilter, anaSystemFilter}).getLong("id");
        periodDimension.set("dimension", periodFid);
        periodDimension.set("dimensionattr", ResManager.loadKDString("会计年度,会计季度",
                "FAFAnasystemSettingHelper_6", "macc-faf-common"));
        periodDimension.set("dimensionattrnb", "periodyear,periodquarter");

        return periodDimension;
    }

    /**
     * Builds an unsaved basic measure with the given name and number. Unlike the calculated
     * measures, it sets no aggregation type, source measure or aggregation dimension.
     */
    private static DynamicObject createCommonMeasure(String name, String number, Long anaSystemId) {
        DynamicObject periodDimension = BusinessDataServiceHelper.newDynamicObject("pa_measure");
        periodDimension.set("number", number);
        periodDimension.set("name", name);
        periodDimension.set("status", "C");//状态：已重建
        periodDimension.set("creator", RequestContext.get().getCurrUserId());
        periodDimension.set("enable", "1");
        periodDimension.set("createtime", new Date());
        periodDimension.set("system", anaSystemId);
        periodDimension.set("isdefault", "1");
        periodDimension.set("measuretype", "1");//基础度量
        periodDimension.set("situationtype", "0");//无
        periodDimension.set("systemsource", "0");
        return periodDimension;
    }

    /**
     * Builds an unsaved basic dimension sourced from bd_accountview and grouped by account table,
     * with one entry row per default field.
     */
    private static DynamicObject createDimOfAccount(Long anaSystemId) {
        DynamicObject accountDimension = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
        accountDimension.set("number", "account");
        accountDimension.set("name", ResManager.loadKDString("会计科目",
                "FAFAnasystemSettingHelper_7", "macc-faf-common"));
        accountDimension.set("status", "C");//状态：已重建
        accountDimension.set("creator", RequestContext.get().getCurrUserId());
        accountDimension.set("enable", "1");
        accountDimension.set("createtime", new Date());
        accountDimension.set("system", anaSystemId);
        accountDimension.set("isdefault", "1");
        accountDimension.set("dimensiontype", "1");//基础维度
        // dimensionsource stores, as a string, the id of the bos_entityobject record whose number
        // is bd_accountview.
        String accountEntityFid = BusinessDataServiceHelper.loadSingle("bos_entityobject", "id",
                new QFilter("number", "=", "bd_accountview").toArray()).getString("id");
        accountDimension.set("dimensionsource", accountEntityFid);//维度来源
        accountDimension.set("typefield", "accounttable");//分组字段视图
        accountDimension.set("grouptype", "bd_accounttable");//分组类型
        accountDimension.set("systemsource", "0");//系统内置：否

        // 预置一个会计科目表
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("bd_accounttable", new QFilter[]{}, "id", 1);
        // group_id is set to null when no account table exists.
        accountDimension.set("group_id", primaryKeys.stream().findFirst().orElseGet(() -> null));

        DynamicObjectCollection periodDimensionEntryEntity = accountDimension.
                getDynamicObjectCollection("dimensionentryentity");
        // The source entity's field metadata supplies the display name, field number and data type
        // for each entry row.
        FAFEntityMetadata entityMetadata = new FAFEntityMetadata("bd_accountview");

        for (String defaultField : defaultFields) {
            // The row is added before the lookup, so a default field that the metadata does not
            // resolve still leaves a row with these three fields unset.
            DynamicObject dynamicObject = periodDimensionEntryEntity.addNew();
            FAFEntityMetadata.RefFieldProp refFieldProp = entityMetadata.getRefFieldProp(defaultField);
            if (refFieldProp != null) {
                dynamicObject.set("fieldname", refFieldProp.getDisplayName());
                dynamicObject.set("fieldnumber", refFieldProp.getName());
                dynamicObject.set("datatype", refFieldProp.getType());
            }
        }

        return accountDimension;
    }

    /**
     * Builds the period dimension the same way as the account one, sourced from bd_period and
     * grouped by bd_period_type. createMeasureOfQTD and createMeasureOfYTD later find it by its
     * number, period.
     */
    private static DynamicObject createDimOfPeriod(Long anaSystemId) {
        DynamicObject periodDimension = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
        periodDimension.set("number", "period");
        periodDimension.set("name", ResManager.loadKDString("会计期间",
                "FAFAnasystemSettingHelper_8", "macc-faf-common"));
        periodDimension.set("status", "C");//状态：已重建
        periodDimension.set("creator", RequestContext.get().getCurrUserId());
        periodDimension.set("enable", "1");
        periodDimension.set("createtime", new Date());
        periodDimension.set("system", anaSystemId);
        periodDimension.set("isdefault", "1");
        periodDimension.set("dimensiontype", "1");//基础维度
        String periodEntityFid = BusinessDataServiceHelper.loadSingle("bos_entityobject", "id",
                new QFilter("number", "=", "bd_period").toArray()).getString("id");
        periodDimension.set("dimensionsource", periodEntityFid);//维度来源
        periodDimension.set("typefield", "periodtype");//分组字段视图
        periodDimension.set("grouptype", "bd_period_type");//分组类型
        periodDimension.set("systemsource", "0");//系统内置：否

        // 预置一个会计期间表
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("bd_period_type", new QFilter[]{}, "id", 1);
        periodDimension.set("group_id", primaryKeys.stream().findFirst().orElseGet(() -> null));

        DynamicObjectCollection periodDimensionEntryEntity = periodDimension.getDynamicObjectCollection("dimensionentryentity");
        FAFEntityMetadata entityMetadata = new FAFEntityMetadata("bd_period");

        for (String defaultField : defaultFields) {
            DynamicObject dynamicObject = periodDimensionEntryEntity.addNew();
            FAFEntityMetadata.RefFieldProp refFieldProp = entityMetadata.getRefFieldProp(defaultField);
            if (refFieldProp != null) {
                dynamicObject.set("fieldname", refFieldProp.getDisplayName());
                dynamicObject.set("fieldnumber", refFieldProp.getName());
                dynamicObject.set("datatype", refFieldProp.getType());
            }
        }

        return periodDimension;
    }

    /**
     * Builds the organization dimension from bos_org. Unlike the period and account dimensions, it
     * sets no group field, group type or group id.
     */
    private static DynamicObject createDimOfOrg(Long anaSystemId) {
        DynamicObject orgDimension = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
        orgDimension.set("number", "org");
        orgDimension.set("name", ResManager.loadKDString("组织",
                "FAFAnasystemSettingHelper_9", "macc-faf-common"));
        orgDimension.set("status", "C");//状态：已重建
        orgDimension.set("creator", RequestContext.get().getCurrUserId());
        orgDimension.set("enable", "1");
        orgDimension.set("createtime", new Date());
        orgDimension.set("system", anaSystemId);
        orgDimension.set("isdefault", "1");
        orgDimension.set("dimensiontype", "1");//基础维度
        orgDimension.set("systemsource", "0");//系统内置：否
        String orgEntityFid = BusinessDataServiceHelper.loadSingle("bos_entityobject", "id",
                new QFilter("number", "=", "bos_org").toArray()).getString("id");
        orgDimension.set("dimensionsource", orgEntityFid);//维度来源

        DynamicObjectCollection dynamicObjectCollection = orgDimension.getDynamicObjectCollection("dimensionentryentity");
        FAFEntityMetadata entityMetadata = new FAFEntityMetadata("bos_org");

        for (String defaultField : defaultFields) {
            DynamicObject dynamicObject = dynamicObjectCollection.addNew();
            FAFEntityMetadata.RefFieldProp refFieldProp = entityMetadata.getRefFieldProp(defaultField);
            if (refFieldProp != null) {
                dynamicObject.set("fieldname", refFieldProp.getDisplayName());
                dynamicObject.set("fieldnumber", refFieldProp.getName());
                dynamicObject.set("datatype", refFieldProp.getType());
            }
        }

        return orgDimension;
    }
}
