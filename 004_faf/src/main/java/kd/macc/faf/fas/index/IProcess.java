/*
 * Serializable contract for one index calculation step, exposing its root, names, grouping fields,
 * scale, date handling, request source, flags and cache key.
 */
package kd.macc.faf.fas.index;

import java.io.Serializable;

import kd.macc.faf.fas.index.model.FAFDateProcess;

/**
 * 指标计算过程
 */
public interface IProcess extends Serializable {

    /**
     * 顶级指标
     */
    IProcess getRoot();

    String getIndexName();

    /**
     * 本期结果字段名称（带前缀的指标编码）
     */
    String getIndexNumber();

    /**
     * 指标原始编码
     */
    String getOriginalIndexNumber();

    /**
     * 分组字段
     */
    String[] grouper();

    /**
     * 结果精度
     */
    int getScale();

    /**
     * 日期处理
     */
    FAFDateProcess getDateProcess();

    /**
     * 请求来源：test、qing、service
     */
    String getRequestSource();

    /**
     * 是否参与过程数据比对
     */
    boolean isIncludeProcess();

    /**
     * 是否为异步微服务请求
     */
    boolean isMicroservice();

    /**
     * 计算参数标识（用于缓存）
     */
    String getParamsKey();

    /**
     * 结果字段名称：前缀 + 指标编码，如 _index_ / _yoy_ / _qoq_ 前缀
     */
    default String getFieldName(String prefix) {
        // Uses the original number, not the already prefixed getIndexNumber; e.g. prefix "_yoy_"
        // and original number "A01" give "_yoy_A01".
        return prefix + getOriginalIndexNumber();
    }
}
