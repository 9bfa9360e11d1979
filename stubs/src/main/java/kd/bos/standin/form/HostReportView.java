// Stand-in for the Kingdee Cosmic platform: the console host's view of a report: its filter fields, form plug-ins and list data plug-in.
package kd.bos.standin.form;

import java.util.ArrayList;
import java.util.List;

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
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.standin.algo.AlgoXJobs;

/**
 * The report's description names its list data plug-in under "listDataPlugin". The query ("do refresh" or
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
        for (int i = 0; i < rows.size(); i++) {
            print("  " + i + ": " + Texts.row(rows.get(i)));
        }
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
