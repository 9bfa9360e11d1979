/*
 * Models one node of an index tree for comparison processing; each node points to its top-level
 * root, and a root points to itself. The organisation dimension, period dimension and date process
 * fall back to the root when the node has none. The dimensions of the elementary indexes are
 * intersected and ordered organisation, then period, then the rest. The FAFComparisonProcess hooks
 * report number, name, scale, the root's grouping fields, the period field and a parameter cache
 * key.
 */
package kd.macc.faf.fas.index.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;

public class FAFIndex extends FAFComparisonProcess {
    private static final long serialVersionUID = 1L;

    /** grouper fields */
    List<String> paramsGrouperFields = new ArrayList<>();
    /**
     * There is no setter, so callers add filters through the live list that getParamsQFilters
     * returns.
     */
    List<QFilter> paramsQFilters = new ArrayList<>();

    /**
     * 顶级指标的root
     */
    protected FAFIndex root;
    /**
     * 当前节点原始值
     */
    private final Object pkValue;
    /**
     * 当前节点原始值
     */
    private String number;
    /**
     * 当前节点原始值
     */
    private String name;
    /**
     * 当前节点原始值
     */
    private Object system;
    /**
     * 当前节点原始值
     */
    private Integer precision;
    /**
     * 表示 公式指标 对应的 基础指标 集合，包括公式中所涉及的所有基础指标（按公式原顺序排列、去重）和嵌套关系中的内层基础指标（按公式原顺序排列、重复）；
     * 表示 基础指标 对应的 基础指标 集合，仅包括基础指标本身，即只有1个元素
     */
    private Map<String, FAFIndex> elementaryIndexMap;
    private Map<String, FAFIndex> allIndexMap;
    /** 是否参与过程数据比对 */
    private boolean isIncludeProcess = true;
    /** 返回异步微服务标识 */
    private boolean microservice = false;
    /**
     * 维度组织
     */
    private DynamicObject dimOrg;
    /**
     * 变量：指标/比对方案.变量
     */
    private final List<FAFVariable> variableList = new ArrayList<>();
    /**
     * 维度期间
     */
    private DynamicObject dimPeriod;
    /**
     * 所有维度（基础指标维度 求交集后排序）
     */
    private List<DynamicObject> dimensions;
    /**
     * 日期处理
     */
    private FAFDateProcess dateProcess;

    /**
     * Defaults to "test" until setRequestSource replaces it; getRequestSource returns it as is.
     */
    private String requestSource = "test";

    private Map<String,Object> mixParams = new HashMap<>(); // 调用方按模块需要，传递的其他参数；

    /**
     * Passing null makes the node its own root, so root is never null and every fallback to root
     * in this class can read it without a null check.
     */
    public FAFIndex(FAFIndex root, Object pkValue) {
        if (null == root) {
            this.root = this;
        } else {
            this.root = root;
        }
        this.pkValue = pkValue;
    }

