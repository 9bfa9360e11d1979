// Stand-in for the Kingdee Cosmic platform: a template giving a new form's metadata and its entity metadata.
package kd.bos.designer.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public interface IFormTemplate {

    FormMetadata getFormMetadata();

    EntityMetadata getEntityMetadata();
}
