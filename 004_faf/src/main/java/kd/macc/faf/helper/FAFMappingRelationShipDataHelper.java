/*
 * Resolves target dimension values for given source dimension values under a mapping scheme stored
 * as "pa_mappingrelationship". A caller passes a scheme id and, for each model id, a map from
 * source dimension number to value. The scheme is validated and loaded, and its source and target
 * dimensions become DTOs ordered by pkid. Each value map is serialized to JSON in that order, with
 * defaults for missing values, and entries are queried by both the CRC32 of those strings and the
 * strings themselves. Matches are parsed back into ordered maps and wrapped in one result DTO per
 * model id, flagged as found or not.
 */
package kd.macc.faf.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.dto.FAFMappingDimensionDTO;
import kd.macc.faf.dto.FAFMappingDimensionQResultDTO;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.RelationShipMappingDimensionEnum;
import kd.macc.faf.util.CRC32CodeUtils;

public class FAFMappingRelationShipDataHelper {

    private static final Log logger = LogFactory.getLog(FAFMappingRelationShipDataHelper.class);
    /**
     * Base data source number given to every assistant-data dimension in buildDimMappingDTO, so
     * those dimensions share one source entity and differ only by assistant data type id.
     */
    public static final String ASST_DATA_KEY = "bos_assistantdata_detail";

    public FAFMappingRelationShipDataHelper() {
    }

    /**
     * 从模型的多选基础资料字段上获取维度信息
     * @param model 数据模型
     * @param dimensionEnum 源维度或目标维度
     * @return
     */
    public static List<FAFMappingDimensionDTO> getDimensionList(IDataModel model, RelationShipMappingDimensionEnum dimensionEnum) {
        // The cast assumes the field named by the enum code is a multi-select base data field;
        // each row keeps its selected dimension under "fbasedataid". The result follows the row
        // order on the form, unlike getMappingDimensionDTOsBySchema, which sorts by pkid.
        final MulBasedataProp mulBasedataProp = (MulBasedataProp) model.getDataEntityType().getProperty(dimensionEnum.getCode());
        final DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        final BasedataProp basedataProp = (BasedataProp)subEntityType.getProperties().get("fbasedataid");
        final DynamicObject entity = model.getDataEntity();
        final DynamicObjectCollection rows = (DynamicObjectCollection) mulBasedataProp.getValue(entity);
        return rows.stream().map(row -> {
            DynamicObject dimDynamicObject = (DynamicObject) basedataProp.getValue(row);
            return buildDimMappingDTO(dimensionEnum.getCode(),dimDynamicObject);
        }).collect(Collectors.toList());
    }

    /**
     * Returns only id and anasystem for each scheme whose analysis system is among the given ids.
     */
    public static DynamicObjectCollection queryMappingByAnaSystem(Object... anaSystemIds) {

        return QueryServiceHelper.query("pa_mappingrelationship",
                "id,anasystem",
                new QFilter("anasystem", QCP.in, anaSystemIds).toArray(), null);
    }

    /**
     * Loads whole schemes with their source and target dimensions from cache, keyed by primary
     * key, for one analysis system.
     */
    public static Map<Object, DynamicObject> loadMappingByAnaSystem(Long anaSystemId) {

        return BusinessDataServiceHelper.loadFromCache("pa_mappingrelationship",
                "id,number,sourcedim,targetdim",
                new QFilter("anasystem", QCP.equals, anaSystemId).toArray());
    }

    /**
     * 构建维度信息
     * @param dimDynamicObject 维度的动态对象
     * @return
     */
    private static FAFMappingDimensionDTO buildDimMappingDTO(String dimNumber,DynamicObject dimDynamicObject) {
        // Common fields are set first; the switch on dimensiontype then adds type-specific data.
        // For an enum value the switch does not list, only the common fields are set and the type
        // stays empty.
        final FAFMappingDimensionDTO dimensionDTO = new FAFMappingDimensionDTO();
        dimensionDTO.setPkId(dimDynamicObject.getLong("id"));
        dimensionDTO.setNumber(dimDynamicObject.getString("number"));
        dimensionDTO.setName(dimDynamicObject.getString("name"));
        dimensionDTO.setDimensionType(RelationShipMappingDimensionEnum.getEnumByCode(dimNumber));
        final String dimensionType = dimDynamicObject.getString("dimensiontype");
        switch (DimensionTypeEnum.getEnum(dimensionType)) {
            case DATABASE:
                dimensionDTO.setType(dimensionType);
                // A base data dimension needs dimensionsource filled; a null reference here throws
                // a NullPointerException.
                dimensionDTO.setBaseDataSourceNumber(dimDynamicObject.getDynamicObject("dimensionsource").getString("number"));
                dimensionDTO.setImportSystemSourceTypeEnum(ImportSystemSourceTypeEnum.getEnumByCode(dimDynamicObject.getString("systemsource")));
                break;
            case ASSISTANTDATA:
                dimensionDTO.setType(dimensionType);
                dimensionDTO.setBaseDataSourceNumber(ASST_DATA_KEY);
                dimensionDTO.setAssistantDataTypeId(dimDynamicObject.getDynamicObject("assistantsource").getLong("id"));
                break;
            case DENUMS:
                // Collectors.toMap throws IllegalStateException if two enum entries share a value,
                // so duplicate values make the whole build fail.
                final Map<String, String> enumMap = dimDynamicObject.getDynamicObjectCollection("entryentityenums")
                        .stream().collect(Collectors.toMap(dy -> dy.getString("value"), dy -> dy.getString("title")));
                dimensionDTO.setType(dimensionType);
                dimensionDTO.setEnumMap(enumMap);
                break;
            case OTHER:
                dimensionDTO.setType(dimensionType);
                break;
            default:
        }
        return dimensionDTO;
    }

