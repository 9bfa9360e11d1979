/*
 * Tracks the percentage progress of a system-wide model upgrade. getInstance fixes the total as
 * the sum of upgradeTotalCount over the models whose status is UPGRADING. Each addAndGetProgress
 * call adds processed rows to an atomic counter and returns the share done so far.
 */
package kd.macc.faf.asynctask.model;

import java.math.BigDecimal;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.macc.faf.enums.ModelUpgradeStatusEnum;

/**
 * 模型进度管理器
 */
public class ModelUpgradeProcessManager {
    // 超级账簿所有升级中模型的总条数
    private final Long totalUpgradeCount;
    // 已执行的总条数
    private final AtomicLong executedUpgradeCount = new AtomicLong();

    private ModelUpgradeProcessManager(Long totalUpgradeCount) {
        this.totalUpgradeCount = totalUpgradeCount;
    }

    /**
     * 初始化所有模型升级的总条数
     */
    public static ModelUpgradeProcessManager getInstance(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
        long totalCount = 0L;
        // Collecting into a set drops only repeated references to the same DTO, since
        // ModelUpgradeModelDTO keeps Object equality. The list must not be null.
        Set<ModelUpgradeModelDTO> upgradingModelDTOs = modelUpgradeSystemDTO.getUpgradeModelDTOList()
                .stream().filter(model -> ModelUpgradeStatusEnum.UPGRADING == model.getUpgradeStatus())
                .collect(Collectors.toSet());
        for (ModelUpgradeModelDTO upgradeModelDTO : upgradingModelDTOs) {
            // 根据表的升级的总条数累加计算超级账簿的总条数。
            totalCount += upgradeModelDTO.getUpgradeTotalCount();
        }
        return new ModelUpgradeProcessManager(totalCount);
    }

    /**
     * 每处理完一次模型数据累计条数，返回百分比进度
     */
    public int addAndGetProgress(long count) {
        executedUpgradeCount.addAndGet(count);
        // Divides to two decimals with half-up rounding before scaling, so progress moves in whole
        // percents: 1 of 3 gives 0.33, then 33. A total of zero makes the division throw
        // ArithmeticException.
        return new BigDecimal(getExecutedUpgradeCount()).divide(new BigDecimal(totalUpgradeCount), 2, BigDecimal.ROUND_HALF_UP)
                .multiply(new BigDecimal(100))
                .intValue();
    }

    public long getExecutedUpgradeCount() {
        return executedUpgradeCount.get();
    }

    public long getTotalUpgradeCount() {
        return totalUpgradeCount;
    }
}
