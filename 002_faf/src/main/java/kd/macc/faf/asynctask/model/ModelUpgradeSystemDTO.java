/*
 * Holds one system's upgrade parameters: its id, number and name, a task id, and the per-model
 * ModelUpgradeModelDTO list that ModelUpgradeProcessManager.getInstance reads to compute the total
 * row count. It is serializable, so the list must hold serializable elements, which
 * ModelUpgradeModelDTO is.
 */
package kd.macc.faf.asynctask.model;

import java.io.Serializable;
import java.util.List;

/**
 * Description: 超级账簿的升级参数
 */
public class ModelUpgradeSystemDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long systemId;
    private String systemNumber;
    private String systemName;

    /**
     * The task id here and the one in each model entry are separate fields, and nothing in this
     * class keeps them equal.
     */
    private Long taskId;
    private List<ModelUpgradeModelDTO> upgradeModelDTOList;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getSystemNumber() {
        return systemNumber;
    }

    public void setSystemNumber(String systemNumber) {
        this.systemNumber = systemNumber;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<ModelUpgradeModelDTO> getUpgradeModelDTOList() {
        return upgradeModelDTOList;
    }

    /**
     * The list is stored by reference, not copied, so later changes made through the caller's list
     * show up here.
     */
    public void setUpgradeModelDTOList(List<ModelUpgradeModelDTO> upgradeModelDTOList) {
        this.upgradeModelDTOList = upgradeModelDTOList;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ModelUpgradeSystemDTO{");
        sb.append("systemId=").append(systemId);
        sb.append(", systemNumber='").append(systemNumber).append('\'');
        sb.append(", systemName='").append(systemName).append('\'');
        sb.append(", taskId=").append(taskId);
        sb.append(", upgradeModelDTOList=").append(upgradeModelDTOList);
        sb.append('}');
        return sb.toString();
    }
}
