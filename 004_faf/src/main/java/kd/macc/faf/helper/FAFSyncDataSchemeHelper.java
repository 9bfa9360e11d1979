/*
 * Builds the query settings for pulling figures out of an OLAP source according to a stored sync
 * data scheme, and also lists the models and analysis models used by schemes.
 * buildOlapDataExtractingDTO loads the scheme, resolves its data source into an import system type
 * and then derives member filters. Filters start as the data source's own filter entries.
 * Organization and period ids are translated through mapping relationships into import-system
 * member numbers and intersected with them, and measure mappings then replace or add entries. The
 * filter counts it produces decide which import dimensions are fixed row keys and which vary.
 * Every method is static and no state is kept between calls.
 */
package kd.macc.faf.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.dto.FAFMappingDimensionDTO;
import kd.macc.faf.dto.MappingRelationShipDTO;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.FAFOlapSelectTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.enums.RelationShipMappingDimensionEnum;
import kd.macc.faf.model.impl.DataSourceConfigModel;
import kd.macc.faf.olap.driver.OlapRequestParam;
import kd.macc.faf.olap.driver.RequestFactoryBuilder;
import kd.macc.faf.olap.driver.bcm.BcmOlapRequestParam;
import kd.macc.faf.olap.driver.epm.EpmOlapRequestParam;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.M;

/**
 * 同步数据方案帮助方法
 */
public class FAFSyncDataSchemeHelper {

    /**
     * Reads the whole scheme record by id from the pa_syncdataschema entity, bypassing the cache
     * used by buildOlapDataExtractingDTO.
     */
    public static DynamicObject loadSingle(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pa_syncdataschema");
    }

