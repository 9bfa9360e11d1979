/*
 * Reads data source configuration records and turns their settings into query filters, filter
 * maps, dimension metadata and enum mappings. parseQFilter is the core: it rebuilds the stored
 * filter-condition JSON against the source entity's metadata and, for data source types 1 and 2,
 * adds a book type condition. queryDataSourceFiltersByIds applies it to many records, and
 * queryOneDataSourceFilterById takes the first result. getDimensionFromId maps a record's type to
 * an OLAP service enum and asks that service for all dimensions, using the record's parameter tag.
 */
package kd.macc.faf.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.model.impl.DataSourceConfigModel;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;
import kd.macc.faf.olap.driver.OlapRequestParam;
import kd.macc.faf.olap.driver.ParamBuilder;
import kd.macc.faf.olap.driver.RequestFactoryBuilder;

public class FAFDataSourceConfigHelper {

    public static String queryEntityById(Object id) {
        DynamicObject dataSource = loadData(id);
        return queryEntity(dataSource);
    }

    /**
     * Returns the primary key of the referenced entity as text, or null when the record has no
     * entity set.
     */
    public static String queryEntity(DynamicObject dataSource) {
        DynamicObject entityObj = dataSource.getDynamicObject("entity_number");
        if (entityObj == null) {
            return null;
        }
        return String.valueOf(entityObj.getPkValue());
    }

    public static DynamicObject loadData(Object id) {
        return BusinessDataServiceHelper.loadSingle(id,
                EntityMetadataCache.getDataEntityType("pa_datasourceconfig"));
    }

    /**
     * Passes one id through the batch method and returns its filter, or null when the record
     * yields no filter.
     */
    public static QFilter queryOneDataSourceFilterById(Long dataSourceId) {
        Map<Long, QFilter> filterMap = queryDataSourceFiltersByIds(dataSourceId);
        return filterMap.values().stream().findFirst().orElse(null);
    }