    /**
     * Wraps the single value map under placeholder model id 0 and reuses the batch query, which
     * returns one result per map in input order, so index 0 is this map's result.
     */
    public static FAFMappingDimensionQResultDTO queryOneDimMappingBySourceDims(Long mappingRelationshipId,
                                                                               Map<String, Object> sourceDimMappingMap) {
        Map<Long, Map<String, Object>> sourceDimMappingMapMap = new HashMap<>();
        sourceDimMappingMapMap.put(0L, sourceDimMappingMap);
        return queryDimMappingBySourceDims(mappingRelationshipId, sourceDimMappingMapMap).get(0);
    }


    /**
     * 获取多个维度映射关系编码对应的维度信息
     * @param mappingRelationshipId
     * @param sourceDimMappingMapMap
     * @return
     */
    public static List<FAFMappingDimensionQResultDTO> queryDimMappingBySourceDims(Long mappingRelationshipId,
                                                                                  Map<Long, Map<String, Object>> sourceDimMappingMapMap) {

        // 1.check参数是否异常
        DynamicObject dimMappingScheme = validateMappingSchema(mappingRelationshipId, sourceDimMappingMapMap);
        // 2.从字段中获取需要拼接的维度编码
        final List<FAFMappingDimensionDTO> sourceDimMappingDTOs = getMappingDimensionDTOsBySchema(dimMappingScheme, RelationShipMappingDimensionEnum.SOURCE.getCode());
        // Target DTOs only describe the results; matching uses the source side alone. Entries must
        // match both the CRC32 and the full text of a generated source JSON, so a CRC collision
        // cannot bring back a wrong entry. The generated strings must be character-identical to
        // the stored sourcedimtext, which is why key order and defaults in
        // transferSourceDimToJsonMap matter.
        final List<FAFMappingDimensionDTO> targetDimMappingDTOs = getMappingDimensionDTOsBySchema(dimMappingScheme, RelationShipMappingDimensionEnum.TARGET.getCode());
        // 2.构造json字符串
        //2.1 按照维度顺序放入一个map，然后转换成json
        final Map<Long, String> sourceDimJsonMap = transferSourceDimToJsonMap(sourceDimMappingMapMap, sourceDimMappingDTOs);

        //2.3 (让数据库帮忙过滤下源维度)
        //2.3.1 提取源维度的json为查询条件
        final List<Long> sourceDimJsonCrc32List = sourceDimJsonMap.values().stream().map(sourceDimJson ->
                CRC32CodeUtils.encode(sourceDimJson.getBytes(StandardCharsets.UTF_8))).collect(Collectors.toList());
        // 方案id
        final QFilter schemaIdFilter = new QFilter("id", QCP.equals, mappingRelationshipId);
        //    2.3.2 按源维度json的crc32值过滤分录
        final QFilter CRC32Filter = new QFilter("entryentity.sourcedimcrc", QCP.in, sourceDimJsonCrc32List);
        // 按源维度json全量字符串过滤分录
        final QFilter sourceDimFilter = new QFilter("entryentity.sourcedimtext", QCP.in, sourceDimJsonMap.values());
        //  2.3.3 查询获得源维度对应的目标维度
        final DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("pa_mappingrelationship", "entryentity.sourcedimtext,entryentity.targetdimtext",
                new QFilter[]{schemaIdFilter, CRC32Filter, sourceDimFilter});
        // 3.获取对应的维度映射关系信息
        return buildMappingDimensionQResultDTOs(dynamicObjects, sourceDimJsonMap, sourceDimMappingDTOs,
                targetDimMappingDTOs, dimMappingScheme.getString("number"));
    }

