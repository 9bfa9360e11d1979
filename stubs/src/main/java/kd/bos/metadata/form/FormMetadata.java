// Stand-in for the Kingdee Cosmic platform: the metadata of a form: its control appearances in one flat list, bound to its entity metadata.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata extends AbstractMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();
    private String entityId;
    private String modelType;
    private String devType;
    private EntityMetadata entityMetadata;

    @Override
    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The root appearance: the first item that is a form appearance. */
    public FormAp getRootAp() {
        for (ControlAp<?> item : items) {
            if (item instanceof FormAp) {
                return (FormAp) item;
            }
        }
        return null;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    /** Binds the form to its entity metadata and links each field appearance without a field to the entity's field of its field id. */
    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
        entityMetadata.createIndex();
        for (ControlAp<?> item : items) {
            if (item instanceof FieldAp && ((FieldAp) item).getField() == null) {
                EntityItem<?> field = entityMetadata.getItemById(((FieldAp) item).getFieldId());
                if (field instanceof Field) {
                    ((FieldAp) item).setField((Field<?>) field);
                }
            }
        }
    }

    /** The designer's data of this form for DesignerData.save: the form and entity metadata themselves. */
    public Map<String, Object> buildDesignMeta(String lang) {
        Map<String, Object> designMeta = new HashMap<>();
        designMeta.put("id", getId());
        designMeta.put("number", getKey());
        designMeta.put("lang", lang);
        designMeta.put("formMeta", this);
        designMeta.put("entityMeta", entityMetadata);
        return designMeta;
    }
}
