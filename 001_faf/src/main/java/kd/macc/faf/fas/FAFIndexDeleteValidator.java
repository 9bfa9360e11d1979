/*
 * Blocks deleting any index that other documents or base data still refer to, and adds an error
 * that names the index by its name and number.
 */
package kd.macc.faf.fas;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * 功能描述：删除指标验证器
 */
public class FAFIndexDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each record is checked on its own, so a referenced record blocks only its own deletion.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateEntry(dataEntity);
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {
        // The second check lists every reference, so the error is raised when either the flag is
        // true or the list is not empty.
        if (BaseDataRefrenceHelper.isRefrenced(this.getEntityKey(), dataEntity.getBillPkId()) //是否被单据或基础资料数据引用
                || BaseDataRefrenceHelper.getAllRefs(this.getEntityKey(), dataEntity.getBillPkId()).size() > 0)
        {
            // The format fills %1$s with the name field and %2$s with the number field.
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已引用指标 %1$s(%2$s) 不能被删除", "FAFIndexDeleteValidator_0", "macc-faf-opplugin"), dataEntity.getValue("name"), dataEntity.getValue("number")));
        }
    }
}
