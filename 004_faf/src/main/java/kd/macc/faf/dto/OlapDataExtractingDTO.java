/*
 * Carries the settings for pulling data out of an OLAP cube into an analysis model, and derives
 * the lookup structures the extraction uses. A caller sets the per-dimension configuration with
 * setDimEntityMappingMap and the model entity name with setAnalysisModelDyObj, then calls
 * buildExtractingValues. That method sorts each dimension into a field mapping, a relationship
 * mapping or a default value, and records whether the model entity has creation-time properties.
 * buildOlapRowMeta separately turns selectDimensionMap into the row layout of the cube result.
 * dimEntityMapping, mappingRelationShipDTOs and both flags stay unset until buildExtractingValues
 * has run.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;

public class OlapDataExtractingDTO implements Serializable {

    private static final long serialVersionUID = -5063398955324424312L;

    private String cubeCatelog;
    private String analysisModelDyObj;

    protected OlapFromServiceEnum dataSourceTypeEnum;

    protected Long moduleId;

    private Long orgViewId;

    /**
     * Column names of the OLAP result grouped under integer keys; buildOlapRowMeta types the list
     * under key 0 as BigDecimal and every other list as String.
     */
    protected Map<Integer, List<String>> selectDimensionMap;
    protected Map<String, Set<String>> dimFilters;
    private Map<List<String>, String> transformFieldIndexMap;
    /**
     * buildExtractingValues replaces whatever map was set here with a newly built one, holding
     * OLAP field to analysis dimension.
     */
    protected Map<String, String> fieldMappings;
    /**
     * Keyed by analysis model dimension; buildExtractingValues fills it from select type 3 entries
     * with the configured default value string.
     */
    protected Map<String, Object> defaultValueMap;
    private Map<String, String> dimEntityMapping;
    private List<MappingRelationShipDTO> mappingRelationShipDTOs;
    /**
     * Transient, so Java serialization does not carry it; buildExtractingValues must run on the
     * instance that received it through setDimEntityMappingMap, and throws NullPointerException if
     * it was never set.
     */
    transient Map<String, SyncDataSchemaDimensionDTO> dimEntityMappingMap;
    /**
     * Both flags are false until buildExtractingValues checks the model entity for a createtime or
     * createstamp property.
     */
    private boolean haveTime;
    private boolean createStamp;

    /**
     * 构建取数参数
     */
    public void buildExtractingValues() {
        // The entry count only sizes the new collections; each call discards the results of any
        // earlier call.
        int size = dimEntityMappingMap.size();
        fieldMappings = new HashMap<>(size);
        defaultValueMap = new HashMap<>(size);
        dimEntityMapping = new HashMap<>(size);
        mappingRelationShipDTOs = new ArrayList<>(size);
        for (Map.Entry<String, SyncDataSchemaDimensionDTO> dimDTO : dimEntityMappingMap.entrySet()) {
            SyncDataSchemaDimensionDTO dimDTOValue = dimDTO.getValue();
            String olapDimNumber = dimDTOValue.getDimensionField();
            String analysisDimNumber = dimDTO.getKey();
            // Each entry goes into at most one output, chosen by select type; an entry whose type
            // is not 1, 2 or 3, or whose required value is null or empty, is dropped with no
            // error. Example: key org, type 1, dimension field f_org, metadata number bos_org
            // gives fieldMappings f_org to org and dimEntityMapping f_org to bos_org. If two type
            // 1 entries share a dimension field, the one later in iteration order overwrites the
            // earlier.
            if ("1".equals(dimDTOValue.getDimensionSelectType()) && StringUtils.isNotEmpty(olapDimNumber)) {
                //维度字段映射型 Olap字段为key,分析模型维度为value
                fieldMappings.put(olapDimNumber, analysisDimNumber);
                //放入字段与基础资料类型关联关系，解析结果集使用
                dimEntityMapping.put(olapDimNumber, dimDTOValue.getMetadataNumber());
            } else if ("2".equals(dimDTOValue.getDimensionSelectType()) && dimDTOValue.getMappingRelationShipDTO() != null) {
                //维度字段关联映射型
                mappingRelationShipDTOs.add(dimDTOValue.getMappingRelationShipDTO());
            } else if ("3".equals(dimDTOValue.getDimensionSelectType()) && StringUtils.isNotEmpty(dimDTOValue.getDefaultValue())) {
                //默认值补全 分析模型维度为key
                defaultValueMap.put(analysisDimNumber, dimDTOValue.getDefaultValue());
            }
        }
        // Looks up the data entity type of analysisModelDyObj in the metadata cache once per flag;
        // each flag depends only on whether the named property exists.
        haveTime = EntityMetadataCache.getDataEntityType(this.analysisModelDyObj)
                .getProperty("createtime") != null;
        createStamp = EntityMetadataCache.getDataEntityType(this.analysisModelDyObj)
                .getProperty("createstamp") != null;
    }

    /**
     * Configuration of one analysis model dimension; its select type decides whether
     * buildExtractingValues reads dimensionField with metadataNumber, mappingRelationShipDTO, or
     * defaultValue.
     */
    public static class SyncDataSchemaDimensionDTO {
        String dimensionNumber;
        ImportSystemSourceTypeEnum dimensionSystemSourceTypeEnum;
        String dimensionSelectType;
        String dimensionField;
        MappingRelationShipDTO mappingRelationShipDTO;
        String defaultValue;
        //基础资料类型
        String metadataNumber;

        public String getDimensionNumber() {
            return dimensionNumber;
        }

        public void setDimensionNumber(String dimensionNumber) {
            this.dimensionNumber = dimensionNumber;
        }

        public ImportSystemSourceTypeEnum getDimensionSystemSourceTypeEnum() {
            return dimensionSystemSourceTypeEnum;
        }

        public void setDimensionSystemSourceTypeEnum(ImportSystemSourceTypeEnum dimensionSystemSourceTypeEnum) {
            this.dimensionSystemSourceTypeEnum = dimensionSystemSourceTypeEnum;
        }

        public String getDimensionSelectType() {
            return dimensionSelectType;
        }

        public void setDimensionSelectType(String dimensionSelectType) {
            this.dimensionSelectType = dimensionSelectType;
        }

        public String getDimensionField() {
            return dimensionField;
        }

        public void setDimensionField(String dimensionField) {
            this.dimensionField = dimensionField;
        }

        public MappingRelationShipDTO getMappingRelationShipDTO() {
            return mappingRelationShipDTO;
        }

        public void setMappingRelationShipDTO(MappingRelationShipDTO mappingRelationShipDTO) {
            this.mappingRelationShipDTO = mappingRelationShipDTO;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public String getMetadataNumber() {
            return metadataNumber;
        }

        public void setMetadataNumber(String metadataNumber) {
            this.metadataNumber = metadataNumber;
        }
    }

    public String getCubeCatelog() {
        return cubeCatelog;
    }

    public void setCubeCatelog(String cubeCatelog) {
        this.cubeCatelog = cubeCatelog;
    }

    public String getAnalysisModelDyObj() {
        return analysisModelDyObj;
    }

    public void setAnalysisModelDyObj(String analysisModelDyObj) {
        this.analysisModelDyObj = analysisModelDyObj;
    }

    public Map<Integer, List<String>> getSelectDimensionMap() {
        return selectDimensionMap;
    }

    public void setSelectDimensionMap(Map<Integer, List<String>> selectDimensionMap) {
        this.selectDimensionMap = selectDimensionMap;
    }

    public Map<String, Set<String>> getDimFilters() {
        return dimFilters;
    }

    public void setDimFilters(Map<String, Set<String>> dimFilters) {
        this.dimFilters = dimFilters;
    }

    public Map<List<String>, String> getTransformFieldIndexMap() {
        return transformFieldIndexMap;
    }

    public void setTransformFieldIndexMap(Map<List<String>, String> transformFieldIndexMap) {
        this.transformFieldIndexMap = transformFieldIndexMap;
    }

    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }

    public void setFieldMappings(Map<String, String> fieldMappings) {
        this.fieldMappings = fieldMappings;
    }

    public Map<String, String> getDimEntityMapping() {
        return dimEntityMapping;
    }

    public Map<String, Object> getDefaultValueMap() {
        return defaultValueMap;
    }

    /**
     * Relationship mappings from select type 2 entries, in the iteration order of the dimension
     * configuration.
     */
    public List<MappingRelationShipDTO> getMappingRelationShipDTOs() {
        return mappingRelationShipDTOs;
    }

    public void setDimEntityMappingMap(Map<String, SyncDataSchemaDimensionDTO> dimEntityMappingMap) {
        this.dimEntityMappingMap = dimEntityMappingMap;
    }

    public OlapFromServiceEnum getDataSourceTypeEnum() {
        return dataSourceTypeEnum;
    }

    public void setDataSourceTypeEnum(OlapFromServiceEnum dataSourceTypeEnum) {
        this.dataSourceTypeEnum = dataSourceTypeEnum;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    @Override
    public String toString() {
        // Leaves out mappingRelationShipDTOs, the transient dimension configuration and both time
        // flags.
        return "OlapDataExtractingDTO{" + "cubeCatelog='" + cubeCatelog + '\'' + ", analysisModelDyObj='" + analysisModelDyObj + '\'' + ", dataSourceTypeEnum=" + dataSourceTypeEnum + ", moduleId=" + moduleId + ", orgViewId=" + orgViewId + ", selectDimensionMap=" + selectDimensionMap + ", dimFilters=" + dimFilters + ", transformFieldIndexMap=" + transformFieldIndexMap + ", fieldMappings=" + fieldMappings + ", defaultValueMap=" + defaultValueMap + ", dimEntityMapping=" + dimEntityMapping + '}';
    }

    /**
     * Throws NullPointerException when selectDimensionMap was never set. Columns follow the map's
     * entry order and then each list's order, so entries 0 to [amount] and 1 to [org, account],
     * iterated in that order, give amount as BigDecimal, then org and account as String.
     */
    public RowMeta buildOlapRowMeta() {
        List<Field> fieldList = new ArrayList<>(20);
        for (Map.Entry<Integer, List<String>> entry : this.selectDimensionMap.entrySet()) {
            List<String> value = entry.getValue();
            if (Integer.valueOf(0).equals(entry.getKey())) {
                fieldList.addAll(value.stream()
                        .map(x -> new Field(x, DataType.BigDecimalType, true))
                        .collect(Collectors.toList()));
            } else {
                fieldList.addAll(value.stream()
                        .map(x -> new Field(x, DataType.StringType, true))
                        .collect(Collectors.toList()));
            }
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    public boolean isHaveTime() {
        return haveTime;
    }

    public boolean isCreateStamp() {
        return createStamp;
    }
}