    public static Map<Long, QFilter> queryDataSourceFiltersByIds(Object... ids) {
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(ids, "pa_datasourceconfig");
        // LinkedHashMap keeps the iteration order of the loaded map, which decides what
        // queryOneDataSourceFilterById treats as first.
        LinkedHashMap<Long, QFilter> qFilterMap = new LinkedHashMap<>();
        for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : dynamicObjectMap.entrySet()) {
            DynamicObject dynamicObject = objectDynamicObjectEntry.getValue();
            Long dataSourceId = dynamicObject.getLong("id");
            QFilter qFilter = parseQFilter(dynamicObject);
            // Records whose parse yields null are left out, so the map can have fewer entries than
            // the ids given.
            if (qFilter != null) {
                qFilterMap.put(dataSourceId, qFilter);
            }
        }
        return qFilterMap;
    }

    public static QFilter parseQFilter(DynamicObject dy) {
        QFilter qFilter = null;
        DynamicObject entity = dy.getDynamicObject("entity_number");
        String filterJson = dy.getString("entityfilter_tag");
        // An empty filter JSON skips this block and leaves qFilter null until the book type step.
        // The JSON is built against the entity named by entity_number, so that reference must be
        // set whenever a filter is stored.
        if (StringUtils.isNotEmpty(filterJson)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            MainEntityType number = EntityMetadataCache.getDataEntityType(entity.getString("number"));
            FilterBuilder filterBuilder = new FilterBuilder(number, filterCondition);
            filterBuilder.buildFilter(false);
            qFilter = filterBuilder.getQFilter();
        }
        String dsType = dy.getString("datasource_type");
        // 数据源类型为1或2时，若设置了账簿类型，则追加账簿类型过滤
        if ("1".equals(dsType) || "2".equals(dsType)) {
            DynamicObject accountbookstype = dy.getDynamicObject("accountbookstype");
            if (accountbookstype != null){
                QFilter booktype = new QFilter("booktype", "=", accountbookstype.getPkValue());
                if (qFilter != null) {
                    qFilter.and(booktype);
                } else {
                    qFilter = booktype;
                }
            }
        }
        return qFilter;
    }

    /**
     * Keeps only records flagged issystem and formats each as name(number). For example, name
     * Ledger and number DS01 give Ledger(DS01); ids of other records add nothing.
     */
    public static List<String> filterIsSystemDataSourceNameNumberListAmountPrimaryKeys(Object[] primaryKeyValues) {
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "pa_datasourceconfig");
        return dynamicObjectMap.values().stream()
                .filter(dy -> dy.getBoolean("issystem"))
                .map(dy -> String.format("%s(%s)", dy.getString("name"), dy.getString("number")))
                .collect(Collectors.toList());
    }

    /**
     * Copies the cached record into a new DataSourceConfigModel through loadFromDynamicObject.
     */
    public static DataSourceConfigModel getDataSource(Long datasourceId) {
        DataSourceConfigModel dataSourceConfigModel = new DataSourceConfigModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(datasourceId, "pa_datasourceconfig");
        dataSourceConfigModel.loadFromDynamicObject(dynamicObject);
        return dataSourceConfigModel;
    }

    /**
     * key: 维度编码
     * value: 成员编码集合
     */
    public static Map<String, Set<String>> getDatasourceFilters(Long datasourceId) {
        DataSourceConfigModel dataSource = getDataSource(datasourceId);
        List<DataSourceConfigModel.FilterEntry> filterEntries = dataSource.getFilterEntries();
        // Each filter entry needs a distinct dimension number and a non-null member set, since
        // Collectors.toMap throws on duplicate keys and on null values.
        Map<String, Set<String>> collect = filterEntries.stream().collect(Collectors.toMap(
                DataSourceConfigModel.FilterEntry::getDimNumber,
                DataSourceConfigModel.FilterEntry::getMemberNumbers));
        return collect;
    }

    /**
     * 获取所有的维度
     */
    public static Collection<OlapServerDimemsionMetaInfo> getDimensionFromId(Long datasourceId) {
        DynamicObject dynamicObject
                = BusinessDataServiceHelper.loadSingleFromCache(datasourceId, "pa_datasourceconfig");
        String type = dynamicObject.getString("datasource_type");
        // A type with no matching OLAP service enum returns an empty list instead of failing, so
        // records of other types yield no dimensions.
        OlapFromServiceEnum anEnum = OlapFromServiceEnum.getEnum(type);
        if (anEnum == null) {
            return Collections.emptyList();
        }
        String paramsrcTag = dynamicObject.getString("paramsrc_tag");
        return getDimensionFromParamSetting(anEnum, paramsrcTag);
    }


    public static Collection<OlapServerDimemsionMetaInfo> getDimensionFromParamSetting(
            OlapFromServiceEnum olapFromServiceEnum, String paramsrc) {
        // Builds the request parameters once from the stored parameter text. The lambda passed on
        // ignores its argument and always returns this prebuilt object.
        OlapRequestParam requestParam = ParamBuilder.getParam(olapFromServiceEnum, paramsrc);
        Map<String, OlapServerDimemsionMetaInfo> allDim = RequestFactoryBuilder.
                getAllDim(olapFromServiceEnum, param -> requestParam);
        // Returns the values view of the map, so callers get each dimension's metadata without its
        // key.
        return allDim.values();
    }

    public static ImportSystemSourceTypeEnum transformDataSourceEnumToImportSystemSourceEnum(DataSourceTypeEnum dataSourceTypeEnum) {
        // Only BCM and EPM have counterparts, and every other data source type raises
        // KDBizException. A null argument throws NullPointerException from the switch itself.
        switch (dataSourceTypeEnum) {
            case BCM:
                return ImportSystemSourceTypeEnum.BCM;
            case EPM:
                return ImportSystemSourceTypeEnum.EPM;
            default:
                throw new KDBizException("不支持的数据源类型");
        }
    }
}
