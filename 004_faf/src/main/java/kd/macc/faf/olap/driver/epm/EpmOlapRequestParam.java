/*
 * Request parameters that add an EPM model id and a dataset id, used for dimension members and
 * connection info, to the common OLAP request fields.
 */
package kd.macc.faf.olap.driver.epm;

import kd.macc.faf.olap.driver.OlapRequestParam;

public class EpmOlapRequestParam extends OlapRequestParam {
    /**
     * epm的模型id
     */
    Long modelId;
    /**
     * epm的数据集id
     * epm取维度成员、连接信息时使用
     */
    Long datasetId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }
}
