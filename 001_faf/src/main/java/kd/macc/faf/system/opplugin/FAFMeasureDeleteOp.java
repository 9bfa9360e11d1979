/*
 * Adds a measure delete validator to the delete operation, handing it this entity's name as its
 * key.
 */
package kd.macc.faf.system.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.macc.faf.system.validate.FAFMeasureDeleteValidator;

public class FAFMeasureDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = billEntityType.getName();
        FAFMeasureDeleteValidator validator = new FAFMeasureDeleteValidator();
        // The key is the runtime entity name, not a fixed value.
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
