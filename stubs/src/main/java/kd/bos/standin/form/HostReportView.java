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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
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
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.standin.algo.AlgoXJobs;

/**
 * The report's description names its list data plug-in under "listDataPlugin". The query (starting from the show
 * parameter's query: its sort info and custom parameters; "do refresh" or
 * "do query", or the filter panel's search) hands the header fields as the filter to verifyQuery of the report
 * plug-ins, to the data plug-in's query, then afterQuery and processRowData, and prints the rows.
 */
public class HostReportView extends HostView implements IReportView {

    private static final String GRID = "reportlistap";

    private AbstractReportListDataPlugin listData;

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
            rows = rows(dataSet);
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
        print("[report] " + entityId + ": " + rows.size() + " row(s)");
        List<ReportColumn> columns = columns();
        for (int i = 0; i < rows.size(); i++) {
            print("  " + i + ": " + (columns.isEmpty() ? Texts.row(rows.get(i)) : cells(columns, rows.get(i))));
        }
    }

    /** The data plug-in's columns for the rows just queried (none: the rows print by field). */
    private List<ReportColumn> columns() {
        List<AbstractReportColumn> all;
        try {
            all = listData.getColumns(new ArrayList<>());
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

    private static DynamicObjectCollection rows(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("report");
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (String name : names) {
            type.addProperty(new DynamicSimpleProperty(name, Object.class, null));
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
