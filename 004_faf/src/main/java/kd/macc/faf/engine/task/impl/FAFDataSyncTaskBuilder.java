/*
 * Turns a saved sync-data scheme (pa_syncdataschema) into one data extraction task. build reads
 * the task id, scheme id, source type and optional split iterator from the param map and loads the
 * scheme and its analysis model. It then walks the dimension and measure mapping entries to
 * collect target-to-source field mappings, default values, calculated measure conditions and the
 * set of source fields to select. The select list is pushed into the split iterator in a way that
 * depends on the source type. The resulting FAFDataExtractingTask also receives the
 * mapping-relationship DTOs that buildMappingRelationShip builds from the same scheme.
 */
package kd.macc.faf.engine.task.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.dto.MappingRelationShipDTO;
import kd.macc.faf.engine.task.AbstractRdbDataQueryTask;
import kd.macc.faf.engine.task.IBuilder;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.helper.FAFSyncDataSchemeHelper;
import kd.macc.faf.rdb.RdbSQLSplitTaskIterator;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CalculateCondition;

import org.apache.commons.lang3.StringUtils;

/***
 * 将同步数据方案的维度、度量映射配置解析成数据抽取任务
 */
public class FAFDataSyncTaskBuilder implements IBuilder<AbstractRdbDataQueryTask> {

    /**
     * Param map key for the sync task id; build casts its value to Long.
     */
    public static final String KEY_DATASYNCTASK = "key_datasynctask";

    /**
     * Param map key for the scheme id; build casts it to Long and loads it as a pa_syncdataschema
     * record.
     */
    public static final String KEY_SCHEME_ID = "key_scheme_id";

    /**
     * Param map key for the source type; when it is absent, build falls back to TEMPPORARY.
     */
    public static final String KEY_ENTITY_TYPE = "entity_type";
    // RDB数据分片迭代器
    public static final String KEY_RDB_ITERATOR = "rdb_iterator";

