/*
 * Serializable holder of the settings that FAFSummaryCalculateGroupReduceFunction reads once in
 * its constructor to turn per-period measures into running totals.
 */
package kd.macc.faf.summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.macc.faf.algox.FAFJoinLinkInfo;

/**
 * 汇总计算字段信息
 */
public class FAFSummaryCalculateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Supplies the column names the reducer resolves: the order field, the left (period) field,
     * and prefixed names such as periodyear.
     */
    private FAFJoinLinkInfo link;

    /**
     * The insertion order here fixes the order in which the reducer fills calculated columns.
     */
    private final List<String> calculateMeasures = new ArrayList<>();
    /**
     * Maps each calculated measure to the measure whose per-row value is added to its running
     * total.
     */
    private final Map<String, String> linkMeasureMap = new LinkedHashMap<>();
    /**
     * Maps each calculated measure to a reference property; the reducer restarts the total
     * whenever that property is null or changes between rows.
     */
    private final Map<String, String> refDimensionPropMap = new LinkedHashMap<>();
    /**
     * The reducer copies columns below this index unchanged and expects the calculated measures in
     * the columns right after it.
     */
    private final int calculateStartIndex;

    /**
     * Keyed as year_number, the same key the reducer builds from each row. Its size sets the
     * reducer's id batch size, so it must be set before the reducer is built.
     */
    private Map<String, FAFBdPeriodInfo> bdPeriodMap;

    /**
     * The reducer takes measures as the last measureFields.size() entries of fields; with 10
     * fields and 3 measures it zeroes columns 7 to 9 in filler rows.
     */
    private List<String> fields;
    private List<String> dimensionFields;
    private List<String> measureFields;

    public FAFSummaryCalculateDTO(int calculateStartIndex) {
        this.calculateStartIndex = calculateStartIndex;
    }

    public FAFJoinLinkInfo getLink() {
        return link;
    }

    public void setLink(FAFJoinLinkInfo link) {
        this.link = link;
    }

    public Map<String, String> getLinkMeasureMap() {
        return linkMeasureMap;
    }

    public Map<String, String> getRefDimensionPropMap() {
        return refDimensionPropMap;
    }

    public void addLinkMeasure(String key, String value) {
        linkMeasureMap.put(key, value);
    }

    public void addRefDimensionProp(String key, String value) {
        refDimensionPropMap.put(key, value);
    }

    public List<String> getCalculateMeasures() {
        return calculateMeasures;
    }

    public void addCalculateMeasure(String calculateMeasure) {
        calculateMeasures.add(calculateMeasure);
    }

    public int getCalculateStartIndex() {
        return calculateStartIndex;
    }

    public Map<String, FAFBdPeriodInfo> getBdPeriodMap() {
        return bdPeriodMap;
    }

    public void setBdPeriodMap(Map<String, FAFBdPeriodInfo> bdPeriodMap) {
        this.bdPeriodMap = bdPeriodMap;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setDimensionFields(List<String> dimensionFields) {
        this.dimensionFields = dimensionFields;
    }

    public List<String> getDimensionFields() {
        return dimensionFields;
    }

    public List<String> getMeasureFields() {
        return measureFields;
    }

    public void setMeasureFields(List<String> measureFields) {
        this.measureFields = measureFields;
    }
}
