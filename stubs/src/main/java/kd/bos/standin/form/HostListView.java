// Stand-in for the Kingdee Cosmic platform: the console host's view of a list: an entity's stored rows, its list plug-ins and the selection.
package kd.bos.standin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeModel;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.meta.MetadataRegistry;
import kd.bos.standin.operation.OperationRunner;
import kd.bos.standin.orm.Orm;

/**
 * Its plug-ins are the entity's "listPlugins"; its rows are queried through the ORM with the show parameter's
 * filters and those the plug-ins set in setFilter. Operations act on the selected rows; "new" and "modify" open the
 * entity's form.
 */
public class HostListView extends HostView {

    private final ListShowParameter listParameter;
    private final List<QFilter> customFilters = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();

    HostListView(ListShowParameter parameter, JSONObject json, HostView parent) {
        super(parameter, json, parent);
        this.listParameter = parameter;
    }

    @Override
    void openView() {
        print("[form] opens list " + entityId + caption());
        model = new HostDataModel(this, MetadataRegistry.entityType(entityId));
        model.create(null);
        loadPlugins("listPlugins");
        EventObject event = new EventObject(this);
        each(plugin -> plugin.initialize());
        each(plugin -> plugin.registerListener(event));
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).setTreeModel(new TreeModel());
                ((AbstractTreeListPlugin) plugin).initializeTree(event);
            }
        }
        Control billList = getControl("billlistap");
        SetFilterEvent filterEvent = new SetFilterEvent(billList);
        each(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(filterEvent);
            }
        });
        if (billList instanceof BillList) {
            for (SetFilterListener listener : ((BillList) billList).getSetFilterListeners()) {
                listener.setFilter(filterEvent);
            }
        }
        customFilters.addAll(filterEvent.getCustomQFilters());
        each(plugin -> plugin.afterCreateNewData(event));
        each(plugin -> plugin.beforeBindData(event));
        each(plugin -> plugin.afterBindData(event));
        query();
        for (Object pk : listParameter.getSelectedRows()) {
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).get("id")).equals(String.valueOf(pk))) {
                    selection.add(selected(i));
                }
            }
        }
        printRows();
    }

    private List<QFilter> filters() {
        List<QFilter> filters = new ArrayList<>(listParameter.getListFilterParameter().getQFilters());
        if (listParameter.getListFilterParameter().getFilter() != null) {
            filters.add(listParameter.getListFilterParameter().getFilter());
        }
        filters.addAll(customFilters);
        return filters;
    }

    private void query() {
        MainEntityType type = MetadataRegistry.entityType(entityId);
        String orderBy = listParameter.getListFilterParameter().getOrderBy();
        if (orderBy == null || orderBy.isEmpty()) {
            orderBy = type.getProperty("number") != null ? "number" : "id";
        }
        JSONArray listColumns = json.getJSONArray("listColumns");
        String columns = listColumns == null ? Texts.listColumns(type) : Texts.join(listColumns, ",") + ",id";
        rows = Orm.query(entityId, columns, filters().toArray(new QFilter[0]), orderBy, 0);
        List<String> selected = new ArrayList<>();
        selection.forEach(row -> selected.add(String.valueOf(row.getPrimaryKeyValue())));
        selection.clear();
        for (int i = 0; i < rows.size(); i++) {
            if (selected.contains(String.valueOf(rows.get(i).get("id")))) {
                selection.add(selected(i));
            }
        }
    }

    private void printRows() {
        List<QFilter> filters = filters();
        print("[list] " + entityId + ": " + rows.size() + " row(s)" + (filters.isEmpty() ? "" : ", filter " + Texts.join(filters, " and ")));
        for (int i = 0; i < rows.size(); i++) {
            print("  " + i + ": " + Texts.row(rows.get(i)));
        }
    }

    private ListSelectedRow selected(int index) {
        DynamicObject row = rows.get(index);
        ListSelectedRow selected = new ListSelectedRow(row.get("id"));
        if (row.getDynamicObjectType().getProperty("number") != null) {
            selected.setNumber(Texts.value(row.get("number")));
        }
        if (row.getDynamicObjectType().getProperty("name") != null) {
            selected.setName(Texts.value(row.get("name")));
        }
        selected.setRowKey(index);
        return selected;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selection);
    }

    /** select ROW...: the rows (numbered as printed) become the selection. */
    @Override
    public void select(String[] args) {
        selection.clear();
        for (String arg : args) {
            int index = Integer.parseInt(arg);
            if (index < 0 || index >= rows.size()) {
                throw new IndexOutOfBoundsException("the list has no row " + index);
            }
            selection.add(selected(index));
        }
        List<String> names = new ArrayList<>();
        selection.forEach(row -> names.add(row.getNumber() != null ? row.getNumber() : String.valueOf(row.getPrimaryKeyValue())));
        print("  selected: " + Texts.join(names, ", "));
    }

    @Override
    protected OperationResult execute(String operationKey, String type, OperateOption option) {
        OperationResult result = new OperationResult();
        switch (type) {
            case "refresh":
                query();
                printRows();
                return result;
            case "donothing":
                return result;
            case "close":
                close();
                return result;
            case "new":
            case "modify":
            case "view":
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(entityId);
                bill.setAppId(listParameter.getAppId());
                if (!"new".equals(type)) {
                    if (selection.isEmpty()) {
                        throw new IllegalStateException("select a row first");
                    }
                    bill.setPkId(selection.get(0).getPrimaryKeyValue());
                    bill.setStatus("view".equals(type) ? OperationStatus.VIEW : OperationStatus.EDIT);
                }
                BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
                each(plugin -> {
                    if (plugin instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) plugin).beforeShowBill(event);
                    }
                });
                showForm(bill);
                return result;
            default:
                if (selection.isEmpty()) {
                    throw new IllegalStateException("select the rows to " + operationKey + " first (select ROW...)");
                }
                DynamicObject[] objects = BusinessDataServiceHelper.load(selection.getPrimaryKeyValues(),
                        MetadataRegistry.entityType(entityId));
                result = OperationRunner.run(operationKey, entityId, objects, option);
                return result;
        }
    }

    @Override
    protected void printResult(String operationKey, String type, OperationResult result) {
        super.printResult(operationKey, type, result);
        if (!formOnly(type) && !"modify".equals(type) && !"view".equals(type)) {
            query();
            printRows();
        }
    }

    /** The list's own toolbar (toolbarap) reaches every list plug-in, as the platform's list does; a named toolbar only its listeners. */
    @Override
    public void itemClick(String itemKey, String toolbar) {
        if (toolbar != null && !"toolbarap".equals(toolbar)) {
            super.itemClick(itemKey, toolbar);
            return;
        }
        Control control = getControl("toolbarap");
        BeforeItemClickEvent before = new BeforeItemClickEvent(control, itemKey);
        each(plugin -> plugin.beforeItemClick(before));
        if (before.isCancel()) {
            print("  (the item click was cancelled by a plug-in)");
            return;
        }
        ItemClickEvent event = new ItemClickEvent(control, itemKey);
        each(plugin -> plugin.itemClick(event));
    }

    /** upload KEY FILE: a key naming an "importdata" operation of the entity imports the file's rows; else the toolbar's upload. */
    @Override
    public void upload(String key, String path) {
        String type = operationType(key);
        if (!"importdata".equals(type)) {
            super.upload(key, path);
            return;
        }
        Imports.run(entityId, json.getJSONObject("operations").getJSONObject(key), path);
        query();
        printRows();
    }

    /** Reads the rows again (show prints them). */
    @Override
    public void updateView() {
        query();
    }

    @Override
    public void refresh() {
        query();
    }

    /** A list returns its selected rows; nothing when none is selected. */
    @Override
    protected Object defaultReturnData() {
        return selection.isEmpty() ? null : getSelectedRows();
    }

    /** A list whose BillList was asked to refresh reads and prints its rows again. */
    @Override
    public void afterCommand() {
        Control billList = getControl("billlistap");
        if (billList instanceof BillList && ((BillList) billList).isRefreshRequested()) {
            ((BillList) billList).setRefreshRequested(false);
            query();
            printRows();
        }
    }

    /** The rows as stored now, and the selection. */
    @Override
    public void show() {
        query();
        printRows();
        if (!selection.isEmpty()) {
            List<String> keys = new ArrayList<>();
            selection.forEach(row -> keys.add(row.getRowKey() + ""));
            print("  selected rows: " + Texts.join(keys, ", "));
        }
        showStates();
    }
}