    /**
     * 查询方案的通用公共过滤条件模型
     * @return 返回过滤条件模型，key为model或analysismodel，value为"id,name"拼接串集合
     */
    public static Map<String, LinkedHashSet<String>> queryCommonFilter(QFilter[] filters) {
        // The select list is built as every field.property pair, so here it becomes
        // "model.id,model.name,analysismodel.id,analysismodel.name".
        String[] propertyFields = new String[]{"id", "name"};
        String[] fields = new String[]{"model", "analysismodel"};
        StringBuilder selectField = new StringBuilder();
        // Both keys get an empty set up front, so callers always find "model" and "analysismodel"
        // even when the query returns no rows.
        Map<String, LinkedHashSet<String>> resultMap = new HashMap<>(fields.length);
        for (String field: fields) {
            for (String property: propertyFields) {
                selectField.append(field).append(".").append(property).append(",");
            }
            resultMap.put(field, new LinkedHashSet<>());
        }
        // The substring drops the trailing comma left by the loop above; try-with-resources closes
        // the DataSet even if reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryCommonFilter", "pa_syncdataschema", selectField.substring(0, selectField.length() - 1), filters, null)){
            for (Row row : dataSet) {
                for (String field: fields) {
                    LinkedHashSet<String> dataList = resultMap.get(field);
                    StringBuilder valueBuilder = new StringBuilder();
                    for (String property: propertyFields) {
                        String dataField = field + "." + property;
                        valueBuilder.append(row.get(dataField)).append(",");
                    }
                    // Each row adds one "id,name" string per field, for example "10,Sales". The
                    // LinkedHashSet drops rows repeating the same pair and keeps first-seen order.
                    // A null column is appended by StringBuilder as the text "null".
                    dataList.add(valueBuilder.substring(0, valueBuilder.length() - 1));
                }
            }
        }
        return resultMap;
    }

    /**
     * Returns null when the data source type has no matching import system, so callers must check
     * the result before using it. The scheme comes from the cache, so edits not yet in the cache
     * are not seen.
     */
    public static OlapDataExtractingDTO buildOlapDataExtractingDTO(Long syncDataSchemaId, Set<Long> orgIds, Set<Long> analysisPeriods) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(syncDataSchemaId, "pa_syncdataschema");

        DynamicObject datasource = schema.getDynamicObject("datasource");
        Long datasourceId = datasource.getLong("id");
        DataSourceConfigModel dataSourceConfigModel = FAFDataSourceConfigHelper.getDataSource(datasourceId);
        ImportSystemSourceTypeEnum importSystemSourceTypeEnum = DataSourceTypeEnum.transDataSourceEnumToImportEnum(dataSourceConfigModel.getDataSourceTypeEnum());
        if (importSystemSourceTypeEnum == null) {
            return null;
        }
        // 度量（多个）
        DynamicObjectCollection measureEntry = schema.getDynamicObjectCollection("measuremapentry");
        // 根据当前数据源 查询度量本地化（度量的维度数字）
        List<Object> measureIds = measureEntry.stream().map(entry -> entry.getDynamicObject("measure").getLong("id")).collect(Collectors.toList());
        // Only measure mappings for the current import system are returned; their import dimension
        // numbers become the transform select list.
        DynamicObjectCollection measureMappings = FAFMeasureHelper.queryMeasureMappingByMeasureIds(measureIds, importSystemSourceTypeEnum);
        List<String> dimensionNumberList = null;
        if (!CollectionUtils.isEmpty(measureMappings)) {
            // distinct() keeps one number per import dimension even when several measures map into
            // it. If no mappings exist the list stays null and that null is stored under
            // TRANS_TYPE below.
            dimensionNumberList = measureMappings.stream().map(mapping -> mapping.getString("entryimdimnumber")).distinct().collect(Collectors.toList());
        }

        // 查询同步数据方案配置的维度选择，根据来源系统过滤后，维度的维度选择类型是取外部传入，还是根据导入系统维度映射后，如果导入系统维度仅映射到一个，那么同步到rowkey
        DynamicObjectCollection dimensionEntry = schema.getDynamicObjectCollection("dimensionmapentry");
        List<Object> dimensionIds = dimensionEntry.stream().map(entry -> entry.getDynamicObject("dimension").getLong("id")).collect(Collectors.toList());
        // Import-system dimension mappings for the scheme's dimensions. They supply member model
        // names here and dimension ids and entity names when ids are turned into numbers.
        DynamicObjectCollection dimensionMappings = FAFDimensionHelper.queryDimensionMappingByDimensionIds(dimensionIds, importSystemSourceTypeEnum);

        // All mapping relationships of the scheme's analysis system are loaded once, keyed by id.
        // The same map feeds the filter derivation and the per-dimension DTOs below.
        Map<Object, DynamicObject> mappingRelationShipOfCurrentAnaSystem = BusinessDataServiceHelper.loadFromCache("pa_mappingrelationship",
                "id,number,sourcedim,targetdim,entryentity,entryentity.sourcedimtext,entryentity.targetdimtext",
                new QFilter("anasystem", "=", schema.getLong("model_id")).toArray());
        // 查询源分析系统 和 外系统 相关维度的过滤条件，维度编码及其成员编码
        List<DataSourceConfigModel.FilterEntry> filterEntries = getDimensionFilterEntry(dataSourceConfigModel, schema, dimensionMappings,
                mappingRelationShipOfCurrentAnaSystem, orgIds, analysisPeriods);

        // 取数方案配置的推送维度，包含主维和导入系统维度，key为取数类型，用后续利用不同的取数入口
        Map<Integer, List<String>> selectDimensionMap = new HashMap<>(16);
        // 各维度过滤后成员数量
        Map<String, Integer> filterEntryCountMap = filterEntries.stream().collect(Collectors.toMap(DataSourceConfigModel.FilterEntry::getDimNumber, filterEntry -> filterEntry.getMemberNumbers().size()));
        // The measure select list is always the single column FMONEY.
        selectDimensionMap.put(FAFOlapSelectTypeEnum.MEASURE_TYPE.getIntCode(), M.strArraylist("FMONEY"));
        selectDimensionMap.put(FAFOlapSelectTypeEnum.TRANS_TYPE.getIntCode(), dimensionNumberList);
        // A scheme dimension is a fixed row key when it belongs to the current import system, has
        // a non-blank field, and its final filter has exactly one member. Example: a field
        // filtered to {"C01"} lands here. This is why filterEntries must be computed before this
        // map.
        selectDimensionMap.put(FAFOlapSelectTypeEnum.FIX_ROWKEY_TYPE.getIntCode(), dimensionEntry.stream()
                .filter(entry -> importSystemSourceTypeEnum == ImportSystemSourceTypeEnum.getEnumByCode(entry.getDynamicObject("dimension").getString("systemsource")))
                .map(entry -> entry.getString("dimensionfield")).filter(StringUtils::isNotBlank)
                // rowkey对应的维度，映射后成员是1
                .filter(importDimensionNumber -> filterEntryCountMap.getOrDefault(importDimensionNumber, 0) == 1).collect(Collectors.toList()));
        // The complement of the list above. A field whose filter has 3 members, or which has no
        // filter entry at all (count defaults to 0), is a changing row key.
        selectDimensionMap.put(FAFOlapSelectTypeEnum.CHANGE_ROWKEY_TYPE.getIntCode(), dimensionEntry.stream()
                .filter(entry -> importSystemSourceTypeEnum == ImportSystemSourceTypeEnum.getEnumByCode(entry.getDynamicObject("dimension").getString("systemsource")))
                .map(entry -> entry.getString("dimensionfield")).filter(StringUtils::isNotBlank)
                // 映射后成员数不是1的维度
                .filter(importDimensionNumber -> filterEntryCountMap.getOrDefault(importDimensionNumber, 0) != 1).collect(Collectors.toList()));

        // Maps the import-system columns of a measure to that measure's number. For example
        // measurefield "A1,A2" gives the key [A1, A2] and the measure number as value. Measures
        // from other systems or with a blank field are skipped, and a repeated column list keeps
        // the last measure.
        Map<List<String>, String> transformFieldIndexMap = new HashMap<>(16);
        for (DynamicObject entry: measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            if (importSystemSourceTypeEnum == ImportSystemSourceTypeEnum.getEnumByCode(measure.getString("systemsource"))) {
                String measureField = entry.getString("measurefield");
                if (StringUtils.isNotBlank(measureField)) {
                    transformFieldIndexMap.put(Arrays.stream(measureField.split(",")).collect(Collectors.toList()), measure.getString("number"));
                }
            }
        }

        // Keyed by the scheme dimension number, so a dimension listed twice in the scheme keeps
        // only its last entry.
        Map<String, OlapDataExtractingDTO.SyncDataSchemaDimensionDTO> dimEntityMappingMap = new HashMap<>(16);
        for (DynamicObject entry: dimensionEntry) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String dimensionNumber = dimension.getString("number");
            String dimensionSelectType = entry.getString("dimensionselecttype");
            String dimensionField = entry.getString("dimensionfield");
            // The relationship id may point to nothing in the loaded map;
            // getMappingRelationShipDTO then returns null and the DTO carries no mapping.
            DynamicObject mappingRelationShipSchema = mappingRelationShipOfCurrentAnaSystem.get(entry.getLong("mappingrelationship_id"));
            String dimensionDefaultValue = entry.getString("dimdefaultvalue");
            OlapDataExtractingDTO.SyncDataSchemaDimensionDTO syncDataSchemaDimensionDTO = new OlapDataExtractingDTO.SyncDataSchemaDimensionDTO();
            syncDataSchemaDimensionDTO.setDimensionNumber(dimensionNumber);
            syncDataSchemaDimensionDTO.setDimensionSystemSourceTypeEnum(ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource")));
            syncDataSchemaDimensionDTO.setDimensionSelectType(dimensionSelectType);
            syncDataSchemaDimensionDTO.setDimensionField(dimensionField);
            syncDataSchemaDimensionDTO.setMappingRelationShipDTO(getMappingRelationShipDTO(dimensionNumber, mappingRelationShipSchema));
            syncDataSchemaDimensionDTO.setDefaultValue(dimensionDefaultValue);
            // 根据导入系统的维度数字找到connectMember表单名称
            if (dimensionField != null && importSystemSourceTypeEnum == ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"))
                    && !CollectionUtils.isEmpty(dimensionMappings)) {
                // The member model comes from the first dimension mapping whose imdimnumber equals
                // this entry's field, or null if none matches. It is only looked up for dimensions
                // of the current import system with a field set.
                String memberModelMetadataNumber = dimensionMappings.stream().filter(dimensionMapping -> dimensionField.equals(dimensionMapping.getString("imdimnumber")))
                        .map(dimensionMapping -> dimensionMapping.getString("membermodel")).findFirst().orElseGet(() -> null);
                syncDataSchemaDimensionDTO.setMetadataNumber(memberModelMetadataNumber);
            }
            dimEntityMappingMap.put(dimensionNumber, syncDataSchemaDimensionDTO);
        }

        OlapDataExtractingDTO olapDataExtractingDTO = new OlapDataExtractingDTO();
        // The cube catalog and org view depend on the import system type; types other than BCM and
        // EPM leave them null.
        olapDataExtractingDTO.setCubeCatelog(getCubeCateLog(dataSourceConfigModel, importSystemSourceTypeEnum));
        olapDataExtractingDTO.setDataSourceTypeEnum(OlapFromServiceEnum.getEnum(datasource.getString("datasource_type")));
        olapDataExtractingDTO.setModuleId(dataSourceConfigModel.getOlapRequestParam().getModuleId());
        olapDataExtractingDTO.setOrgViewId(getOrgView(dataSourceConfigModel, importSystemSourceTypeEnum));
        // The detail entity number is derived from the analysis model's table number.
        olapDataExtractingDTO.setAnalysisModelDyObj(AnalysisModelUtil.buildDetailEntityNumber(schema.getDynamicObject("analysismodel").getString("tablenumber")));
        olapDataExtractingDTO.setSelectDimensionMap(selectDimensionMap);
        // The final filters are exposed as a map from dimension number to member numbers; this is
        // the same data used for the row-key counts above.
        olapDataExtractingDTO.setDimFilters(filterEntries.stream().collect(Collectors.toMap(DataSourceConfigModel.FilterEntry::getDimNumber, DataSourceConfigModel.FilterEntry::getMemberNumbers)));
        olapDataExtractingDTO.setTransformFieldIndexMap(transformFieldIndexMap);
        olapDataExtractingDTO.setDimEntityMappingMap(dimEntityMappingMap);
        return olapDataExtractingDTO;
    }

    /**
     * Produces the member filters sent to the service, in three ordered steps. Filters derived
     * from organization and period ids through mapping relationships are built first and then
     * merged into the data source filters. Measure mapping members are applied last, so they win
     * for any dimension they touch.
     */
    private static List<DataSourceConfigModel.FilterEntry> getDimensionFilterEntry(DataSourceConfigModel dataSourceConfigModel, DynamicObject schema,
                                             DynamicObjectCollection dimensionMappings, Map<Object, DynamicObject> mappingRelationShipOfCurrentAnaSystem,
                                                                                   Set<Long> orgIds, Set<Long> analysisPeriods) {
        DynamicObjectCollection schemaDimensionEntry = schema.getDynamicObjectCollection("dimensionmapentry");
        DynamicObjectCollection modelDimensionEntry = schema.getDynamicObject("analysismodel").getDynamicObjectCollection("dimension_entry");
        ImportSystemSourceTypeEnum importSystemSourceTypeEnum = DataSourceTypeEnum.transDataSourceEnumToImportEnum(dataSourceConfigModel.getDataSourceTypeEnum());
        // 首先通过数据源配置的维度信息，然后再根据推送的维度过滤条件和映射关系型，找到对应的源分析系统的维度的过滤条件信息
        List<DataSourceConfigModel.FilterEntry> filterEntries = new ArrayList<>(dataSourceConfigModel.getFilterEntries());
        Map<String, DataSourceConfigModel.FilterEntry> mappingDimensionFilterMap = new HashMap<>();
        // 维度过滤条件集合
        Map<String, Set<Long>> dimensionFilterIdMap = getDimensionFilterIdMap(modelDimensionEntry, orgIds, analysisPeriods);
        // 1. 根据同步数据方案关联的分析模型，获取分析模型下关联的组织和期间
        // 2. 根据源分析系统的ID找到相关的映射关系型，可能有多个
        // 3. 根据映射关系型目标端作为方案内容的维度，反查到源端是哪个源端，源端维度作为要查询的源分析系统的维度
        // 4. 根据同步数据方案分录的映射信息找到导入系统源分析系统维度对应的过滤条件进行数据过滤
        for (Map.Entry<String, Set<Long>> dimensionNecessityStringIdsEntry: dimensionFilterIdMap.entrySet()) {
            String fafNecessityDimensionNumber = dimensionNecessityStringIdsEntry.getKey();
            Set<Long> fafNecessityDimensionIds = dimensionNecessityStringIdsEntry.getValue();

            // Uses the relationship of the first scheme entry for this dimension, or 0 when none
            // exists. A missing relationship gives a null DTO and the dimension contributes no
            // filter.
            Long relationShipId = schemaDimensionEntry.stream()
                    .filter(schemaDimension -> fafNecessityDimensionNumber.equals(schemaDimension.getDynamicObject("dimension").getString("number")))
                    .map(schemaDimension -> schemaDimension.getLong("mappingrelationship_id"))
                    .findFirst().orElseGet(() -> 0L);
            MappingRelationShipDTO mappingRelationShipDTO = getMappingRelationShipDTO(fafNecessityDimensionNumber, mappingRelationShipOfCurrentAnaSystem.get(relationShipId));
            if (mappingRelationShipDTO != null) {
                Map<String, Set<Long>> mappingDimensionFilterIds = getImportDimensionFilterMappingIdsMap(mappingRelationShipDTO, fafNecessityDimensionIds,
                        schemaDimensionEntry, importSystemSourceTypeEnum);
                // Turns the collected member ids into member numbers and adds them to
                // mappingDimensionFilterMap. Several analysis dimensions mapping onto the same
                // import field accumulate into one entry.
                translateQueryDimensionIdsToFilters(mappingDimensionFilterIds, mappingDimensionFilterMap, dataSourceConfigModel, dimensionMappings);
            }
        }

        // 将同步数据方案根据映射找到的过滤条件信息和取数配置配置的过滤信息取交集，没找到话就直接加上
        mergeMappingDimensionFilterWithDataSourceFilters(filterEntries, mappingDimensionFilterMap);

        // 获取分析模型度量配置，找到度量映射的导入系统维度，用映射的成员作为该维度的过滤条件
        DynamicObjectCollection modelMeasureEntry = schema.getDynamicObject("analysismodel").getDynamicObjectCollection("measure_entry");
        // Runs after the mapping merge, so measure members replace whatever that merge set for the
        // same dimension.
        mergeMeasureDimensionFilterWithDataSourceFilters(modelMeasureEntry, importSystemSourceTypeEnum, filterEntries);

        // Entries whose member set ended up null or empty are removed, so such a dimension is sent
        // without any filter.
        return filterEntries.stream().filter(filterEntry -> !CollectionUtils.isEmpty(filterEntry.getMemberNumbers())).collect(Collectors.toList());
    }

    /**
     * Each mapping row pairs a tuple of source member ids with one target member id. A row is used
     * only when its target id is among the allowed ids, for example an organization in orgIds. For
     * each source dimension of the row that the scheme maps to an import field, the source member
     * id is collected under that field.
     */
    private static Map<String, Set<Long>> getImportDimensionFilterMappingIdsMap(MappingRelationShipDTO mappingRelationShipDTO,
                                                                             Set<Long> fafNecessityDimensionIds, DynamicObjectCollection schemaDimensionEntry,
                                                                              ImportSystemSourceTypeEnum importSystemSourceTypeEnum) {
        // 源分析系统维度
        List<String> sourceDimensionNumbers = mappingRelationShipDTO.getSourceDimensionNumbers();
        Map<List<Object>, Object> dimMembersIdMapping = mappingRelationShipDTO.getDimMembersIdMapping();
        Map<String, Set<Long>> mappingDimensionFilterIds = new HashMap<>();
        for (Map.Entry<List<Object>, Object> listObjectEntry: dimMembersIdMapping.entrySet()) {
            List<Object> sourceDimValues = listObjectEntry.getKey();
            // The target value is parsed through its text form, so numeric JSON values of any type
            // compare as Long against the allowed ids.
            Long value = listObjectEntry.getValue() == null ? null : Long.valueOf(String.valueOf(listObjectEntry.getValue()));
            Map<String, Long> imDimensionNumberIdMap = new HashMap<>();
            if (fafNecessityDimensionIds.contains(value)) {
                for (String sourceDimensionNumber: sourceDimensionNumbers) {
                    // 从同步数据方案的配置中查找源分析系统维度对应的导入系统维度是哪个
                    String imDimensionNumber = schemaDimensionEntry.stream()
                            .filter(dimensionEntry -> sourceDimensionNumber.equals(dimensionEntry.getDynamicObject("dimension").getString("number")))
                            .filter(dimensionEntry -> importSystemSourceTypeEnum == ImportSystemSourceTypeEnum.getEnumByCode(dimensionEntry.getDynamicObject("dimension").getString("systemsource")))
                            .map(dimensionEntry -> dimensionEntry.getString("dimensionfield"))
                            .findFirst().orElse(null);
                    if (StringUtils.isNotBlank(imDimensionNumber)) {
                        // 任意源分析系统维度作为目标维度的源端，那么就会映射
                        int sourceDimensionIndex = mappingRelationShipDTO.getSourceDimensionNumbers().indexOf(sourceDimensionNumber);
                        // 获取源分析系统必要过滤维度映射到该导入系统维度的成员信息是什么，如果这个成员信息为0或为null，说明对应的导入系统维度不应该传递过滤条件给服务接口
                        Object sourceDimObject = sourceDimValues.get(sourceDimensionIndex);
                        Long sourceDimValue = sourceDimObject == null ? null : Long.valueOf(String.valueOf(sourceDimObject));
                        imDimensionNumberIdMap.put(imDimensionNumber, sourceDimValue);
                    }
                }

                // A row is all-or-nothing. With source dimensions [ORG, CUR] and row [101, 0], the
                // 0 causes the whole row to be skipped. Row [101, 202] adds 101 and 202 to their
                // two import fields.
                Optional<Long> imDimensionIdWithEmpty = imDimensionNumberIdMap.values().stream().filter(id -> id == null || id == 0).findAny();
                if (!imDimensionIdWithEmpty.isPresent()) {
                    imDimensionNumberIdMap.forEach((entryKey, entryValue) -> {
                        Set<Long> importDimIds = mappingDimensionFilterIds.computeIfAbsent(entryKey, key -> new HashSet<>());
                        importDimIds.add(entryValue);
                    });
                }
            }
        }
        return mappingDimensionFilterIds;
    }

    /**
     * Groups the current import system's measure mappings by import dimension and collects each
     * group's member numbers. Each group then replaces the member set of the matching filter
     * entry, or is appended as a new entry.
     */
    private static void mergeMeasureDimensionFilterWithDataSourceFilters(DynamicObjectCollection modelMeasureEntry, ImportSystemSourceTypeEnum importSystemSourceTypeEnum,
                                                                        List<DataSourceConfigModel.FilterEntry> filterEntries) {
        List<Object> measureIds = modelMeasureEntry.stream().map(entry -> entry.getDynamicObject("measure").getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection measureMappings = FAFMeasureHelper.queryMeasureMappingByMeasureIds(measureIds, importSystemSourceTypeEnum);
        if (!CollectionUtils.isEmpty(measureMappings)) {
            Map<String, Set<String>> dimMemberNumbersMap = new HashMap<>(16);
            for (DynamicObject measureMapping: measureMappings) {
                // 过滤条件 key：维度字段，value：成员编码
                String dimNumber = measureMapping.getString("entryimdimnumber");
                String memberNumber = measureMapping.getString("entrymembernumber");
                Set<String> memberNumberSet = dimMemberNumbersMap.computeIfAbsent(dimNumber, k -> new HashSet<>());
                memberNumberSet.add(memberNumber);
            }
            for (Map.Entry<String, Set<String>> dimMemberNumbersEntry: dimMemberNumbersMap.entrySet()) {
                String dimNumber = dimMemberNumbersEntry.getKey();
                Set<String> memberNumbers = dimMemberNumbersEntry.getValue();
                DataSourceConfigModel.FilterEntry filterEntry = filterEntries.stream().filter(entry -> dimNumber.equals(entry.getDimNumber())).findFirst().orElseGet(() -> null);
                if (filterEntry != null) {
                    // The measure members overwrite the existing set outright rather than being
                    // intersected with it.
                    filterEntry.setMemberNumbers(memberNumbers);
                } else {
                    DataSourceConfigModel.FilterEntry newFilterEntry = new DataSourceConfigModel.FilterEntry();
                    newFilterEntry.setDimNumber(dimNumber);
                    newFilterEntry.setMemberNumbers(memberNumbers);
                    filterEntries.add(newFilterEntry);
                }
            }
        }
    }

    /**
     * Combines member filters derived from the mappings with the data source's configured filters.
     * When the data source already filters a dimension with members, only members present in both
     * survive. Example: configured {A,B,C} and mapped {B,D} give {B}.
     */
    private static void mergeMappingDimensionFilterWithDataSourceFilters(List<DataSourceConfigModel.FilterEntry> filterEntries,
                                                                         Map<String, DataSourceConfigModel.FilterEntry> mappingDimensionFilterMap) {
        for (Map.Entry<String, DataSourceConfigModel.FilterEntry> mappingDimensionFilterEntry: mappingDimensionFilterMap.entrySet()) {
            String mappingDimensionNumber = mappingDimensionFilterEntry.getKey();
            DataSourceConfigModel.FilterEntry mappingDimensionFilter = mappingDimensionFilterEntry.getValue();
            DataSourceConfigModel.FilterEntry dataSourceFilterEntry = filterEntries.stream().filter(filter -> mappingDimensionNumber.equals(filter.getDimNumber())).findFirst().orElse(null);
            Set<String> mappingFilterMemberNumbers = mappingDimensionFilter.getMemberNumbers();
            if (dataSourceFilterEntry != null) {
                Set<String> dataSourceFilterMemberNumbers = dataSourceFilterEntry.getMemberNumbers();
                if (!CollectionUtils.isEmpty(dataSourceFilterMemberNumbers)) {
                    // retainAll changes the mapped set itself, which is then stored on the data
                    // source entry. An empty intersection is dropped later by the final filter in
                    // getDimensionFilterEntry.
                    mappingFilterMemberNumbers.retainAll(dataSourceFilterMemberNumbers);
                }
                // When the configured set is empty, the mapped set is used unchanged.
                dataSourceFilterEntry.setMemberNumbers(mappingFilterMemberNumbers);
            } else {
                DataSourceConfigModel.FilterEntry newFilterEntry = new DataSourceConfigModel.FilterEntry();
                newFilterEntry.setDimNumber(mappingDimensionNumber);
                newFilterEntry.setMemberNumbers(mappingFilterMemberNumbers);
                filterEntries.add(newFilterEntry);
            }
        }
    }

    /**
     * For each import field, asks the OLAP service matching the data source type to turn member
     * ids into member numbers. The request parameters passed in come from the data source, with
     * the dimension id and member entity name added.
     */
    private static void translateQueryDimensionIdsToFilters(Map<String, Set<Long>> mappingDimensionFilterIds, Map<String, DataSourceConfigModel.FilterEntry> mappingDimensionFilterMap,
                                                                   DataSourceConfigModel dataSourceConfigModel, DynamicObjectCollection dimensionMappings) {
        for (Map.Entry<String, Set<Long>> dimensionFilterIdsEntry: mappingDimensionFilterIds.entrySet()) {
            String imDimensionNumber = dimensionFilterIdsEntry.getKey();
            Set<Long> dimensionFilterIds = dimensionFilterIdsEntry.getValue();
            Set<String> importDimNumbers = new HashSet<>();
            if (!CollectionUtils.isEmpty(dimensionFilterIds)) {
                OlapFromServiceEnum olapFromServiceEnum = DataSourceTypeEnum.transImportEnumToOlapEnum(dataSourceConfigModel.getDataSourceTypeEnum());
                importDimNumbers = RequestFactoryBuilder.changeIdToNumber(olapFromServiceEnum, olapRequestParam -> {
                    // The lambda sets the dimension id and entity name on the object returned by
                    // getOlapRequestParam and returns that same object.
                    OlapRequestParam newOlapRequestParam = dataSourceConfigModel.getOlapRequestParam();
                    Tuple<Long, String> dimIdAndMemberModelTuple = dimensionMappings.stream()
                            .filter(dimensionMapping -> imDimensionNumber.equals(dimensionMapping.getString("imdimnumber")))
                            .map(dimensionMapping -> new Tuple<>(dimensionMapping.getLong("imdimension"), dimensionMapping.getString("membermodel"))).findFirst()
                            .orElseGet(() -> null);
                    // 服务层维度number查询的时候需要元数据number，另外服务层也需要维度id
                    if (dimIdAndMemberModelTuple != null) {
                        // The service needs both the import dimension id and the member model
                        // name. When no dimension mapping matches the field, the parameters are
                        // sent without them.
                        newOlapRequestParam.setDimId(dimIdAndMemberModelTuple.item1);
                        newOlapRequestParam.setDimensionEntityName(dimIdAndMemberModelTuple.item2);
                    }
                    return newOlapRequestParam;
                }, dimensionFilterIds);
            }
            // Fields whose ids produced no numbers add no entry, so they never reach the merge
            // step.
            if (!CollectionUtils.isEmpty(importDimNumbers)) {
                DataSourceConfigModel.FilterEntry filterEntry =
                        mappingDimensionFilterMap.computeIfAbsent(imDimensionNumber, key -> {
                            DataSourceConfigModel.FilterEntry newFilterEntry = new DataSourceConfigModel.FilterEntry();
                            newFilterEntry.setDimNumber(imDimensionNumber);
                            newFilterEntry.setMemberNumbers(new HashSet<>(2));
                            return newFilterEntry;
                        });
                // addAll lets several necessity dimensions that map onto the same import field add
                // to a single member set.
                filterEntry.getMemberNumbers().addAll(importDimNumbers);
            }
        }
    }

    /**
     * Builds the id-level mapping for one target dimension from a mapping relationship record, or
     * returns null when there is no record. Source dimension numbers come from the relationship's
     * source side. Each entry row adds the row's source member id tuple, mapped to its target
     * member for dimensionNumber.
     */
    public static MappingRelationShipDTO getMappingRelationShipDTO(String dimensionNumber, DynamicObject mappingRelationShipSchema) {
        if (mappingRelationShipSchema == null) {
            return null;
        }
        MappingRelationShipDTO mappingRelationShipDTO = new MappingRelationShipDTO();
        // 维度是映射关系的目标维度，那么找到它映射自哪些源分析系统维度
        List<FAFMappingDimensionDTO> sourceMappingDimensionDTOs = FAFMappingRelationShipDataHelper.getMappingDimensionDTOsBySchema(mappingRelationShipSchema, RelationShipMappingDimensionEnum.SOURCE.getCode());
        // 当前源分析系统目标维度对应的源维度数字集合
        List<String> sourceDimensionNumberOfCurrentMappingRelationShip = sourceMappingDimensionDTOs.stream().map(FAFMappingDimensionDTO::getNumber).collect(Collectors.toList());
        // 找到目标维度对应的源分析系统ID的映射，有可能源端和目标端是同一个源分析系统，比较有可能是不同的两个
        Map<List<Object>, Object> dimMembersIdMapping = new HashMap<>(16);
        for (DynamicObject mappingEntry: mappingRelationShipSchema.getDynamicObjectCollection("entryentity")) {
            // Parsing into a LinkedHashMap keeps the JSON key order, and that order fixes the
            // positions in the key tuple.
            LinkedHashMap<String, Object> sourceDimMap = JSON.parseObject(mappingEntry.getString("sourcedimtext"), new TypeReference<LinkedHashMap<String, Object>>() {
            });
            LinkedHashMap<String, Object> targetDimMap = JSON.parseObject(mappingEntry.getString("targetdimtext"), new TypeReference<LinkedHashMap<String, Object>>() {
            });
            // Example: sourcedimtext {"ORG":101,"CUR":7} and targetdimtext {"ENT":5} with
            // dimensionNumber ENT store [101, 7] -> 5. A row without that target key stores null,
            // and identical source tuples keep the last row.
            dimMembersIdMapping.put(new ArrayList<>(sourceDimMap.values()), targetDimMap.get(dimensionNumber));
        }
        mappingRelationShipDTO.setSourceDimensionNumbers(sourceDimensionNumberOfCurrentMappingRelationShip);
        mappingRelationShipDTO.setTargetDimensionNumber(dimensionNumber);
        mappingRelationShipDTO.setDimMembersIdMapping(dimMembersIdMapping);
        return mappingRelationShipDTO;
    }

    /**
     * BCM returns the configured cube catalog, while EPM returns the dataset id as text, which is
     * "null" when the id is null. Any other type returns null. The casts rely on the request
     * parameter class matching the import system.
     */
    private static String getCubeCateLog(DataSourceConfigModel dataSourceConfigModel, ImportSystemSourceTypeEnum importSystemSourceTypeEnum) {
        String cubeCateLog = null;
        switch (importSystemSourceTypeEnum) {
            case BCM:
                cubeCateLog = ((BcmOlapRequestParam) dataSourceConfigModel.getOlapRequestParam()).getCubeCatelog();
                break;
            case EPM:
                cubeCateLog = ((EpmOlapRequestParam) dataSourceConfigModel.getOlapRequestParam()).getDatasetId() + "";
                break;
            default:
                break;
        }
        return cubeCateLog;
    }

    /**
     * Only BCM data sources carry an organization view id; all other types get null.
     */
    private static Long getOrgView(DataSourceConfigModel dataSourceConfigModel, ImportSystemSourceTypeEnum importSystemSourceTypeEnum) {
        Long orgViewId = null;
        switch (importSystemSourceTypeEnum) {
            case BCM:
                orgViewId = ((BcmOlapRequestParam) dataSourceConfigModel.getOlapRequestParam()).getOrgViewId();
                break;
            default:
                break;
        }
        return orgViewId;
    }

    /**
     * Dimensions of the analysis model marked as organization necessity are mapped to orgIds, and
     * those marked as period to analysisPeriods. Other or missing necessity markers are ignored,
     * and the caller's sets are stored as given.
     */
    private static Map<String, Set<Long>> getDimensionFilterIdMap(DynamicObjectCollection modelDimensionEntry, Set<Long> orgIds, Set<Long> analysisPeriods) {
        // 维度过滤条件集合
        Map<String, Set<Long>> dimensionFilterIdMap = new HashMap<>();
        modelDimensionEntry.forEach(entry -> {
            DimensionNecessityEnum necessityEnum = DimensionNecessityEnum.getEnum(entry.getString("necessity_dim"));
            String number = entry.getDynamicObject("dimension").getString("number");
            if (necessityEnum != null) {
                switch (necessityEnum) {
                    case ORG:
                        dimensionFilterIdMap.put(number, orgIds);
                        break;
                    case PERIOD:
                        dimensionFilterIdMap.put(number, analysisPeriods);
                        break;
                    default:
                        break;
                }
            }
        });
        return dimensionFilterIdMap;
    }
}
