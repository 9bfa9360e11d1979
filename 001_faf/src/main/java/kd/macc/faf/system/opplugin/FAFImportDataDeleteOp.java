/*
 * Adds FAFImportDataDeleteValidator to the delete of import data markers. Unlike most sibling
 * plug-ins it sets no entity key on the validator.
 */
package kd.macc.faf.system.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.macc.faf.system.validate.FAFImportDataDeleteValidator;

/**
 * 功能描述：导入数据标识删除
 */
public class FAFImportDataDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * 新增校验器
     *
     * @param e AddValidatorsEventArgs
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        FAFImportDataDeleteValidator validator = new FAFImportDataDeleteValidator();
        e.addValidator(validator);
    }
}
