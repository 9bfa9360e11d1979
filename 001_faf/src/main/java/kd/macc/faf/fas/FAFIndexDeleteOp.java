/*
 * Hooks a validator into the index delete operation, handing it this entity's name as the key for
 * its reference lookup.
 */
package kd.macc.faf.fas;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 功能描述：删除指标
 */
public class FAFIndexDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = billEntityType.getName();
        FAFIndexDeleteValidator validator = new FAFIndexDeleteValidator();
        // The validator passes this key to the reference helper, so it must be set before the
        // validator runs.
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
