/*
 * Adds a measure save validator to the save operation, handing it this entity's name as its key,
 * the same way the measure delete plug-in does.
 */
package kd.macc.faf.system.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.macc.faf.system.validate.FAFMeasureSaveValidator;

/**
 * 功能描述: 度量保存
 */
public class FAFMeasureSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = billEntityType.getName();
        FAFMeasureSaveValidator validator = new FAFMeasureSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
