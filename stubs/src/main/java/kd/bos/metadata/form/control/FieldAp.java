// Stand-in for the Kingdee Cosmic platform: the appearance of a field on a form.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {

    private String fieldId;
    private Field<?> field;
    private String lock;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    /** The statuses in which the field is locked, comma separated. */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    /** The runtime editor control for the field. */
    public Control buildRuntimeControl() {
        FieldEdit edit;
        if (field instanceof BasedataField) {
            edit = new BasedataEdit();
        } else if (field instanceof ComboField) {
            edit = new ComboEdit();
        } else if (field instanceof TextField) {
            edit = new TextEdit();
        } else {
            // In this stub, any field other than base-data, combo or text throws here, while the
            // platform builds an editor for other field types too.
            throw new UnsupportedOperationException("stand-in: no runtime editor for " + (field == null ? "a field appearance without field" : field.getClass().getSimpleName()));
        }
        edit.setKey(getKey());
        return edit;
    }
}
