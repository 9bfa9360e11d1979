// Stand-in for the Kingdee Cosmic platform: checks that a field (or entry) of each data entity is filled.
package kd.bos.entity.validate;

import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;

public class RequiredValidator extends AbstractValidator {

    private final IDataEntityProperty property;
    private final String displayName;

    /** The value comparator is not needed: a value is empty when null, a blank string, 0-length collection or zero id. */
    public RequiredValidator(IDataEntityProperty property, String name, String displayName, Object valueComparator) {
        this.property = property;
        this.displayName = displayName != null ? displayName : name;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object value = dataEntity.getDataEntity().get(property.getName());
            if (isEmpty(value)) {
                addErrorMessage(dataEntity, String.format("请填写“%s”。", displayName));
            }
        }
    }

    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).isBlank();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Long || value instanceof Integer) {
            return ((Number) value).longValue() == 0L;
        }
        return false;
    }
}
