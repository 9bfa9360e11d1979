// Stand-in for the Kingdee Cosmic platform: converts designer metadata (FormMetadata, EntityMetadata) to the metadata registry's JSON and back.
package kd.bos.standin.designer;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.CreateDateField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.operation.ImportParameter;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.standin.meta.MetadataRegistry;

final class DesignJson {

    /** The scale of a decimal field: the designer's metadata only holds the precision. */
    private static final int DECIMAL_SCALE = 10;

    private DesignJson() {
    }

    /**
     * The registry's description of a saved form: id (the form's number), name, type, table, route, the fields of the
     * main entity (with their column, display name, default, base-data entity, combo items), the form plug-ins,
     * the list plug-ins of a base-data form's list, and the operations with their plug-ins.
     */
    static JSONObject toJson(FormMetadata form, EntityMetadata entity) {
        MainEntity root = entity.getRootEntity();
        if (root == null) {
            throw new IllegalArgumentException("The entity of form " + form.getKey() + " has no main entity.");
        }
        String number = form.getKey();
        JSONObject json = new JSONObject(true);
        json.put("id", number);
        json.put("name", text(form.getName() != null ? form.getName() : entity.getName()));
        json.put("type", root instanceof BaseEntity || "BaseFormModel".equals(form.getModelType()) ? "base"
                : "BillFormModel".equals(form.getModelType()) ? "bill" : "dynamic");
        if (root.getTableName() != null && !root.getTableName().isBlank()) {
            json.put("table", root.getTableName());
        }
        if (root.getdbRoute() != null && !root.getdbRoute().isBlank()) {
            json.put("dbRoute", root.getdbRoute());
        }
        FormAp rootAp = form.getRootAp();
        if (rootAp != null) {
            putPlugins(json, "plugins", rootAp.getPlugins());
            if (rootAp instanceof BasedataFormAp && ((BasedataFormAp) rootAp).getListMeta() != null
                    && ((BasedataFormAp) rootAp).getListMeta().getRootAp() != null) {
                putPlugins(json, "listPlugins", ((BasedataFormAp) rootAp).getListMeta().getRootAp().getPlugins());
                putListColumns(json, ((BasedataFormAp) rootAp).getListMeta());
            }
        }
        JSONObject fields = new JSONObject(true);
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof Field) {
                if (fields.containsKey(item.getKey())) {
                    throw new IllegalArgumentException("The field " + item.getKey() + " of form " + number + " is there twice.");
                }
                fields.put(item.getKey(), field((Field<?>) item, number));
            }
        }
        json.put("fields", fields);
        JSONObject operations = new JSONObject(true);
        for (Operation operation : root.getOperations()) {
            JSONObject op = new JSONObject(true);
            op.put("type", operation.getOperationType());
            putPlugins(op, "plugins", operation.getPlugins());
            if (operation.getParameter() instanceof ImportParameter) {
                JSONArray importPlugins = importPlugins(((ImportParameter) operation.getParameter()).getPlugins());
                if (!importPlugins.isEmpty()) {
                    op.put("importPlugins", importPlugins);
                }
            }
            operations.put(operation.getKey(), op);
        }
        if (!operations.isEmpty()) {
            json.put("operations", operations);
        }
        return json;
    }

    private static JSONObject field(Field<?> field, String number) {
        JSONObject json = new JSONObject(true);
        String type = type(field);
        json.put("type", type);
        if (field.getName() != null) {
            json.put("name", field.getName().toString());
        }
        if (field.isMustInput()) {
            json.put("mustInput", true);
        }
        if (field instanceof BasedataField) {
            json.put("entity", baseEntity((BasedataField) field, number));
        }
        String defaultColumn = "f" + field.getKey() + (field instanceof BasedataField ? "id" : "");
        if (field.getFieldName() != null && !field.getFieldName().isBlank() && !field.getFieldName().equalsIgnoreCase(defaultColumn)) {
            json.put("column", field.getFieldName());
        }
        if (field instanceof CreateDateField) {
            json.put("createDate", true);
        }
        if (field instanceof DecimalField) {
            json.put("precision", ((DecimalField) field).getPrecision());
            json.put("scale", DECIMAL_SCALE);
        }
        if (field instanceof ComboField) {
            JSONObject items = new JSONObject(true);
            ((ComboField) field).getItems().stream().sorted(Comparator.comparingInt(ComboItem::getSeq))
                    .forEach(item -> items.put(item.getValue(), text(item.getCaption())));
            json.put("items", items);
        }
        Object defValue = field.getDefValue();
        if (defValue instanceof BigDecimal || (defValue instanceof String && !((String) defValue).isEmpty())) {
            json.put("default", defValue);
        }
        return json;
    }

    private static String type(Field<?> field) {
        if (field instanceof BasedataField) {
            return "basedata";
        } else if (field instanceof ComboField) {
            return "combo";
        } else if (field instanceof TextField) {
            return "text";
        } else if (field instanceof DecimalField) {
            return "decimal";
        } else if (field instanceof BigIntField) {
            return "long";
        } else if (field instanceof IntegerField) {
            return "integer";
        } else if (field instanceof DateTimeField) {
            return "datetime";
        } else if (field instanceof DateField) {
            return "date";
        }
        throw new IllegalArgumentException("The field " + field.getKey() + " has a type the designer can't save: " + field.getClass().getSimpleName());
    }

    /** The number of the referenced entity: the base entity id is an entity number or the metadata id of a saved form. */
    private static String baseEntity(BasedataField field, String number) {
        String baseEntityId = field.getBaseEntityId();
        if (baseEntityId == null || baseEntityId.isBlank()) {
            throw new IllegalArgumentException("The base-data field " + field.getKey() + " of form " + number + " names no base data.");
        }
        String savedNumber = FormDesigns.numberOf(baseEntityId);
        if (savedNumber != null) {
            return savedNumber;
        }
        if (!MetadataRegistry.exists(baseEntityId)) {
            throw new IllegalArgumentException("The base data " + baseEntityId + " of field " + field.getKey() + " of form " + number + " doesn't exist.");
        }
        return baseEntityId;
    }

    /** The fields the list's grid shows, in column order ("listColumns"); the sequence column is left out. */
    private static void putListColumns(JSONObject json, FormMetadata list) {
        JSONArray columns = new JSONArray();
        list.getItems().stream().filter(item -> item instanceof ListColumnAp).map(item -> (ListColumnAp) item)
                .sorted(Comparator.comparingInt(ListColumnAp::getIndex))
                .filter(column -> column.getListFieldId() != null && !"fseq".equals(column.getListFieldId()))
                .forEach(column -> columns.add(column.getListFieldId()));
        if (!columns.isEmpty()) {
            json.put("listColumns", columns);
        }
    }

    private static void putPlugins(JSONObject json, String key, List<Plugin> plugins) {
        JSONArray classNames = new JSONArray();
        for (Plugin plugin : plugins) {
            if (plugin.isEnabled() && plugin.getClassName() != null && !plugin.getClassName().isBlank()) {
                classNames.add(plugin.getClassName());
            }
        }
        if (!classNames.isEmpty()) {
            json.put(key, classNames);
        }
    }

    /** The enabled import plug-ins of an import operation's parameter (a JSON list of {ClassName, Enabled}). */
    private static JSONArray importPlugins(String plugins) {
        JSONArray classNames = new JSONArray();
        if (plugins != null && !plugins.isBlank()) {
            for (Object plugin : JSON.parseArray(plugins)) {
                JSONObject pluginJson = (JSONObject) plugin;
                if (!Boolean.FALSE.equals(pluginJson.getBoolean("Enabled")) && pluginJson.getString("ClassName") != null) {
                    classNames.add(pluginJson.getString("ClassName"));
                }
            }
        }
        return classNames;
    }

    private static String text(LocaleString text) {
        return text == null ? null : text.toString();
    }

    /** The form metadata of a form that ships as a JSON file: the form (id = number) and its root appearance with the form plug-ins. */
    static FormMetadata formFromJson(JSONObject json) {
        FormMetadata form = new FormMetadata();
        String id = json.getString("id");
        form.setId(id);
        form.setKey(id);
        form.setName(new LocaleString(json.getString("name")));
        form.setEntityId(id);
        String type = json.getString("type");
        form.setModelType("base".equals(type) ? "BaseFormModel" : "bill".equals(type) ? "BillFormModel" : "DynamicFormModel");
        FormAp rootAp = "base".equals(type) ? new BasedataFormAp() : new FormAp();
        rootAp.setId(id);
        rootAp.setKey(id);
        for (Object className : array(json, "plugins")) {
            rootAp.getPlugins().add(plugin(className.toString()));
        }
        form.getItems().add(rootAp);
        form.createIndex();
        return form;
    }

    /** The entity metadata of a form that ships as a JSON file: its main entity (table, operations) and the head fields whose type the designer knows. */
    static EntityMetadata entityFromJson(JSONObject json) {
        EntityMetadata entity = new EntityMetadata();
        String id = json.getString("id");
        entity.setId(id);
        entity.setKey(id);
        entity.setName(new LocaleString(json.getString("name")));
        entity.setEnabled(true);
        MainEntity root = "base".equals(json.getString("type")) ? new BaseEntity() : new MainEntity();
        root.setId(id);
        root.setKey(id);
        root.setName(entity.getName());
        root.setTableName(json.getString("table") != null ? json.getString("table") : "t_" + id);
        root.setdbRoute(json.getString("dbRoute"));
        JSONObject operations = json.getJSONObject("operations");
        if (operations != null) {
            for (Map.Entry<String, Object> entry : operations.entrySet()) {
                JSONObject op = (JSONObject) entry.getValue();
                Operation operation = new Operation();
                operation.setId(entry.getKey());
                operation.setKey(entry.getKey());
                operation.setOperationType(op.getString("type"));
                for (Object className : array(op, "plugins")) {
                    operation.getPlugins().add(plugin(className.toString()));
                }
                root.getOperations().add(operation);
            }
        }
        entity.getItems().add(root);
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                Field<?> field = fieldFromJson(entry.getKey(), entry.getValue());
                if (field != null) {
                    field.setId(id + "." + entry.getKey());
                    field.setParentId(id);
                    field.setEntityMetadata(entity);
                    entity.getItems().add(field);
                }
            }
        }
        entity.createIndex();
        return entity;
    }

    private static Field<?> fieldFromJson(String key, Object description) {
        JSONObject json = description instanceof JSONObject ? (JSONObject) description : new JSONObject();
        String type = description instanceof String ? (String) description : json.getString("type");
        Field<?> field;
        switch (type) {
            case "text":
            case "largetext":
            case "mulilang":
                field = new TextField();
                break;
            case "integer":
                field = new IntegerField();
                break;
            case "long":
                field = new BigIntField();
                break;
            case "decimal":
                field = new DecimalField();
                break;
            case "date":
                field = new DateField();
                break;
            case "datetime":
                field = new DateTimeField();
                break;
            case "combo": {
                ComboField combo = new ComboField();
                JSONObject items = json.getJSONObject("items");
                if (items != null) {
                    int seq = 0;
                    for (Map.Entry<String, Object> item : items.entrySet()) {
                        combo.getItems().add(new ComboItem(seq++, new LocaleString(String.valueOf(item.getValue())), item.getKey()));
                    }
                }
                field = combo;
                break;
            }
            case "basedata": {
                BasedataField basedata = new BasedataField();
                basedata.setBaseEntityId(json.getString("entity"));
                field = basedata;
                break;
            }
            default:
                // boolean, mulcombo, mulbasedata: the designer's metadata has no field class for them
                return null;
        }
        field.setKey(key);
        field.setName(new LocaleString(json.getString("name") != null ? json.getString("name") : key));
        field.setMustInput(json.getBooleanValue("mustInput"));
        field.setFieldName(json.getString("column") != null ? json.getString("column")
                : "f" + key + ("basedata".equals(type) ? "id" : ""));
        return field;
    }

    private static JSONArray array(JSONObject json, String key) {
        JSONArray array = json.getJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    private static Plugin plugin(String className) {
        Plugin plugin = new Plugin();
        plugin.setClassName(className);
        plugin.setEnabled(true);
        return plugin;
    }
}