    @Override
    public AbstractRdbDataQueryTask build(Map<String, Object> param, Object... objects) {
        Long taskId = (Long) param.get(KEY_DATASYNCTASK);
        Long schemeId = (Long) param.get(KEY_SCHEME_ID);
        // TEMPPORARY and GLBALANCE only get the select list; the two voucher types also add their
        // entry id fields below.
        DataSourceTypeEnum entityType = (param.get(KEY_ENTITY_TYPE) == null ? DataSourceTypeEnum.TEMPPORARY : (DataSourceTypeEnum)param.get(KEY_ENTITY_TYPE));
        // The iterator may be absent; select fields are still worked out but are not pushed
        // anywhere, and the task is created with a null iterator.
        RdbSQLSplitTaskIterator splitIterator = (param.get(KEY_RDB_ITERATOR) == null ? null : (RdbSQLSplitTaskIterator)param.get(KEY_RDB_ITERATOR));
        DynamicObject schemeObj = BusinessDataReader.loadSingle(schemeId, EntityMetadataCache.getDataEntityType("pa_syncdataschema"));
        Object tableNumber = schemeObj.getDynamicObject("analysismodel").get("tablenumber");
        long analysisModelId = schemeObj.getDynamicObject("analysismodel").getLong("id");
        if (tableNumber != null && !"".equals(tableNumber)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(AnalysisModelUtil.buildEntityNumber(tableNumber.toString()));
            // The row meta covers every field of the analysis model entity and is used only to
            // read the data types of dimension columns for blank defaults.
            RowMeta rowMeta = ORM.create().createRowMeta(dataEntityType.getName(), String.join(",", dataEntityType.getAllFields().keySet()));
            // The suffix is added after the row meta is built. For table number T, types come from
            // the entity for T, but the task at the end targets the entity for T_d.
            tableNumber = tableNumber + "_d";
            Map<String, String> fieldMappings = new HashMap(10);
            Map<String, Object> defaultValueMap = new HashMap(10);
            Set<String> selectFieldSet = new HashSet(10);
            // The record id is always selected, whatever the mappings.
            selectFieldSet.add("id");
            String dataSourceNumber = schemeObj.getDynamicObject("datasource").getDynamicObject("entity_number").getString("number");
            DynamicObjectCollection dimEntry = schemeObj.getDynamicObjectCollection("dimensionmapentry");
            boolean ifVoucherSubEntry = false;
            // Flex property prefixes of the source entity; a mapped field starting with one of
            // them is selected by that prefix instead of by its full name.
            List<String> flexFields = EntityMetaHelper.matchFlexProperty(dataSourceNumber);
            for (DynamicObject dim : dimEntry) {
                final String dimNumber = dim.getString("dimension.number");
                String dimensionType = dim.getString("dimension.dimensiontype");
                // Database and assistant-data dimensions get a blank default by column type: " "
                // for string columns, 0L for long columns, nothing for other types. A
                // dimdefaultvalue put later under the same key replaces it.
                if (FAFDimensionTypeEnum.DATABASE.getCode().equals(dimensionType) || FAFDimensionTypeEnum.ASSISTANTDATA.getCode().equals(dimensionType)) {
                    if (DataType.StringType.equals(rowMeta.getField(dimNumber).getDataType())) {
                        defaultValueMap.put(dimNumber, " ");
                    } else if (DataType.LongType.equals(rowMeta.getField(dimNumber).getDataType())) {
                        defaultValueMap.put(dimNumber, 0L);
                    }
                }
                String dimField = dim.getString("dimensionfield");
                if (StringUtils.isNotEmpty(dimField)) {
                    fieldMappings.put(dim.getString("dimension.number"), dimField);
                    String flexField;
                    // Three outcomes: a flex match selects the prefix; a "dim_" field on a
                    // BIZVOUCHER source is not selected but flags sub-entry reading; any other
                    // field is selected as is.
                    if ((flexField = matchFlexField(flexFields, dimField)) != null) {
                        selectFieldSet.add(flexField);
                    } else if (DataSourceTypeEnum.BIZVOUCHER == entityType && dimField.startsWith("dim_")) {
                        ifVoucherSubEntry = true;
                    } else {
                        selectFieldSet.add(dimField);
                    }
                } else {
                    // Only reached when the dimension has no mapped field; a non-empty default
                    // replaces the type-based blank set above.
                    String defaultValue = dim.getString("dimdefaultvalue");
                    if (StringUtils.isNotEmpty(defaultValue)) {
                        defaultValueMap.put(dim.getString("dimension.number"), defaultValue);
                    }
                }
            }
            DynamicObjectCollection measureEntry = schemeObj.getDynamicObjectCollection("measuremapentry");
            Map<String, CalculateCondition> conditionMap = new HashMap(5);
            for (DynamicObject measure : measureEntry) {
                String selectType = measure.getString("selecttype");
                // Each measure is filled in one of four ways. "1" is a condition evaluated per
                // row, "2" is a constant default, "3" is a selected source field, and "4" is a
                // field read from the voucher sub-entry. Any other code is ignored.
                switch (selectType) {
                    case "1":
                        String condition = measure.getString("condition_tag");
                        CalculateCondition conditiondesc = new CalculateCondition(dataSourceNumber, condition);
                        conditionMap.put(measure.getString("measure.number"), conditiondesc);
                        // Every property the condition refers to is added to the select list so
                        // the query returns it.
                        selectFieldSet.addAll(conditiondesc.parseProperty());
                        break;
                    case "2":
                        defaultValueMap.put(measure.getString("measure.number"), measure.getBigDecimal("measuredefaultvalue"));
                        break;
                    case "3":
                        String measureField = measure.getString("measurefield");
                        selectFieldSet.add(measureField);
                        fieldMappings.put(measure.getString("measure.number"), measureField);
                        break;
                    case "4":
                        // The field is mapped but not selected; its value comes from the sub-entry
                        // fields set on the iterator for BIZVOUCHER sources.
                        measureField = measure.getString("dimmeasurefield");
                        fieldMappings.put(measure.getString("measure.number"), measureField);
                        ifVoucherSubEntry = true;
                        break;
                    default:
                        break;
                }
            }
            AbstractRdbDataQueryTask task = null;

            switch (entityType) {
                case BIZVOUCHER:
                    // The entry id is always selected for business vouchers, with or without
                    // sub-entry mappings.
                    selectFieldSet.add("entryentity.id");
                    if (ifVoucherSubEntry) {
                        // The sub-entry flex field, value and entry id are requested only when
                        // some dimension or measure mapping needs sub-entry values.
                        String subEntryField = "entryentity.subentryentity.flexfield,entryentity.subentryentity.value,entryentity.id";
                        if (null != splitIterator) {
                            splitIterator.setSubEntryFields(subEntryField);
                        }
                    }
                    if (null != splitIterator) {
                        splitIterator.setSelectFields(StringUtils.join(selectFieldSet, ','));
                    }
                    break;
                case VOUCHER:
                    // Vouchers select their entry id; sub-entry flags are ignored for this type.
                    selectFieldSet.add("entries.id");
                    if (null != splitIterator) {
                        splitIterator.setSelectFields(StringUtils.join(selectFieldSet, ','));
                    }
                    break;
                case TEMPPORARY:
                case GLBALANCE:
                    if (null != splitIterator) {
                        splitIterator.setSelectFields(StringUtils.join(selectFieldSet, ','));
                    }
                    break;
            }
            task = new FAFDataExtractingTask(taskId, 999, null, EntityMetadataCache.getDataEntityType(AnalysisModelUtil.buildEntityNumber(tableNumber.toString())), splitIterator, fieldMappings, defaultValueMap, 0, analysisModelId, conditionMap);
            // Mapping relationships are loaded again by scheme id through the cached reader rather
            // than from schemeObj.
            task.setMappingRelationShipDTOList(buildMappingRelationShip(schemeId));
            return task;
        } else {
            throw new KDBizException(ResManager.loadKDString("同步数据前请先创建数据表。", "FAFDataSyncTaskBuilder_0", "macc-faf-common", new Object[0]));
        }
    }