    public Object getPkValue() {
        return pkValue;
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

    public Object getSystem() {
        return system;
    }

    public void setSystem(Object pkValueSystem) {
        this.system = pkValueSystem;
    }

    public List<FAFVariable> getVariableList() {
        return variableList;
    }

    /** 是否参与过程数据比对 */
    public void setIncludeProcess(boolean includeProcess) {
        isIncludeProcess = includeProcess;
    }

    public void setMicroservice(boolean microservice) {
        this.microservice = microservice;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Integer getPrecision() {
        // Caps the scale at 10 and treats null as 10: 4 stays 4, 12 becomes 10, null becomes 10;
        // values below zero are not adjusted.
        if (null == precision || precision > 10) {
            return 10;
        }
        return precision;
    }

    @Override
    public String getRequestSource() {
        return requestSource;
    }

    public void setRequestSource(String requestSource) {
        this.requestSource = requestSource;
    }

    public Map<String, FAFIndex> getElementaryIndexMap() {
        return elementaryIndexMap;
    }

    public void setElementaryIndexMap(Map<String, FAFIndex> map) {
        this.elementaryIndexMap = map;
    }

    public Map<String, FAFIndex> getAllIndexMap() {
        return allIndexMap;
    }

    public void setAllIndexMap(Map<String, FAFIndex> allIndexMap) {
        this.allIndexMap = allIndexMap;
    }

    public DynamicObject getDimensionOrg() {
        // The root's value is copied on first read and kept, so a later change to the root's
        // organisation does not reach a node that has already read a non-null value.
        if (null == dimOrg) {
            dimOrg = root.dimOrg;
        }
        return dimOrg;
    }

    public void setDimensionOrg(DynamicObject dimOrg) {
        this.dimOrg = dimOrg;
    }

    public DynamicObject getDimensionPeriod() {
        // Same copy-on-first-read rule as the organisation; getPeriodFieldName depends on this
        // having run for nodes without their own period.
        if (null == dimPeriod) {
            dimPeriod = root.dimPeriod;
        }
        return dimPeriod;
    }

    public void setDimensionPeriod(DynamicObject dimPeriod) {
        this.dimPeriod = dimPeriod;
    }

    public List<QFilter> getParamsQFilters() {
        return paramsQFilters;
    }

    public List<String> getParamsGrouperFields() {
        return paramsGrouperFields;
    }

    /**
     * 获取所有维度（基础指标维度 求交集后排序）
     * @return List<DynamicObject>
     */
    public List<DynamicObject> getDimensions() {
        if (dimensions == null) {
            FAFElementaryIndex elementaryIndex;
            // Runs once and the result is cached. Requires elementaryIndexMap to be set with every
            // value a FAFElementaryIndex; otherwise the loop throws.
            for (FAFIndex fasIndex : elementaryIndexMap.values()) {
                elementaryIndex = (FAFElementaryIndex) fasIndex;
                if (dimensions == null) {
                    dimensions = elementaryIndex.getModel().getDimensions();
                } else {
                    // retainAll narrows the list taken from the first elementary index to the
                    // dimensions shared by every later one, e.g. {org, period, A} then {org,
                    // period, B} leaves {org, period}.
                    dimensions.retainAll(elementaryIndex.getModel().getDimensions());
                }
            }
            if (dimensions == null) {
                // An empty elementary map yields an immutable empty list, so callers cannot add to
                // that result.
                dimensions = Collections.emptyList();
            } else {
                // 排序：组织，期间，其他；
                dimensions.sort((o1, o2) -> {
                    // The comparator reads this node's own dimOrg and dimPeriod fields, not the
                    // root's. List.sort is stable, so [A, period, org] becomes [org, period, A],
                    // and other dimensions keep their order.
                    if (dimOrg != null) {
                        if (dimOrg.getPkValue().equals(o1.getPkValue())) {
                            return -1;
                        } else if (dimOrg.getPkValue().equals(o2.getPkValue())) {
                            return 1;
                        }
                    }
                    if (dimPeriod != null) {
                        if (dimPeriod.getPkValue().equals(o1.getPkValue())) {
                            return -1;
                        } else if (dimPeriod.getPkValue().equals(o2.getPkValue())) {
                            return 1;
                        }
                    }
                    return 0;
                });
            }
        }
        return dimensions;
    }

    @Override
    public FAFIndex getRoot() {
        return root;
    }

    @Override
    public String getIndexName() {
        return getName();
    }

    @Override
    public String getIndexNumber() {
        // Prefixes the raw number with the NONE entry's prefix from FAFComparisonMetaEnum;
        // getOriginalIndexNumber returns the number without it.
        return FAFComparisonMetaEnum.NONE.getPrefix() + this.number;
    }

    @Override
    public String getOriginalIndexNumber() {
        return this.number;
    }

    @Override
    public String[] grouper() {
        // Grouping always comes from the root, so every node of one tree reports the same fields.
        List<String> grouper = root.getParamsGrouperFields();
        if (grouper == null) {
            return new String[0];
        }
        return grouper.toArray(new String[0]);
    }

    @Override
    public int getScale() {
        return getPrecision();
    }

    @Override
    public String getPeriodFieldName() {
        // Reads the field, not getDimensionPeriod, so a child that relies on the root's period
        // throws unless getDimensionPeriod was called on it first.
        if (dimPeriod == null) {
            throw new KDBizException(ResManager.loadKDString("缺少必要维度。",
                    "FAFIndex_0", "macc-faf-common"));
        }
        return dimPeriod.getString("number");
    }

    @Override
    public boolean isIncludeProcess() {
        return isIncludeProcess;
    }

    @Override
    public boolean isMicroservice() {
        return microservice;
    }

    public void setDateProcess(FAFDateProcess dateProcess) {
        this.dateProcess = dateProcess;
    }

    public FAFDateProcess getDateProcess() {
        // Prefers the node's own process, then the root's field. A fresh FAFDateProcess is created
        // only when both are null, and it stays on this node alone, so sibling nodes then get
        // separate instances.
        if (dateProcess == null) {
            if (root.dateProcess == null) {
                dateProcess = new FAFDateProcess();
            } else {
                dateProcess = root.dateProcess;
            }
        }
        return dateProcess;
    }

    @Override
    public String toString() {
        return name + '(' + number + ')';
    }

    @Override
    public String getParamsKey(){
        // Builds a key that ignores input order: fields [b, a], comparison types [X] and process
        // included give "a_b" + "X" + "true" = "a_bXtrue"; no separator is placed between the
        // three parts.
        String key = "";
        List<String> fields = getParamsGrouperFields();
        if(fields !=null) {
            key = fields.stream().sorted().collect(Collectors.joining("_"));
        }
        List<String> ctlist = getComparisonTypeList();
        if(ctlist !=null) {
            key += ctlist.stream().sorted().collect(Collectors.joining("_"));
        }
        key += isIncludeProcess();
        return key;
    }

    public String getOrgNumber() {
        // Uses getDimensionOrg, so a node without its own organisation reports the root's number.
        return FAFUtils.safeGet(getDimensionOrg(), "number", "");
    }

    public void setMixParams(Map<String, Object> mixParams) {
        this.mixParams = mixParams;
    }

    public Map<String, Object> getMixParams() {
        return mixParams;
    }

}
