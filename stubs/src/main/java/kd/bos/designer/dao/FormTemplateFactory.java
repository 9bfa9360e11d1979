// Stand-in for the Kingdee Cosmic platform: creates the template of a form model type.
package kd.bos.designer.dao;

import kd.bos.dataentity.utils.Uuid8;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.FormMetadata;

public class FormTemplateFactory {

    /** A new base-data form ("BaseFormModel"): a form whose root appearance (same id as the form) is a base-data form, and an entity whose root is a base-data entity. */
    public static IFormTemplate createTemplate(String modelType) {
        if (!"BaseFormModel".equals(modelType)) {
            throw new UnsupportedOperationException("stand-in: no form template for model type " + modelType);
        }
        FormMetadata formMetadata = new FormMetadata();
        formMetadata.setId(Uuid8.generateShortUuid());
        formMetadata.setModelType(modelType);
        BasedataFormAp rootAp = new BasedataFormAp();
        rootAp.setId(formMetadata.getId());
        formMetadata.getItems().add(rootAp);
        EntityMetadata entityMetadata = new EntityMetadata();
        entityMetadata.getItems().add(new BaseEntity());
        return new IFormTemplate() {
            @Override
            public FormMetadata getFormMetadata() {
                return formMetadata;
            }

            @Override
            public EntityMetadata getEntityMetadata() {
                return entityMetadata;
            }
        };
    }
}
