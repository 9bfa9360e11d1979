// Stand-in for the Kingdee Cosmic platform: cache of form metadata.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.EntityNotExistsException;

public class FormMetadataCache {

    /** The form's caption and its form plug-ins (class, script number, enabled) as the designer saved them. */
    public static FormConfig getFormConfig(String formId) {
        // This stub reads the metadata through MetadataDao on every call and keeps no cache,
        // unlike the platform's FormMetadataCache.
        FormMetadata form = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        if (form == null) {
            throw new EntityNotExistsException("form " + formId + " has no metadata");
        }
        FormConfig config = new FormConfig();
        config.setCaption(form.getName() == null ? new LocaleString(formId) : form.getName());
        if (form.getRootAp() != null) {
            for (kd.bos.metadata.Plugin designed : form.getRootAp().getPlugins()) {
                Plugin plugin = new Plugin();
                plugin.setClassName(designed.getClassName());
                plugin.setDescription(designed.getDescription());
                plugin.setScriptNumber(designed.getScriptNumber());
                plugin.setEnabled(designed.isEnabled());
                config.getPlugins().add(plugin);
            }
        }
        return config;
    }
}
