/*
 * Deletes accounting dimensions. A validator, given this entity's key, checks each record before
 * deletion. When the operation transaction ends, the ids of the processed dimensions are
 * collected, and DataImportFactoryBuilder removes their mappings from the EPM source.
 */
package kd.macc.faf.system.opplugin;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.handle.DataImportFactoryBuilder;
import kd.macc.faf.system.validate.FAFDimensionDeleteValidator;

/**
 * 功能描述：核算维度删除
 */
public class FAFDimensionDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * 新增校验器
     *
     * @param e AddValidatorsEventArgs
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = billEntityType.getName();
        FAFDimensionDeleteValidator validator = new FAFDimensionDeleteValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }


    /**
     * 操作事务结束时，删除维度映射
     *
     * @param e 操作结果对象
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Each primary key is cast to Long, so it must hold a long value. Collecting into a set
        // drops repeated ids.
        Set<Long> ids = Arrays.stream(dataEntities).map(dynamicObject -> (Long) dynamicObject.getPkValue()).collect(Collectors.toSet());
        //删除EPM表对维度的引用
        DataImportFactoryBuilder.deleteDimensionMapping(OlapFromServiceEnum.EPM, ids);
    }

}
