/*
 * Rejects saving a measure whose number is already used by a pa_dimension record in the same
 * system, so measure and dimension numbers stay distinct within one system. Each entity is checked
 * on its own with one existence query.
 */
package kd.macc.faf.system.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FAFMeasureSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateEntry(dataEntity);
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {

        DynamicObject system = (DynamicObject) dataEntity.getValue("system");
        Object number = dataEntity.getValue("number");

        // The filter matches both number and system key, so the same number under another system
        // passes.
        QFilter qFilter = new QFilter("number", "=", number);
        qFilter.and("system", "=", system.getPkValue());

        boolean numberExists = QueryServiceHelper.exists("pa_dimension", new QFilter[] {qFilter});
        if (numberExists) {
            String message = "编码与该体系下的维度编码重复，请重新填写。";
            addErrorMessage(dataEntity, message);
        }
    }
}
