/*
 * Validates indexes before saving. A composite index must have a non-blank formula. Every record
 * that passes is then built into an index object. A KDBizException thrown while building becomes
 * an error on that record instead of aborting the save.
 */
package kd.macc.faf.fas;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.macc.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;

/**
 * 功能描述：保存指标验证器
 */
public class FAFIndexSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateEntry(dataEntity);
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {
        String category = (String) dataEntity.getValue("category");
        //“计算公式”验证
        if (FAFIndexCategoryEnum.COMPOSITE.eq(category)) {
            String formula = (String) dataEntity.getValue("formula");
            if (StringUtils.isBlank(formula)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("“计算公式”不能为空", "FAFIndexSaveValidator_0", "macc-faf-opplugin"));
                return;
            }
        }
        //构建指标对象，失败时记录错误信息
        try {
            // The built object is discarded, so this call serves only as a check. Exceptions other
            // than KDBizException are not caught here.
            FAFIndexDynamicObject.create(dataEntity.getDataEntity());
        } catch (KDBizException ex) {
            addErrorMessage(dataEntity, ex.getMessage());
        }
    }

}
