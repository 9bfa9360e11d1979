// Stand-in for the Kingdee Cosmic platform: the console host's view of a report: its filter fields, form plug-ins and list data plug-in.
package kd.bos.standin.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.meta.MetadataRegistry;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.standin.algo.AlgoXJobs;

/**
 * The report's description names its list data plug-in under "listDataPlugin". The query (starting from the show
 * parameter's query: its sort info and custom parameters; "do refresh" or
 * "do query", or the filter panel's search) hands the header fields as the filter to verifyQuery of the report
 * plug-ins, to the data plug-in's query, then afterQuery and processRowData, and prints the rows. The grid's own
 * columns come from the description's "reportColumns"; a click on a cell of a shown row is a hyperlink click.
 */
public class HostReportView extends HostView implements IReportView {

    private static final String GRID = "reportlistap";

    private AbstractReportListDataPlugin listData;
    /** The rows the grid shows (after the last query), which hyperlink clicks name by index. */
    private DynamicObjectCollection shown;

    HostReportView(FormShowParameter parameter, JSONObject json, HostView parent) {
        super(parameter, json, parent);
    }

    @Override
    void openView() {
        String name = json.getString("listDataPlugin");
        if (name == null) {
            throw new IllegalStateException("report " + entityId + " names no \"listDataPlugin\" in its metadata");
        }
        try {
            listData = (AbstractReportListDataPlugin) Class.forName(name, true, loader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            throw new IllegalStateException("list data plug-in " + name + " of " + entityId + " can't be loaded: " + e, e);
        }
        super.openView();
    }

    /** A report's refresh runs its query again; a business error shows on the report, which stays open. */
    @Override
    public void refresh() {
        try {
            query();
        } catch (KDBizException e) {
            print("[error] " + e.getMessage());
        }
    }

    /**
     * click COLUMN ROW on a column of the rows shown: the report list's hyperlink listeners hear the cell (with the
     * row's data); other keys are the form's.
     */
    @Override
    public void click(String key, String target) {
        if (shown == null || shown.getDynamicObjectType().getProperty(key) == null) {
            super.click(key, target);
            return;
        }
        int row = Integer.parseInt(target);
        if (row < 0 || row >= shown.size()) {
            throw new IndexOutOfBoundsException("the report shows no row " + row);
        }
        ReportList list = getControl(GRID);
        HyperLinkClickEvent event = new HyperLinkClickEvent(list, key, row, shown.get(row));
        new ArrayList<>(list.getHyperLinkClickListeners()).forEach(listener -> listener.hyperLinkClick(event));
    }

    /** "query" runs the query like "refresh". */
    @Override
    protected String operationType(String operationKey) {
        return "query".equals(operationKey) ? "refresh" : super.operationType(operationKey);
    }

    @Override
    protected OperationResult execute(String operationKey, String type, OperateOption option) {
        if ("refresh".equals(type)) {
            query();
            return new OperationResult();
        }
        return super.execute(operationKey, type, option);
    }

    private void query() {
        ReportQueryParam queryParam = new ReportQueryParam();
        if (parameter instanceof ReportShowParameter) {
            queryParam.setSortInfo(((ReportShowParameter) parameter).getQueryParam().getSortInfo());
            queryParam.setCustomParam(((ReportShowParameter) parameter).getQueryParam().getCustomParam());
        }
        MainEntityType type = model.getDataEntityType();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property != type.getPrimaryKey() && !(property instanceof ICollectionProperty)) {
                queryParam.getFilter().addFilterItem(property.getName(), model.getDataEntity().get(property));
            }
        }
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(queryParam)) {
                print("  (the query was refused by " + plugin.getClass().getSimpleName() + ")");
                return;
            }
        }
        DynamicObjectCollection rows;
        try {
            DataSet dataSet = listData.query(queryParam, null);
            rows = rows(dataSet, declaredColumns());
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
        AlgoXJobs.awaitIdle();
        each(plugin -> {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).afterQuery(queryParam);
            }
        });
        each(plugin -> {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).processRowData(GRID, rows, queryParam);
            }
        });
        shown = rows;
        TreeReportListEvent tree = new TreeReportListEvent(this);
        each(plugin -> {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).setTreeReportList(tree);
            }
        });
        print("[report] " + entityId + ": " + rows.size() + " row(s)");
        List<ReportColumn> columns = columns();
        for (int i = 0; i < rows.size(); i++) {
            // a tree report's child rows (pid other than "0") print under their parent
            boolean child = tree.isTreeReportList() && rows.getDynamicObjectType().getProperty("pid") != null
                    && rows.get(i).get("pid") != null && !"0".equals(String.valueOf(rows.get(i).get("pid")));
            print((child ? "    " : "  ") + i + ": " + (columns.isEmpty() ? Texts.row(rows.get(i)) : cells(columns, rows.get(i))));
        }
    }

    /** The data plug-in's columns for the rows just queried (none: the rows print by field). */
    private List<ReportColumn> columns() {
        List<AbstractReportColumn> all;
        try {
            all = listData.getColumns(declaredColumns());
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
        List<ReportColumn> columns = new ArrayList<>();
        for (AbstractReportColumn column : all) {
            if (column instanceof ReportColumn && !((ReportColumn) column).isHide()) {
                columns.add((ReportColumn) column);
            }
        }
        return columns;
    }

    /**
     * A row as the grid shows it: "caption=text" a visible column; base data by name, combos by caption, decimals at
     * the column's scale; a plug-in's packageData may give a cell its own text.
     */
    private String cells(List<ReportColumn> columns, DynamicObject row) {
        StringJoiner joiner = new StringJoiner("  ");
        for (ReportColumn column : columns) {
            Object value = row.getDynamicObjectType().getProperty(column.getFieldKey()) == null ? null : row.get(column.getFieldKey());
            String text = Texts.value(value);
            if (value != null && "basedata".equals(column.getFieldType()) && column.getEntityId() != null
                    && MetadataRegistry.json(column.getEntityId()) != null) {
                DynamicObject named = QueryServiceHelper.queryOne(column.getEntityId(), "name", new QFilter[] {new QFilter("id", "=", value)});
                text = named == null ? text : named.getString("name");
            } else if (value != null && column instanceof ComboReportColumn && ((ComboReportColumn) column).getComboItems() != null) {
                for (ValueMapItem item : ((ComboReportColumn) column).getComboItems()) {
                    if (String.valueOf(value).equals(item.getValue()) && item.getName() != null) {
                        text = item.getName().toString();
                    }
                }
            } else if (value instanceof BigDecimal) {
                text = ((BigDecimal) value).setScale(column.getScale(), RoundingMode.HALF_UP).toPlainString();
            }
            PackageDataEvent event = new PackageDataEvent(column, row);
            each(plugin -> plugin.packageData(event));
            joiner.add((column.getCaption() == null ? column.getFieldKey() : column.getCaption().toString()) + "="
                    + (event.getFormatValue() != null ? event.getFormatValue() : text));
        }
        return joiner.toString();
    }

    /**
     * The grid's columns as the report's description declares them ("reportColumns": key -> caption, or {"name",
     * "items" (a combo's values), "hide"}): what the data plug-in's getColumns starts from.
     */
    private List<AbstractReportColumn> declaredColumns() {
        List<AbstractReportColumn> columns = new ArrayList<>();
        JSONObject declared = json.getJSONObject("reportColumns");
        if (declared == null) {
            return columns;
        }
        for (String key : declared.keySet()) {
            JSONObject spec = declared.get(key) instanceof JSONObject ? declared.getJSONObject(key) : new JSONObject();
            JSONObject items = spec.getJSONObject("items");
            ReportColumn column = items == null ? new ReportColumn() : new ComboReportColumn();
            if (items != null) {
                for (String value : items.keySet()) {
                    ((ComboReportColumn) column).getComboItems().add(new ValueMapItem(null, value, new LocaleString(items.getString(value))));
                }
            }
            column.setFieldKey(key);
            column.setCaption(new LocaleString(spec.isEmpty() ? declared.getString(key) : spec.getString("name")));
            column.setFieldType(items == null ? "text" : "combofield");
            column.setHide(spec.getBooleanValue("hide"));
            columns.add(column);
        }
        return columns;
    }

    /** The data set's rows; the declared columns it lacks are there too (empty), for the plug-ins to fill. */
    private static DynamicObjectCollection rows(DataSet dataSet, List<AbstractReportColumn> declared) {
        DynamicObjectType type = new DynamicObjectType("report");
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (String name : names) {
            type.addProperty(new DynamicSimpleProperty(name, Object.class, null));
        }
        for (AbstractReportColumn column : declared) {
            String key = ((ReportColumn) column).getFieldKey();
            if (type.getProperty(key) == null) {
                type.addProperty(new DynamicSimpleProperty(key, Object.class, null));
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject(type);
            for (String name : names) {
                object.set(name, row.get(name));
            }
            rows.add(object);
        }
        dataSet.close();
        return new DynamicObjectCollection(type, null, rows);
    }

    /** The filter panel's search runs the query. */
    @Override
    public void afterCommand() {
        Control filter = getControl("reportfilterap");
        if (filter instanceof ReportFilter && ((ReportFilter) filter).isSearchRequested()) {
            ((ReportFilter) filter).setSearchRequested(false);
            query();
        }
    }
}
