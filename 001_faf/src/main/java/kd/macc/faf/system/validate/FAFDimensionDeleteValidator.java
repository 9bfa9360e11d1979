/*
 * Checks each dimension being deleted by passing its primary key to FAFDimensionHelper, and adds a
 * "preset dimension cannot be deleted" error when the helper reports it as a default preset
 * dimension.
 */
package kd.macc.faf.system.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.faf.helper.FAFDimensionHelper;

public class FAFDimensionDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			validateEntry(dataEntity);
		}
	}

	private void validateEntry(ExtendedDataEntity dataEntity) {
		boolean checkIsDefaultPresetDimension = FAFDimensionHelper.isDefaultPresetDimension(dataEntity.getBillPkId());
		if (checkIsDefaultPresetDimension) {
			this.addErrorMessage(dataEntity, "预置维度不能被删除。");
		}
	}
}
