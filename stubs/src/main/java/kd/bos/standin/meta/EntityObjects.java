// Stand-in for the Kingdee Cosmic platform: the table of business objects (bos_entityobject) answered from the metadata registry.
package kd.bos.standin.meta;

import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.db.Sql;

/**
 * bos_entityobject's rows are the forms the registry knows: id and number the form id, the name, and the model type
 * (BaseFormModel for base data, BillFormModel for bills, else DynamicFormModel). They are written each time its table
 * is checked, so that generated and removed forms show too (on the database's own connection, whatever the caller's
 * transaction does).
 */
final class EntityObjects {

    static final String ID = "bos_entityobject";

    private EntityObjects() {
    }

    static void mirror(JSONObject description) {
        String table = Specs.table(description);
        Set<String> ids = MetadataRegistry.ids();
        for (String id : ids) {
            JSONObject json = MetadataRegistry.json(id);
            if (json == null) {
                continue;
            }
            String type = json.getString("type");
            String modelType = "base".equals(type) ? "BaseFormModel" : "bill".equals(type) ? "BillFormModel" : "DynamicFormModel";
            Sql.executeAutonomous("MERGE INTO " + table + " (fid, fnumber, fname, fmodeltype) KEY (fid) VALUES (?, ?, ?, ?)",
                    new Object[] {id, id, json.getString("name") != null ? json.getString("name") : id, modelType});
        }
        for (Object[] row : Sql.rows("SELECT fid FROM " + table, null)) {
            if (!ids.contains(String.valueOf(row[0]))) {
                Sql.executeAutonomous("DELETE FROM " + table + " WHERE fid = ?", row);
            }
        }
    }
}
