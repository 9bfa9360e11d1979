/*
 * Adds comparison inputs to a calculation process: value type codes, period kinds to compare,
 * per-kind period links and the period field name.
 */
package kd.macc.faf.fas.index;

import java.util.List;
import java.util.Map;

/**
 * 指标同比/环比比较
 */
public interface IComparison extends IProcess {

    /**
     * 值类型编码队列（FAFComparisonEnum）
     */
    List<String> getComparisonTypeList();

    /**
     * 需要比较的周期类型编码队列（FAFComparisonMetaEnum，去重）
     */
    List<String> getComparisonMetaList();

    /**
     * 周期类型编码 -> (期间 id -> 关联的往期期间 id)
     */
    Map<String, Map<Long, Long>> getLinkMap();

    /**
     * 期间维度字段名称
     */
    String getPeriodFieldName();

    /**
     * 是否需要同比/环比：选中了至少一个需要比较的值类型
     */
    default boolean needComparison() {
        // Implementations must return a non-null list: an empty list means no comparison, and null
        // would throw.
        return !getComparisonMetaList().isEmpty();
    }
}