    /**
     * Callers never receive null: a bad id, an empty input map or a missing scheme each logs and
     * throws a KDBizException. The loaded scheme carries the id, number, sourcedim and targetdim
     * fields used later.
     */
    private static DynamicObject validateMappingSchema(Long mappingRelationshipId,
                                                       Map<Long, Map<String, Object>> sourceDimMappingMapList) {
        // Null, zero and negative ids are all rejected before any lookup.
        if (mappingRelationshipId == null || mappingRelationshipId <= 0) {
            logger.error("查询的维度映射关系主键id不合法,mappingRelationshipId : " + mappingRelationshipId);
			throw new KDBizException(ResManager.loadKDString("查询的维度映射关系主键id不合法.",
					"FAFMappingRelationShipDataHelper_0", "macc-faf-common",
					new Object[0]));
        }
        if (CollectionUtils.isEmpty(sourceDimMappingMapList)) {
            logger.error("查询的维度映射关系源维度参数不合法,sourceDimMappingMap : " + sourceDimMappingMapList);
			throw new KDBizException(ResManager.loadKDString("查询的维度映射关系源维度参数不合法.",
					"FAFMappingRelationShipDataHelper_1", "macc-faf-common",
					new Object[0]));
        }
        // 获取维度映射关系
        DynamicObject dimMappingScheme =
                BusinessDataServiceHelper.loadSingleFromCache("pa_mappingrelationship", "id,number,sourcedim,targetdim",
                        new QFilter("id", QCP.equals, mappingRelationshipId).toArray());
        // A positive id with no stored scheme ends here.
        if (dimMappingScheme == null) {
            logger.error("查询的维度映射关系方案不存在,mappingRelationshipId : " + mappingRelationshipId);
			throw new KDBizException(ResManager.loadKDString("查询的维度映射关系方案不存在.",
					"FAFMappingRelationShipDataHelper_2", "macc-faf-common",
					new Object[0]));
        }
        return dimMappingScheme;
    }

    /**
     * 从维度映射方案上获取需要查询的维度字段
     * @param dimMappingScheme
     * @param dimensionCode
     * @return
     */
    public static List<FAFMappingDimensionDTO> getMappingDimensionDTOsBySchema(DynamicObject dimMappingScheme,
                                                                               String dimensionCode) {
        // 按照字段pkid排序，保持维度的默认顺序
        return dimMappingScheme.getDynamicObjectCollection(dimensionCode).stream().
                sorted(Comparator.comparing(dy -> dy.getLong("pkid")))
                .map(sourceDim -> buildDimMappingDTO(dimensionCode,sourceDim.getDynamicObject("fbasedataid")))
                .collect(Collectors.toList());
    }

