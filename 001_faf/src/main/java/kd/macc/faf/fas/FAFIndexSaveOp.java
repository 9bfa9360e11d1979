/*
 * Saves indexes after validation, and works around a missing precision during the save. Before the
 * transaction, a null precision is replaced with the EMPTY_PRECISION placeholder. After the
 * transaction, that placeholder is turned back into null. Records that arrived with no precision
 * therefore leave the operation with null again.
 */
package kd.macc.faf.fas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 功能描述：保存指标
 */
public class FAFIndexSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = billEntityType.getName();
        // Checks the formula and index structure of each record; see FAFIndexSaveValidator.
        FAFIndexSaveValidator validator = new FAFIndexSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

    /**
     * 保存数据前
     *
     * @param e BeforeOperationArgs
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Object precision = dataEntity.get("precision");
            if (precision == null) {
                // The save therefore sees the placeholder rather than null.
                dataEntity.set("precision", FAFIndexConstants.EMPTY_PRECISION);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        //保存后将占位的空精度还原为null
        for (DynamicObject dataEntity : dataEntities) {
            Object precision = dataEntity.get("precision");
            // The comparison is made on the constant, so a null precision cannot throw here. Any
            // record whose precision equals the placeholder comes back as null, even if it held
            // that value before the save.
            if (FAFIndexConstants.EMPTY_PRECISION.equals(precision)) {
                dataEntity.set("precision", null);
            }
        }
    }
}
