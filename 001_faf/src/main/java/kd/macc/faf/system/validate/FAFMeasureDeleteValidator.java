/*
 * Blocks deletion of any record whose bill primary key FAFMeasureHelper reports as a default
 * preset measure, adding one error message per such record.
 */
package kd.macc.faf.system.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.faf.helper.FAFMeasureHelper;

/**
 *	预置度量不能被删除
 */
public class FAFMeasureDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateEntry(dataEntity);
        }
    }


    private void validateEntry(ExtendedDataEntity dataEntity) {

        // Only the primary key decides; no other field of the entity is read.
        if (FAFMeasureHelper.isDefaultPresetMeasure(dataEntity.getBillPkId())) {
            addErrorMessage(dataEntity, "预置度量不能被删除。");
        }


    }

}
