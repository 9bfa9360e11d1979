// Stand-in for the Kingdee Cosmic platform: the form designer's save of a form and its entity into the metadata registry.
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.standin.designer.FormDesigns;

public class DesignerData {

    /** Saves the "formMeta" and "entityMeta" of the designer's data; "success", and "errors" (ErrorInfo list) when it failed. */
    public Map<String, Object> save(Map<String, Object> designMeta) {
        FormMetadata formMeta = (FormMetadata) designMeta.get("formMeta");
        EntityMetadata entityMeta = (EntityMetadata) designMeta.get("entityMeta");
        List<String> problems = FormDesigns.save(formMeta, entityMeta != null ? entityMeta : formMeta.getEntityMetadata());
        Map<String, Object> result = new HashMap<>();
        result.put("success", problems.isEmpty());
        if (!problems.isEmpty()) {
            ArrayList<ErrorInfo> errors = new ArrayList<>();
            for (String problem : problems) {
                errors.add(new ErrorInfo(problem));
            }
            result.put("errors", errors);
        } else {
            result.put("id", formMeta.getId());
        }
        return result;
    }
}