    /**
     * 将源维度对应的维度值转化为json
     * @param sourceDimMappingMapMap
     * @param sourceDimMappingDTOs
     * @return
     */
    private static Map<Long, String> transferSourceDimToJsonMap(Map<Long, Map<String, Object>> sourceDimMappingMapMap,
                                                                List<FAFMappingDimensionDTO> sourceDimMappingDTOs) {
        // LinkedHashMap keeps the caller's model id order, which later fixes the order of the
        // results.
        final Map<Long, String> sourceDimJsonToModelIdMap = new LinkedHashMap<>(sourceDimMappingMapMap.size());
        // 2.1.按顺序为源维度初始化值
        for (Map.Entry<Long, Map<String, Object>> longMapEntry : sourceDimMappingMapMap.entrySet()) {
            final Long modelId = longMapEntry.getKey();
            final Map<String, Object> sourceDimMappingMap = longMapEntry.getValue();
            // 按照维度默认排序存储源维度
            final Map<String, Object> sourceDimJsonMapWithDefaultValue = new LinkedHashMap<>(sourceDimMappingDTOs.size());
            // Dimensions are walked in pkid order, and fastjson writes a LinkedHashMap in
            // insertion order, so every JSON string has the same key sequence for a given scheme.
            for (FAFMappingDimensionDTO sourceDimMappingDTO : sourceDimMappingDTOs) {
                final String number = sourceDimMappingDTO.getNumber();
                final String type = sourceDimMappingDTO.getType();
                final DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(type);
                // Values are looked up by dimension number, so keys in the caller's map that are
                // not source dimensions of the scheme are ignored.
                final Object value = sourceDimMappingMap.get(number);
                // Missing values get type defaults: 0L for base data and assistant data ids, and
                // an empty string for enum and other types. Example: with source dimensions A
                // (base data) and B (enum), the input {B:"x"} becomes {"A":0,"B":"x"}.
                switch (dimensionTypeEnum) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        sourceDimJsonMapWithDefaultValue.put(number, value == null ? 0L : value);
                        break;
                    case DENUMS:
                    case OTHER:
                        sourceDimJsonMapWithDefaultValue.put(number, value == null ? "" : value);
                        break;
                    default:
                        // A type outside the four listed cases aborts the whole batch.
                        throw new KDBizException("不支持的维度类型");
                }
            }

            // 模型id和对应的json字符串
            sourceDimJsonToModelIdMap.put(modelId, JSON.toJSONString(sourceDimJsonMapWithDefaultValue));
        }
        return sourceDimJsonToModelIdMap;
    }

    private static List<FAFMappingDimensionQResultDTO> buildMappingDimensionQResultDTOs(DynamicObjectCollection dynamicObjects,
                                                                                        Map<Long, String> sourceDimJsonMap,
                                                                                        List<FAFMappingDimensionDTO> sourceDimMappingDTOs,
                                                                                        List<FAFMappingDimensionDTO> targetDimMappingDTOs,
                                                                                        String schemaNumber) {
        // Builds one result per model id in the order of sourceDimJsonMap. Results are looked up
        // by exact JSON text, and if the query returns two entries with the same source text, the
        // toMap call below throws IllegalStateException.
        final List<FAFMappingDimensionQResultDTO> paMappingDimensionQResultDTOS = new ArrayList<>(sourceDimJsonMap.size());
        // 3.集合转化为map 方便后续查询
        // 只要源维度跟目标维度的映射关系
        final Map<String, String> sourceToTargetJsonMap = dynamicObjects.stream().collect(Collectors
                .toMap(entry -> entry.getString("entryentity.sourcedimtext"),
                        entry -> entry.getString("entryentity.targetdimtext")));
        // 用于打印需要的日志
        final Set<Long> existMappingModelIds = new LinkedHashSet<>(sourceDimJsonMap.size());
        // Together with existMappingModelIds, this only feeds the log lines at the end.
        final Set<Long> notExistMappingModelIds = new LinkedHashSet<>(sourceDimJsonMap.size());
        for (Map.Entry<Long, String> longStringEntry : sourceDimJsonMap.entrySet()) {
            final Long modelId = longStringEntry.getKey();
            final String sourceDimJson = longStringEntry.getValue();
            // Model ids whose source values produce the same JSON get the same target.
            final String targetDimJson = sourceToTargetJsonMap.get(sourceDimJson);
            FAFMappingDimensionQResultDTO dimensionQResultDTO;
            //转化为map
            if (StringUtils.isNotBlank(targetDimJson)) {
                existMappingModelIds.add(modelId);
                dimensionQResultDTO = new FAFMappingDimensionQResultDTO(modelId, true,
                        ResManager.loadKDString("成功","FAFMappingRelationShipDataHelper_3",
                                "macc-faf-common", new Object[0]));
                // Parsed into a LinkedHashMap via TypeReference so that the target dimensions keep
                // their stored key order.
                LinkedHashMap<String, Object> targetDimMap = JSON.parseObject(
                        targetDimJson, new TypeReference<LinkedHashMap<String, Object>>() {
                        });
                dimensionQResultDTO.setTargetDimensionDataMap(targetDimMap);
            } else {
                notExistMappingModelIds.add(modelId);
                dimensionQResultDTO = new FAFMappingDimensionQResultDTO(modelId, false,
                        ResManager.loadKDString("目标维度映射关系不存在",
                                "FAFMappingRelationShipDataHelper_4", "macc-faf-common", new Object[0]));
            }
            // 填充源维度信息
            dimensionQResultDTO.setSourceDimensionDTOs(sourceDimMappingDTOs);
            // 填充目标维度信息
            dimensionQResultDTO.setTargetDimensionDTOs(targetDimMappingDTOs);
            // 填充源维度对应的源维度值
            LinkedHashMap<String, Object> sourceDimensionDataMap = JSON.parseObject(
                    sourceDimJson, new TypeReference<LinkedHashMap<String, Object>>() {
                    });
            // The source data map comes from the generated JSON, so it includes the filled-in
            // defaults rather than the caller's original map.
            dimensionQResultDTO.setSourceDimensionDataMap(sourceDimensionDataMap);


            // Every result shares the same source and target DTO lists rather than copies.
            paMappingDimensionQResultDTOS.add(dimensionQResultDTO);
        }
        // 打印出日志
        logger.error(String.format("映射方案标识为 : %s中目标维度映射关系存在对应的模型Id为: %s", schemaNumber, existMappingModelIds));
        logger.error(String.format("映射方案标识为 : %s中目标维度映射关系不存在对应的模型Id为: %s", schemaNumber, notExistMappingModelIds));
        return paMappingDimensionQResultDTOS;
    }
}
