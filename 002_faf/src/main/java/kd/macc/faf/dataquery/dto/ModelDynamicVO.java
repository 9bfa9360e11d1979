/*
 * Loads an analysis model by id from pa_analysismodel and derives the entity names of its data
 * tables. The constructor fails fast with KDBizException when the model or its table number is
 * missing, so every instance has a usable base name.
 */
package kd.macc.faf.dataquery.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.util.AnalysisModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 *  动态模型数据表动态查询参数。
 */
public class ModelDynamicVO {

    private final DynamicObject dynObject;
    private final String entityname;

    public ModelDynamicVO(Long modelId) {
        this.dynObject = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
        if (dynObject == null) {
            throw new KDBizException("分析模型不存在或被删除。");
        }
        String tablenumber = dynObject.getString("tablenumber");
        if (StringUtils.isEmpty(tablenumber)) {
            throw new KDBizException("分析模型数据表不存在或被删除。");
        }
        this.entityname = AnalysisModelUtil.buildEntityNumber(tablenumber);
    }

    public Object getPkvalue() {
        return dynObject.getPkValue();
    }

    public String getEntityname() {
        return entityname;
    }

    /**
     * The detail table name is the base entity name with _d appended, for example base X gives
     * X_d.
     */
    public String getEntityname_D() {
        return entityname + "_d";
    }
}
