// Stand-in for the Kingdee Cosmic platform: a field of entity metadata (key, column, must-input, features, default value of type T).
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.Features;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public abstract class Field<T> extends EntityItem<T> {

    private String fieldName;
    private boolean mustInput;
    private boolean enableNull;
    private T defValue;
    private Features features = new Features();
    private EntityMetadata entityMetadata;

    /** The column name ("f" + key). */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public T getDefValue() {
        return defValue;
    }

    public void setDefValue(T defValue) {
        this.defValue = defValue;
    }

    public Features getFeatures() {
        return features;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
