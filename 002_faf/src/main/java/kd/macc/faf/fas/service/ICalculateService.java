package kd.macc.faf.fas.service;

import java.util.Map;

import kd.macc.faf.fas.dto.FAFComparisonDTO;
import kd.macc.faf.fas.index.model.FAFIndex;

/**
 * 指标计算接口
 */
public interface ICalculateService {

    /**
     * 旧接口，默认返回null
     */
    @Deprecated
    default Map<String, Object> commit(Long pkValue, Long useOrgId, Map<Long, Object[]> params, FAFComparisonDTO fafComparisonDTO) {
        // Always returns null unless an implementation overrides it.
        return null;
    }

    /**
     * 按指标主键提交计算
     *
     * @param pkValue
     * @param useOrgId
     */
    Map<String, Object> commit(Long pkValue, Long useOrgId, Map<Long, Object[]> params, Map<String, Object> comparison);

    /**
     * 按指标主键提交计算
     *
     * @param pkValue
     * @param useOrgId
     * @param mixParams 含维度,日期,过滤器等
     */
    Map<String, Object> commitMix(Long pkValue, Long useOrgId, Map<String, Object> mixParams);

    /**
     * 提交已设置好参数的FAFIndex进行计算
     *
     * @param fasIndex
     */
    Map<String, Object> commit(FAFIndex fasIndex);

    /**
     * @param fasIndex
     * @param timeout  超时
     */
    Map<String, Object> commit(FAFIndex fasIndex, int timeout);
}
