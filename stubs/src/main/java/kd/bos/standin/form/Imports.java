// Stand-in for the Kingdee Cosmic platform: the import of an entity's rows from an Excel file (its "importdata" operation).
package kd.bos.standin.form;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.imptapi.RowMapper;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.meta.MetadataRegistry;

/**
 * The sheet's first row names the fields ({@code key}, or {@code key.property} for base data looked up by that
 * property, number by default); each further row is one bill. The form plug-ins hear initImportData (all rows),
 * beforeImportData and queryImportBasedata (each row) and may refuse rows; the rows left go to the import operation's
 * first import plug-in (a BatchImportPlugin), whose importData saves them through the entity's save operation.
 */
public final class Imports {

    static {
        // POI logs through log4j-api, which has no implementation here: its plain logger, without the warning about it
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private Imports() {
    }

    /** Imports the file into the entity; prints the refused rows and what was saved. Returns the saved ids. */
    public static List<Object> run(String entityId, JSONObject operation, String path) {
        MainEntityType type = MetadataRegistry.entityType(entityId);
        List<Map<String, Object>> rows = read(path, type);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entityId);
        HostView view = new HostView(parameter, MetadataRegistry.json(entityId), null);
        view.loadPlugins("plugins");

        Map<Integer, List<String>> refused = new TreeMap<>();
        InitImportDataEventArgs init = new InitImportDataEventArgs(view, rows);
        view.each(plugin -> plugin.initImportData(init));
        refused.putAll(init.getCancelMessages());
        List<ImportBillData> bills = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            int index = (Integer) row.get("_dindex_");
            if (refused.containsKey(index)) {
                continue;
            }
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, row);
            view.each(plugin -> plugin.beforeImportData(before));
            if (before.isCancel()) {
                refused.put(index, before.getCancelMessages());
                continue;
            }
            List<String> problems = new ArrayList<>();
            Map<String, Object> data = values(type, row, view, problems);
            if (problems.isEmpty()) {
                bills.add(new ImportBillData(data));
            } else {
                refused.put(index, problems);
            }
        }
        refused.forEach((index, messages) -> messages.forEach(message -> HostView.print("[error] row " + index + ": " + message)));

        ImportContext context = new ImportContext();
        if (!bills.isEmpty()) {
            BatchImportPlugin importer = importer(operation);
            importer.setContext(context);
            importer.setBillFormId(entityId);
            importer.getSaveWebApi().getPending().addAll(bills);
            try {
                Method importData = BatchImportPlugin.class.getDeclaredMethod("importData");
                importData.setAccessible(true);
                importData.invoke(importer);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getTargetException();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (context.getMessage() != null) {
            HostView.print("[error] " + context.getMessage());
        }
        HostView.print("[result] import into " + entityId + ": " + context.getSavedIds().size() + " row(s) saved, "
                + refused.size() + " row(s) refused");
        return context.getSavedIds();
    }

    /** The rows of the first sheet: "_dindex_" (the sheet's row number, 0 the header), base data as {importprop, prop: value}. */
    private static List<Map<String, Object>> read(String path, MainEntityType type) {
        List<Map<String, Object>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(new File(path), null, true)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row header = sheet.getRow(sheet.getFirstRowNum());
            List<String> keys = new ArrayList<>();
            for (int c = 0; c < header.getLastCellNum(); c++) {
                keys.add(header.getCell(c) == null ? "" : formatter.formatCellValue(header.getCell(c)).trim());
            }
            for (int r = header.getRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row line = sheet.getRow(r);
                if (line == null) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                boolean blank = true;
                for (int c = 0; c < keys.size(); c++) {
                    if (keys.get(c).isEmpty()) {
                        continue;
                    }
                    Object value = value(line.getCell(c), formatter);
                    blank &= value == null;
                    String[] keyAndProp = keys.get(c).split("\\.", 2);
                    if (type.getProperty(keyAndProp[0]) instanceof BasedataProp) {
                        String prop = keyAndProp.length > 1 ? keyAndProp[1] : "number";
                        JSONObject lookup = new JSONObject(true);
                        lookup.put("importprop", prop);
                        if (value != null) {
                            lookup.put(prop, value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString());
                        }
                        row.put(keyAndProp[0], lookup);
                    } else {
                        row.put(keys.get(c), value);
                    }
                }
                if (!blank) {
                    row.put("_dindex_", r);
                    row.put("rowNum", r);
                    rows.add(row);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("can't read " + path + ": " + e.getMessage(), e);
        }
        return rows;
    }

    private static Object value(Cell cell, DataFormatter formatter) {
        if (cell == null) {
            return null;
        }
        CellType cellType = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        if (cellType == CellType.NUMERIC) {
            return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : BigDecimal.valueOf(cell.getNumericCellValue());
        }
        String text = formatter.formatCellValue(cell).trim();
        return text.isEmpty() ? null : text;
    }

    /** The bill's values: base data looked up (queryImportBasedata may narrow the ids), the rest converted. */
    private static Map<String, Object> values(MainEntityType type, Map<String, Object> row, HostView view, List<String> problems) {
        Map<BasedataItem, List<Object>> lookups = new LinkedHashMap<>();
        Map<String, Object> data = new HashMap<>();
        for (Map.Entry<String, Object> cell : row.entrySet()) {
            IDataEntityProperty property = type.getProperty(cell.getKey());
            if (property == null || cell.getValue() == null) {
                continue;
            }
            if (property instanceof BasedataProp) {
                JSONObject lookup = (JSONObject) cell.getValue();
                String prop = lookup.getString("importprop");
                String searched = lookup.getString(prop);
                if (searched != null) {
                    String entity = ((BasedataProp) property).getBaseEntityId();
                    List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter(prop, "=", searched).toArray(), null, -1);
                    lookups.put(new BasedataItem(entity, cell.getKey(), searched), new ArrayList<>(ids));
                }
            } else {
                data.put(cell.getKey(), convert(cell.getValue(), property.getPropertyType()));
            }
        }
        if (!lookups.isEmpty()) {
            RowMapper mapper = () -> row;
            QueryImportBasedataEventArgs query = new QueryImportBasedataEventArgs(mapper, lookups);
            view.each(plugin -> plugin.queryImportBasedata(query));
        }
        for (Map.Entry<BasedataItem, List<Object>> lookup : lookups.entrySet()) {
            BasedataItem item = lookup.getKey();
            if (lookup.getValue().size() == 1) {
                data.put(item.getFieldKey(), BusinessDataServiceHelper.loadSingle(lookup.getValue().get(0), item.getEntityNumber()));
            } else {
                problems.add("字段“" + item.getFieldKey() + "”的值“" + item.getSearchValue() + "”"
                        + (lookup.getValue().isEmpty() ? "没有匹配的数据" : "匹配到多条数据"));
            }
        }
        // a must-input field without a default value that the row leaves empty refuses it
        JSONObject fields = view.json.getJSONObject("fields");
        for (String key : fields == null ? new ArrayList<String>() : fields.keySet()) {
            JSONObject spec = fields.get(key) instanceof JSONObject ? fields.getJSONObject(key) : new JSONObject();
            if (spec.getBooleanValue("mustInput") && !spec.containsKey("default") && data.get(key) == null
                    && lookups.keySet().stream().noneMatch(item -> item.getFieldKey().equals(key))) {
                problems.add(HostView.mustInputMessage(spec.getString("name") != null ? spec.getString("name") : key));
            }
        }
        return data;
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == null || type.isInstance(value)) {
            return value;
        }
        String text = value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        } else if (type == Long.class || type == long.class) {
            return new BigDecimal(text).longValue();
        } else if (type == Integer.class || type == int.class) {
            return new BigDecimal(text).intValue();
        } else if (type == Boolean.class || type == boolean.class) {
            return "1".equals(text) || "true".equalsIgnoreCase(text) || "是".equals(text);
        } else if (type == Date.class && !(value instanceof Date)) {
            throw new IllegalArgumentException("not a date: " + text);
        }
        return text;
    }

    /** The operation's first import plug-in, or the plain BatchImportPlugin when it has none. */
    private static BatchImportPlugin importer(JSONObject operation) {
        JSONArray classNames = operation == null ? null : operation.getJSONArray("importPlugins");
        if (classNames == null || classNames.isEmpty()) {
            return new BatchImportPlugin();
        }
        String name = classNames.getString(0);
        try {
            return (BatchImportPlugin) Class.forName(name, true, HostView.loader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            throw new IllegalStateException("import plug-in " + name + " can't be loaded: " + e, e);
        }
    }
}
