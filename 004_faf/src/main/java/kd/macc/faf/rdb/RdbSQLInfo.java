/*
 * Holds what one query against a routed store needs: the route key, entity number, comma-separated
 * select fields and filter array. The iterator subclasses read and replace these protected fields
 * directly. validate checks only that the entity and the fields are present.
 */
package kd.macc.faf.rdb;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * RDB SQL信息
 */
public class RdbSQLInfo {

    /**
     * 二方库的路由键名
     */
    protected String routeKey;
    /**
     * 元数据实体
     */
    protected String entityNumber;
    /**
     * 查询的字段
     */
    protected String selectFields;
    /**
     * 过滤条件
     */
    protected QFilter[] filters;

    /**
     * 实体构造器
     */
    public RdbSQLInfo() {
    }

    public RdbSQLInfo(String routeKey, String entityNumber, String selectFields, QFilter[] filters) {
        this.routeKey = routeKey;
        this.entityNumber = entityNumber;
        this.selectFields = selectFields;
        // The filter array is stored as passed; a null array is allowed and is printed as "null"
        // by toString.
        this.filters = filters;
    }

    @Override
    public String toString() {
        return "RdbSQLInfo{" +
                "routeKey='" + routeKey + '\'' +
                ", entityNumber='" + entityNumber + '\'' +
                ", selectFields='" + selectFields + '\'' +
                ", filters=" + Arrays.toString(filters) +
                '}';
    }

    /**
     * SQL语句参数校验
     *
     * @return
     */
    public Boolean validate() {
        // StringUtils.isEmpty treats null and "" alike. The route key and filters are not checked,
        // so an instance with no filters still validates as true.
        if (!StringUtils.isEmpty(entityNumber) && !StringUtils.isEmpty(selectFields)) {
            return true;
        }
        return false;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

}
