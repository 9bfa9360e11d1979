/*
 * Immutable description of one data-source field offered as a dimension. All four values are final
 * and set once in the constructor, in the order display name, display number, plain name,
 * dimension type; after that they are only read.
 */
package kd.macc.faf.dto;

import java.io.Serializable;

import kd.macc.faf.enums.SchemaDimensionTypeEnum;

/**
 * 数据源可选作维度的一个字段
 */
public class SchemaDimensionEntryUnitDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 显示名称（分录字段带分录名前缀，辅助核算项带名称前缀）
     */
    private final String displayName;

    /**
     * 字段标识（分录字段带分录标识前缀，辅助核算项带标识前缀）
     */
    private final String displayNumber;

    /**
     * 字段名称（无前缀），用于与维度名称匹配
     */
    private final String name;

    /**
     * 维度种类：普通维度、独立辅助核算项、基础资料辅助核算项
     */
    private final SchemaDimensionTypeEnum dimensionType;

    public SchemaDimensionEntryUnitDTO(String displayName, String displayNumber, String name,
                                       SchemaDimensionTypeEnum dimensionType) {
        this.displayName = displayName;
        this.displayNumber = displayNumber;
        this.name = name;
        this.dimensionType = dimensionType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public String getName() {
        return name;
    }

    public SchemaDimensionTypeEnum getDimensionType() {
        return dimensionType;
    }
}
