/*
 * Mutable bean for one source or target dimension of a mapping relationship, filled through
 * setters. Besides plain accessors, getFieldNumber derives the entry field key from the side code
 * and the dimension number.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.Map;

import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.RelationShipMappingDimensionEnum;

/**
 * 映射关系中的维度信息（源维度或目标维度）
 */
public class FAFMappingDimensionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 维度id
     */
    private Long pkId;

    /**
     * 维度编码
     */
    private String number;

    /**
     * 维度名称
     */
    private String name;

    /**
     * 源维度或目标维度
     */
    private RelationShipMappingDimensionEnum dimensionType;

    /**
     * 维度类型（DimensionTypeEnum 的编码）
     */
    private String type;

    /**
     * 基础资料来源的实体编码
     */
    private String baseDataSourceNumber;

    /**
     * 辅助资料类型id
     */
    private Long assistantDataTypeId;

    /**
     * 枚举维度的枚举值：值 -> 名称
     */
    private Map<String, String> enumMap;

    /**
     * 维度的引入来源系统
     */
    private ImportSystemSourceTypeEnum importSystemSourceTypeEnum;

    /**
     * 映射关系分录上该维度对应的字段标识：源/目标维度标识 + "_" + 维度编码，
     * 同一维度同时作源维度和目标维度时字段不重复
     */
    public String getFieldNumber() {
        // Needs both dimensionType and number set, or it throws NullPointerException. The number
        // is lower-cased and joined after the side code with an underscore, e.g. side code S and
        // number "CostCenter" give "S_costcenter".
        return dimensionType.getCode() + "_" + number.toLowerCase();
    }

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RelationShipMappingDimensionEnum getDimensionType() {
        return dimensionType;
    }

    /**
     * dimensionType supplies the prefix in getFieldNumber, so changing it changes the field key.
     */
    public void setDimensionType(RelationShipMappingDimensionEnum dimensionType) {
        this.dimensionType = dimensionType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBaseDataSourceNumber() {
        return baseDataSourceNumber;
    }

    public void setBaseDataSourceNumber(String baseDataSourceNumber) {
        this.baseDataSourceNumber = baseDataSourceNumber;
    }

    public Long getAssistantDataTypeId() {
        return assistantDataTypeId;
    }

    public void setAssistantDataTypeId(Long assistantDataTypeId) {
        this.assistantDataTypeId = assistantDataTypeId;
    }

    public Map<String, String> getEnumMap() {
        return enumMap;
    }

    /**
     * The map is stored as passed, not copied.
     */
    public void setEnumMap(Map<String, String> enumMap) {
        this.enumMap = enumMap;
    }

    public ImportSystemSourceTypeEnum getImportSystemSourceTypeEnum() {
        return importSystemSourceTypeEnum;
    }

    public void setImportSystemSourceTypeEnum(ImportSystemSourceTypeEnum importSystemSourceTypeEnum) {
        this.importSystemSourceTypeEnum = importSystemSourceTypeEnum;
    }
}