    /**
     * Collects the relationship ids of all dimension entries and loads those
     * pa_mappingrelationship records in one query. Each entry with a non-zero id then yields one
     * DTO pairing its dimension number with its record. DTOs follow dimension entry order, and two
     * entries sharing a relationship give two DTOs.
     */
    public static List<MappingRelationShipDTO> buildMappingRelationShip(Long syncDataSchemaId) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(syncDataSchemaId, "pa_syncdataschema");
        DynamicObjectCollection dimensionEntry = schema.getDynamicObjectCollection("dimensionmapentry");
        Set<Long> relationshipIds = dimensionEntry.stream().map(x -> x.getLong("mappingrelationship_id")).collect(Collectors.toSet());
        Map<Object, DynamicObject> mappingRelationShipObj = BusinessDataServiceHelper.loadFromCache("pa_mappingrelationship", "id,number,sourcedim,targetdim,entryentity,entryentity.sourcedimtext,entryentity.targetdimtext", new QFilter("id", "in", relationshipIds).toArray());

        // The initial capacity is the number of distinct relationships loaded, not the number of
        // entries.
        List<MappingRelationShipDTO> mappingRelationShipDTOList = new ArrayList(mappingRelationShipObj.size());
        for (DynamicObject entry : dimensionEntry) {
            long relationShipId = entry.getLong("mappingrelationship_id");
            if (relationShipId != 0L) {
                DynamicObject dimension = entry.getDynamicObject("dimension");
                String dimensionNumber = dimension.getString("number");
                mappingRelationShipDTOList.add(FAFSyncDataSchemeHelper.getMappingRelationShipDTO(dimensionNumber, mappingRelationShipObj.get(relationShipId)));
            }
        }
        return mappingRelationShipDTOList;
    }


    /**
     * Returns the first prefix in list order that dimField starts with, or null. For example, with
     * prefixes ["a_", "a_b"] and field "a_bc", the result is "a_".
     */
    private String matchFlexField(List<String> flexFieldSet, String dimField) {
        for (String flexfield : flexFieldSet) {
            if (dimField.startsWith(flexfield)) {
                return flexfield;
            }
        }
        return null;
    }

    /**
     * Always reports the cache parameters as valid.
     */
    public boolean validateCacheParam() {
        return true;
    }
}
