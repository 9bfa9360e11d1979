/*
 * Adds FAFAnalysisModelSaveValidator to the analysis model save, without setting an entity key on
 * it as the sibling plug-ins do.
 */
package kd.macc.faf.system.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.macc.faf.system.validate.FAFAnalysisModelSaveValidator;

/**
 * 功能描述：保存分析模型
 */
public class FAFAnalysisModelSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FAFAnalysisModelSaveValidator());
    }
}
