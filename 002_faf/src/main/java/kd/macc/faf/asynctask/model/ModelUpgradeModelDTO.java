/*
 * Carries one analysis model's upgrade parameters and results as a serializable bean: identifiers
 * and table names, the upgrade status, planned and actual row counts, an error text, the task id,
 * and start and end times. ModelUpgradeSystemDTO holds a list of these. ModelUpgradeProcessManager
 * sums upgradeTotalCount over the entries whose status is UPGRADING to get the denominator for its
 * progress.
 */
package kd.macc.faf.asynctask.model;

import java.io.Serializable;
import java.util.Date;

import kd.macc.faf.enums.ModelUpgradeStatusEnum;

/**
 * Description: 模型的升级参数。
 */
public class ModelUpgradeModelDTO implements Serializable {
    /**
     * Fixed so that Java serialization does not derive a version id from the class shape, which
     * lets instances written before a compatible change still deserialize.
     */
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private String modelNumber;
    private String modelName;
    private String tableEntityNumber;
    private String tableNumber;
    // 模型升级状态
    private ModelUpgradeStatusEnum upgradeStatus;
    // 升级的总数据条数
    private int upgradeTotalCount;
    // 实际升级的总数据条数
    private int upgradeCountInFact;
    // 升级错误信息
    private String UpgradeErrorMessage;
    // 任务实例id
    private Long taskId;
    private Date startTime;
    private Date endTime;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getTableEntityNumber() {
        return tableEntityNumber;
    }

    public void setTableEntityNumber(String tableEntityNumber) {
        this.tableEntityNumber = tableEntityNumber;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    public ModelUpgradeStatusEnum getUpgradeStatus() {
        return upgradeStatus;
    }

    public void setUpgradeStatus(ModelUpgradeStatusEnum upgradeStatus) {
        this.upgradeStatus = upgradeStatus;
    }

    public int getUpgradeTotalCount() {
        return upgradeTotalCount;
    }

    /**
     * ModelUpgradeProcessManager reads this value only while the status is UPGRADING and fixes its
     * total when it is built. Set the count before getInstance is called, because a later change
     * does not alter a manager that already exists.
     */
    public void setUpgradeTotalCount(int upgradeTotalCount) {
        this.upgradeTotalCount = upgradeTotalCount;
    }

    public int getUpgradeCountInFact() {
        return upgradeCountInFact;
    }

    public void setUpgradeCountInFact(int upgradeCountInFact) {
        this.upgradeCountInFact = upgradeCountInFact;
    }

    public String getUpgradeErrorMessage() {
        return UpgradeErrorMessage;
    }

    /**
     * The field keeps its capitalised name UpgradeErrorMessage, so this setter assigns it without
     * this-qualification, and the getter and toString use the same spelling.
     */
    public void setUpgradeErrorMessage(String upgradeErrorMessage) {
        UpgradeErrorMessage = upgradeErrorMessage;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Dates are stored by reference, so changing the passed Date object afterwards also changes
     * what this DTO reports.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        // Builds a one-line debug text. String fields are wrapped in single quotes, and a null
        // field prints as null, for example modelName='null'.
        final StringBuilder sb = new StringBuilder("ModelUpgradeModelDTO{");
        sb.append("modelId=").append(modelId);
        sb.append(", modelNumber='").append(modelNumber).append('\'');
        sb.append(", modelName='").append(modelName).append('\'');
        sb.append(", tableEntityNumber='").append(tableEntityNumber).append('\'');
        sb.append(", tableNumber='").append(tableNumber).append('\'');
        sb.append(", upgradeStatus=").append(upgradeStatus);
        sb.append(", upgradeTotalCount=").append(upgradeTotalCount);
        sb.append(", upgradeCountInFact=").append(upgradeCountInFact);
        sb.append(", UpgradeErrorMessage='").append(UpgradeErrorMessage).append('\'');
        sb.append(", taskId=").append(taskId);
        sb.append(", startTime=").append(startTime);
        sb.append(", endTime=").append(endTime);
        sb.append('}');
        return sb.toString();
    }
}
