/*
 * Adds FAFSyncDataSchemaSaveValidator to the save of the accounting data framework sync, without
 * setting an entity key on it.
 */
package kd.macc.faf.system.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.macc.faf.system.validate.FAFSyncDataSchemaSaveValidator;

/**
 * 功能描述: 同步核算数据框架
 */
public class FAFSyncDataSchemaSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        FAFSyncDataSchemaSaveValidator validator = new FAFSyncDataSchemaSaveValidator();
        e.addValidator(validator);
    }

}
