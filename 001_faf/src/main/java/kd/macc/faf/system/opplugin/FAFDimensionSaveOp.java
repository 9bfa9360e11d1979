/*
 * Adds a dimension save validator to the save operation, handing it this entity's name as its key,
 * the same way the delete plug-in does.
 */
package kd.macc.faf.system.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.macc.faf.system.validate.FAFDimensionSaveValidator;

/**
 * 功能描述：核算维度保存
 */
public class FAFDimensionSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = billEntityType.getName();
        FAFDimensionSaveValidator validator = new FAFDimensionSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

}
