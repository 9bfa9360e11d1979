/*
 * Serializable holder for the analysis model behind a basic index: number, name, entity and table
 * names, dimensions and filter conditions, all filled through setters.
 */
package kd.macc.faf.fas.index.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 基础指标的分析模型
 */
public class FAFIndexModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String name;

    /**
     * 模型数据表实体：pa_ + 表编码
     */
    private String entityname;

    /**
     * 模型数据表：t_pa_ + 表编码
     */
    private String tablename;

    /**
     * 模型维度
     */
    private List<DynamicObject> dimensions;

    /**
     * 模型条件（指标条件 + 采集状态）
     */
    private List<QFilter> condition;

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityname() {
        return entityname;
    }

    public void setEntityname(String entityname) {
        this.entityname = entityname;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public List<DynamicObject> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<DynamicObject> dimensions) {
        this.dimensions = dimensions;
    }

    public void setCondition(List<QFilter> condition) {
        this.condition = condition;
    }

    public List<QFilter> getQFilters() {
        // A null condition gives an empty immutable list, so callers can iterate without a null
        // check but must not add to it; a set list is returned as the same stored reference.
        if (condition == null) {
            return Collections.emptyList();
        }
        return condition;
    }
}
