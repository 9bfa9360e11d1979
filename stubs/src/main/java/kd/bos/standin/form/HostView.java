// Stand-in for the Kingdee Cosmic platform: the console host's view of an open form (also the base of its list and report views).
package kd.bos.standin.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.meta.FilterFields;
import kd.bos.standin.meta.MetadataRegistry;
import kd.bos.standin.operation.OperationRunner;
import kd.bos.standin.orm.Orm;

/**
 * The form's plug-ins come from its description's "plugins"; its model is over the form's entity. The view records
 * what the client would show (enabled and visible states, control metadata, client actions) for {@link #show()}
 * and prints notifications, messages and confirmations as they happen.
 */
public class HostView extends ListView implements IClientViewProxy {

    protected final FormShowParameter parameter;
    protected final JSONObject json;
    protected final HostView parent;
    protected final String entityId;
    protected HostDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> enabled = new TreeMap<>();
    private final Map<String, Boolean> visible = new TreeMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new TreeMap<>();
    private final Map<String, Object> viewStates = new HashMap<>();
    private final List<String> clientActions = new ArrayList<>();
    protected Object returnData;
    private boolean closed;
    /** Forms shown in this form's containers (ShowType.InContainer), with their container's key. */
    private final Map<HostView, String> embedded = new LinkedHashMap<>();

    /** A page's string cache. */
    private static final class PageCache implements IPageCache {
        private final Map<String, String> values = new TreeMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        /**
         * Nothing is written anywhere: the values live only in this view's map and are gone with
         * the view, whereas the platform keeps a page's cache outside the view object.
         */
        @Override
        public void saveChanges() {
        }
    }

    HostView(FormShowParameter parameter, JSONObject json, HostView parent) {
        this.parameter = parameter;
        this.json = json;
        this.parent = parent;
        this.entityId = json.getString("id");
    }

    protected static void print(String line) {
        Host.get().print(line);
    }

    List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    /** Runs an event on every plug-in, in their order. */
    protected void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    protected String caption() {
        String caption = parameter.getCaption() != null ? parameter.getCaption() : json.getString("name");
        return caption == null ? "" : " " + caption;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- opening

    void openView() {
        print("[form] opens " + entityId + caption());
        model = new HostDataModel(this, MetadataRegistry.entityType(entityId));
        loadPlugins("plugins");
        EventObject event = new EventObject(this);
        each(AbstractFormPlugin::initialize);
        each(plugin -> plugin.registerListener(event));
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, model.getDataEntityType());
        each(plugin -> plugin.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model.setEntityType(typeArgs.getNewEntityType());
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && !"0".equals(pk.toString()) && !pk.toString().isEmpty()) {
            model.load(pk);
            parameter.setStatus(OperationStatus.EDIT);
            each(plugin -> plugin.afterLoadData(event));
        } else {
            createData(event);
        }
        bindData(event);
        HostQing.show(this);
    }

    private void createData(EventObject event) {
        BizDataEventArgs args = new BizDataEventArgs(this);
        each(plugin -> plugin.createNewData(args));
        model.create(args.getDataEntity());
        each(plugin -> plugin.afterCreateNewData(event));
    }

    private void bindData(EventObject event) {
        each(plugin -> plugin.beforeBindData(event));
        each(plugin -> plugin.afterBindData(event));
        model.setDataChanged(false);
    }

    /** Instantiates the plug-ins the description lists under that key; one that can't be loaded fails the open. */
    protected void loadPlugins(String key) {
        JSONArray names = json.getJSONArray(key);
        for (int i = 0; names != null && i < names.size(); i++) {
            String name = names.getString(i);
            Object plugin;
            try {
                plugin = Class.forName(name, true, loader()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new IllegalStateException("plug-in " + name + " of " + entityId + " can't be loaded: " + e, e);
            }
            if (!(plugin instanceof AbstractFormPlugin)) {
                throw new IllegalStateException("plug-in " + name + " of " + entityId + " is no form plug-in");
            }
            AbstractFormPlugin formPlugin = (AbstractFormPlugin) plugin;
            formPlugin.setView(this);
            plugins.add(formPlugin);
        }
    }

    protected static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : HostView.class.getClassLoader();
    }

    // ---- IFormView

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    HostDataModel model() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        // control keys are case-insensitive, as the platform's (lower-case) keys
        Control control = controls.get(key.toLowerCase(java.util.Locale.ROOT));
        if (control == null) {
            control = Controls.create(this, key);
            controls.put(key.toLowerCase(java.util.Locale.ROOT), control);
        }
        return (T) control;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        // Only the client view proxy, which is this view itself, is served. Any other service
        // class throws, where the platform's view hands out further services.
        if (serviceClass == IClientViewProxy.class) {
            return (T) this;
        }
        throw new UnsupportedOperationException("stand-in: view service " + serviceClass.getName());
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.get().page(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.get().page(pageId);
    }

    @Override
    public void addCustomControls(String... keys) {
        for (String key : keys) {
            getControl(key);
        }
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control control : list) {
            control.setView(this);
            control.setModel(model);
            controls.put(control.getKey(), control);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new TreeMap<>()).putAll(metadata);
    }

    /**
     * Enabled states, including per-row ones stored under "key[row]", are only recorded for
     * showStates to print, not sent to any client as the platform does.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    /** Binds the form's data again (beforeBindData, afterBindData; the data stays changed or not); the console shows the model itself. */
    @Override
    public void updateView() {
        boolean changed = model.getDataChanged();
        bindData(new EventObject(this));
        model.setDataChanged(changed);
    }

    /**
     * A single control is not re-rendered here; the console shows the model itself, while the
     * platform would push that control's value to the client.
     */
    @Override
    public void updateView(String key) {
    }

    /** Reads a stored form's data again; a dynamic form (no table) makes its data anew. */
    @Override
    public void refresh() {
        Object pk = model.getDataEntity() == null ? null : model.getDataEntity().getPkValue();
        if (pk != null && !"0".equals(pk.toString())) {
            model.load(pk);
            EventObject event = new EventObject(this);
            each(plugin -> plugin.afterLoadData(event));
            bindData(event);
        } else if ("dynamic".equals(json.getString("type"))) {
            EventObject event = new EventObject(this);
            createData(event);
            bindData(event);
        }
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        Host.get().open(showParameter, this);
    }

    /**
     * Messages and notifications go to the console through print as they happen, instead of a
     * dialog or toast in the browser.
     */
    @Override
    public void showMessage(String message) {
        print("[message] " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        print("[message] " + message + (detail == null || detail.isEmpty() ? "" : "\n          " + detail));
    }

    @Override
    public void showTipNotification(String message) {
        print("[tip] " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        print("[error] " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        print("[tip] " + message);
    }

    /**
     * The confirmation is asked on the console by Host.askConfirm; the answer reaches the callback
     * from there instead of from a client dialog.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        Host.get().askConfirm(this, message, options, callBack, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
        Host.get().askConfirm(this, message, options, callBack, null);
    }

    /**
     * The confirm type and the custom button names are not used here; only the message, its
     * detail, the options, the callback and any custom value reach Host.askConfirm.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
        Host.get().askConfirm(this, withDetail(message, detail), options, callBack, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String customValue) {
        Host.get().askConfirm(this, withDetail(message, detail), options, callBack, customValue);
    }

    private static String withDetail(String message, String detail) {
        return detail == null || detail.isEmpty() ? message : message + "\n          " + detail;
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    /** beforeDoOperation (a plug-in may cancel), the operation, its messages, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        String type = operationType(operationKey);
        if (type == null) {
            throw new IllegalArgumentException(entityId + " has no operation " + operationKey + " in its metadata");
        }
        FormOperate operate = operate(type);
        operate.setOperateKey(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getSelectedRows());
        each(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            print("  (" + operationKey + " was cancelled by a plug-in)");
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = execute(operationKey, type, option == null ? OperateOption.create() : option);
        printResult(operationKey, type, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        each(plugin -> plugin.afterDoOperation(after));
        if ("saveandnew".equals(type) && result.isSuccess()) {
            EventObject event = new EventObject(this);
            createData(event);
            bindData(event);
            parameter.setStatus(OperationStatus.ADDNEW);
        }
        return result;
    }

    /** The operation's type from the metadata; refresh, close and new exist without it. Null: no such operation. */
    protected String operationType(String operationKey) {
        JSONObject operations = json.getJSONObject("operations");
        JSONObject operation = operations == null ? null : operations.getJSONObject(operationKey);
        if (operation != null) {
            return operation.getString("type");
        }
        switch (operationKey) {
            case "refresh":
            case "close":
            case "new":
                return operationKey;
            default:
                return null;
        }
    }

    private static FormOperate operate(String type) {
        switch (type) {
            case "save":
                return new Save();
            case "saveandnew":
                return new SaveAndNew();
            case "delete":
                return new Delete();
            case "donothing":
                return new Donothing();
            default:
                return new FormOperate();
        }
    }

    /** Whether an operation of that type only fires the form's events (the runner doesn't see it). */
    protected static boolean formOnly(String type) {
        return "donothing".equals(type) || "refresh".equals(type) || "new".equals(type) || "close".equals(type)
                || "newentry".equals(type) || "deleteentry".equals(type) || "qingsave".equals(type);
    }

    /** The form's part: save, delete and the other entity operations act on the model's data. */
    protected OperationResult execute(String operationKey, String type, OperateOption option) {
        OperationResult result = new OperationResult();
        switch (type) {
            case "refresh":
                refresh();
                return result;
            case "new":
                EventObject event = new EventObject(this);
                createData(event);
                bindData(event);
                parameter.setStatus(OperationStatus.ADDNEW);
                return result;
            case "close":
                close();
                return result;
            case "donothing":
                return result;
            case "newentry":
            case "deleteentry":
                editEntry(operationKey, type);
                return result;
            case "qingsave":
                if (!HostQing.save(this)) {
                    throw new IllegalStateException(entityId + " is no Qing analysis page");
                }
                return result;
            default:
                if (("save".equals(type) || "saveandnew".equals(type)) && refuseEmptyMustInput(result)) {
                    return result;
                }
                result = OperationRunner.run(operationKey, entityId, new DynamicObject[] {model.getDataEntity()}, option);
                if (result.isSuccess() && !"delete".equals(type)) {
                    model.setDataChanged(false);
                    parameter.setStatus(OperationStatus.EDIT);
                }
                return result;
        }
    }

    /** A save is refused while a field that is must-input (as its control says) is empty: one error a field. */
    private boolean refuseEmptyMustInput(OperationResult result) {
        // Only controls this view has already created (fetched or indexed) are checked, so a
        // must-input field whose control was never asked for is not refused. The platform
        // validates must-input fields from the entity's metadata.
        for (Map.Entry<String, Control> entry : controls.entrySet()) {
            IDataEntityProperty property = model.getDataEntityType().getProperty(entry.getKey());
            if (entry.getValue() instanceof FieldEdit && ((FieldEdit) entry.getValue()).isMustInput() && property != null
                    && isEmpty(model.getValue(entry.getKey()))) {
                LocaleString caption = ((FieldEdit) entry.getValue()).getCaption();
                result.addErrorInfo(new OperateErrorInfo(null, 0, mustInputMessage(caption != null ? caption : property.getDisplayName())));
            }
        }
        return !result.isSuccess();
    }

    private static boolean isEmpty(Object value) {
        return value == null || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || (value instanceof String || value instanceof LocaleString) && value.toString().isEmpty();
    }

    /** The platform's message for an empty must-input field (also an imported row's). */
    static String mustInputMessage(Object caption) {
        return "请填写“" + caption + "”。";
    }

    /** newentry adds a row to the operation's "entry" (it becomes the current row); deleteentry removes the selected or current rows. */
    private void editEntry(String operationKey, String type) {
        String entryKey = json.getJSONObject("operations").getJSONObject(operationKey).getString("entry");
        if (entryKey == null) {
            throw new IllegalStateException("the operation " + operationKey + " of " + entityId + " names no entry");
        }
        if ("newentry".equals(type)) {
            model.createNewEntryRow(entryKey);
            return;
        }
        Control grid = getControl(entryKey);
        int[] rows = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : new int[0];
        if (rows.length == 0 && model.getEntryCurrentRowIndex(entryKey) >= 0) {
            rows = new int[] {model.getEntryCurrentRowIndex(entryKey)};
        }
        model.deleteEntryRows(entryKey, rows);
    }

    protected void printResult(String operationKey, String type, OperationResult result) {
        if (result.isSuccess()) {
            if (!formOnly(type)) {
                print("[result] " + operationKey + " succeeded" + (result.getSuccessPkIds().isEmpty() ? ""
                        : " (id " + Texts.join(result.getSuccessPkIds(), ", ") + ")"));
            }
            if (result.getInteractionContext() != null && !result.getInteractionContext().getCustShowParameter().isEmpty()) {
                print("  returned: " + new TreeMap<>(result.getInteractionContext().getCustShowParameter()));
            }
            return;
        }
        if (result.getAllErrorInfo().isEmpty()) {
            print("[error] " + (result.getMessage() != null ? result.getMessage() : operationKey + " failed"));
        }
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            print("[error] " + info.getMessage());
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** What the form returned to its parent (null until it returns something). */
    public Object returnedData() {
        return returnData;
    }

    /** There is no client: the actions of the other view were recorded already. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * No file is transferred: the URL is printed and handed to the host, where the platform would
     * have the browser download it.
     */
    @Override
    public void download(String url) {
        print("[download] " + url);
        Host.get().downloaded(url);
    }

    /** beforeClosed (a plug-in may cancel), then the parent's closedCallBack with the show parameter's actionId. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        each(plugin -> plugin.beforeClosed(before));
        if (before.isCancel()) {
            print("  (closing was cancelled by a plug-in)");
            return;
        }
        closed = true;
        for (HostView view : new ArrayList<>(embedded.keySet())) {
            view.close();
        }
        Host.get().closed(this);
        print("[form] closes " + entityId);
        if ((parent == null || parameter.getCloseCallBack() == null) && returnData != null) {
            print("[result] returns " + Texts.returned(returnData));
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && !parent.closed && callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            if (callBack.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(event);
            } else {
                parent.each(plugin -> plugin.closedCallBack(event));
            }
        }
    }

    /** A form has no list selection. */
    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection();
    }

    // ---- IClientViewProxy

    @Override
    public void addAction(String actionName, Object param) {
        clientActions.add(actionName + controlMethod(param));
    }

    /** For a control method call ({key, methodname, args}): " key.method", with the headers of the grid columns it creates. */
    private static String controlMethod(Object param) {
        if (!(param instanceof Map) || ((Map<?, ?>) param).get("methodname") == null) {
            return "";
        }
        Map<?, ?> call = (Map<?, ?>) param;
        StringBuilder text = new StringBuilder(" " + call.get("key") + "." + call.get("methodname"));
        Object args = call.get("args");
        if (args instanceof Object[] && ((Object[]) args).length > 0 && ((Object[]) args)[0] instanceof Map
                && ((Map<?, ?>) ((Object[]) args)[0]).get("columns") instanceof List) {
            List<String> headers = new ArrayList<>();
            for (Object column : (List<?>) ((Map<?, ?>) ((Object[]) args)[0]).get("columns")) {
                headers.add(column instanceof Map ? String.valueOf(((Map<?, ?>) column).get("header")) : String.valueOf(column));
            }
            text.append("(").append(Texts.join(headers, ", ")).append(")");
        }
        return text.toString();
    }

    /** The state the client posted for the control; the console posts none. */
    @Override
    public Object getViewState(String controlKey) {
        return viewStates.get(controlKey);
    }

    /**
     * The arguments are dropped; only "key.method" is recorded for showStates, while the platform
     * sends the call and its arguments to the client control.
     */
    @Override
    public void invokeControlMethod(String controlKey, String methodName, Object... args) {
        clientActions.add(controlKey + "." + methodName);
    }

    @Override
    public void preInvokeControlMethod(String controlKey, String methodName, Object... args) {
        clientActions.add(controlKey + "." + methodName);
    }

    // ---- console commands

    /** The plug-ins that listen to clicks on the key get click() (a tree list's beforeClick first); false: a plug-in cancelled it. */
    public boolean click(String key) {
        Control control = getControl(key);
        if (control instanceof LargeTextEdit) {
            ((LargeTextEdit) control).detailClick(new HashMap<>());
        }
        List<AbstractFormPlugin> listeners = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin.getClickListenerKeys().contains(key)) {
                listeners.add(plugin);
            }
        }
        if (listeners.isEmpty()) {
            if (!(control instanceof LargeTextEdit)) {
                print("  (no plug-in listens to clicks on " + key + ")");
            }
            return true;
        }
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (AbstractFormPlugin plugin : listeners) {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).beforeClick(before);
            }
        }
        if (before.isCancel()) {
            print("  (the click was cancelled by a plug-in)");
            return false;
        }
        EventObject event = new EventObject(control);
        listeners.forEach(plugin -> plugin.click(event));
        return true;
    }

    /**
     * click KEY TARGET: on a tree, its node-click listeners hear the node (named by its id, its data or its text); on
     * an entry's field, the row becomes the selected one and the grid's cell-click and hyperlink listeners hear the cell.
     */
    public void click(String key, String target) {
        Control control = getControl(key);
        if (control instanceof BillList) {
            clickListRow((BillList) control, Integer.parseInt(target));
            return;
        }
        if (control instanceof TreeView) {
            String id = nodeId(((TreeView) control).getNodes(), target);
            if (id == null) {
                throw new IllegalArgumentException("the tree " + key + " has no node " + target);
            }
            TreeNodeEvent event = new TreeNodeEvent(control, id);
            new ArrayList<>(((TreeView) control).getTreeNodeClickListeners()).forEach(listener -> listener.treeNodeClick(event));
            return;
        }
        IDataEntityProperty property = model.property(key);
        if (property.getParent() == null || property.getParent().getName().equals(entityId)) {
            throw new IllegalArgumentException(key + " is neither a tree nor an entry's field of " + entityId);
        }
        String entryKey = property.getParent().getName();
        int row = Integer.parseInt(target);
        select(new String[] {entryKey, target});
        Control grid = getControl(entryKey);
        if (grid instanceof EntryGrid) {
            CellClickEvent event = new CellClickEvent(grid, key, row);
            new ArrayList<>(((EntryGrid) grid).getCellClickListeners()).forEach(listener -> listener.cellClick(event));
            HyperLinkClickEvent link = new HyperLinkClickEvent(grid, key, row, model.getEntryRowEntity(entryKey, row));
            new ArrayList<>(((EntryGrid) grid).getHyperLinkClickListeners()).forEach(listener -> listener.hyperLinkClick(link));
        }
    }

    /**
     * The rows of a bill list placed in a form (its entity from the form's "billLists": control key -> entity id), as
     * the list's set-filter listeners narrow them.
     */
    private DynamicObjectCollection embeddedListRows(BillList list) {
        JSONObject lists = json.getJSONObject("billLists");
        String entity = lists == null ? null : lists.getString(list.getKey());
        if (entity == null) {
            throw new IllegalArgumentException(entityId + " names no entity for its bill list " + list.getKey() + " (\"billLists\")");
        }
        SetFilterEvent filterEvent = new SetFilterEvent(list);
        new ArrayList<>(list.getSetFilterListeners()).forEach(listener -> listener.setFilter(filterEvent));
        JSONArray columns = MetadataRegistry.json(entity).getJSONArray("listColumns");
        return Orm.query(entity, columns == null ? Texts.listColumns(MetadataRegistry.entityType(entity)) : Texts.join(columns, ",") + ",id",
                filterEvent.getCustomQFilters().toArray(new QFilter[0]), "id", 0);
    }

    /** click LIST ROW on a bill list in a form: its hyperlink listeners hear the row. */
    private void clickListRow(BillList list, int row) {
        DynamicObjectCollection rows = embeddedListRows(list);
        if (row < 0 || row >= rows.size()) {
            throw new IndexOutOfBoundsException("the list " + list.getKey() + " has no row " + row);
        }
        ListSelectedRow selected = new ListSelectedRow(rows.get(row).get("id"));
        BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(list, "id", row, selected);
        new ArrayList<>(list.getHyperLinkClickListeners()).forEach(listener -> listener.hyperLinkClick(event));
    }

    /** select TREE NODE...: each node (by id, data or text) is checked and the tree's check listeners hear it. */
    private void check(TreeView tree, String[] args) {
        for (int i = 1; i < args.length; i++) {
            String id = nodeId(tree.getNodes(), args[i]);
            if (id == null) {
                throw new IllegalArgumentException("the tree " + args[0] + " has no node " + args[i]);
            }
            if (!tree.getTreeState().getCheckedNodeIds().contains(id)) {
                tree.getTreeState().getCheckedNodeIds().add(id);
            }
            TreeNodeCheckEvent event = new TreeNodeCheckEvent(tree, true);
            new ArrayList<>(tree.getTreeNodeCheckListeners()).forEach(listener -> listener.treeNodeCheck(event));
        }
    }

    private static String nodeId(List<TreeNode> nodes, String target) {
        for (TreeNode node : nodes) {
            if (target.equals(node.getId()) || target.equals(String.valueOf(node.getData()))
                    || target.equals(node.getText()) || (node.getText() != null && node.getText().startsWith(target + " "))) {
                return node.getId();
            }
            String id = node.getChildren() == null ? null : nodeId(node.getChildren(), target);
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    /** beforeItemClick (a plug-in may cancel) and itemClick to the plug-ins listening to the toolbar (any, when none is named). */
    public void itemClick(String itemKey, String toolbar) {
        List<AbstractFormPlugin> listeners = new ArrayList<>();
        String source = toolbar;
        for (AbstractFormPlugin plugin : plugins) {
            List<String> keys = plugin.getItemClickListenerKeys();
            if (toolbar == null ? !keys.isEmpty() : keys.contains(toolbar)) {
                listeners.add(plugin);
                source = source == null ? keys.get(0) : source;
            }
        }
        // a toolbar item the metadata binds to an operation ("items": {item: operation}) runs it after the item events
        String bound = json.getJSONObject("items") == null ? null : json.getJSONObject("items").getString(itemKey);
        if (listeners.isEmpty()) {
            if (bound != null) {
                invokeOperation(bound);
                return;
            }
            print("  (no plug-in listens to item clicks" + (toolbar == null ? "" : " of " + toolbar) + ")");
            return;
        }
        Control control = getControl(source);
        BeforeItemClickEvent before = new BeforeItemClickEvent(control, itemKey);
        listeners.forEach(plugin -> plugin.beforeItemClick(before));
        if (before.isCancel()) {
            print("  (the item click was cancelled by a plug-in)");
            return;
        }
        ItemClickEvent event = new ItemClickEvent(control, itemKey);
        listeners.forEach(plugin -> plugin.itemClick(event));
        if (bound != null) {
            invokeOperation(bound);
        }
    }

    /** Sets a field from the console: base data by number or id, combos by value or caption. */
    public void set(String key, String text, int row) {
        if (model.getDataEntityType().findProperty(key) == null && getControl(key) instanceof Search) {
            SearchEnterEvent event = new SearchEnterEvent(getControl(key), "null".equals(text) ? "" : text);
            new ArrayList<>(((Search) getControl(key)).getEnterListeners()).forEach(listener -> listener.search(event));
            return;
        }
        if (model.getDataEntityType().findProperty(key) == null && getControl(key) instanceof FilterGrid) {
            FilterGrid grid = getControl(key);
            if (grid.getEntityNumber() == null) {
                throw new IllegalStateException("the filter grid " + key + " has no entity");
            }
            grid.SetValue(FilterFields.parse(EntityMetadataCache.getDataEntityType(grid.getEntityNumber()), text));
            return;
        }
        model.setValue(key, ConsoleValues.parse(model, key, text, row), row);
    }

    /** beforeF7Select on the field's listeners, then the picker's filter and the rows it would offer. */
    public void f7(String key, int row) {
        BeforeF7SelectEvent event = beforeF7Select(key, row);
        if (event == null) {
            return;
        }
        ListShowParameter picker = (ListShowParameter) event.getFormShowParameter();
        String entity = picker.getBillFormId();
        List<QFilter> filters = new ArrayList<>(picker.getListFilterParameter().getQFilters());
        if (picker.getListFilterParameter().getFilter() != null) {
            filters.add(picker.getListFilterParameter().getFilter());
        }
        filters.addAll(event.getCustomQFilters());
        filters.removeIf(filter -> filter == null);
        print("[f7] " + key + " -> " + entity + ", filter: " + (filters.isEmpty() ? "(none)" : Texts.join(filters, " and ")));
        JSONObject target = MetadataRegistry.json(entity);
        if (target == null || !("base".equals(target.getString("type")) || "bill".equals(target.getString("type")))) {
            print("  (" + entity + " has no stored rows to offer)");
            return;
        }
        try {
            String columns = Texts.listColumns(MetadataRegistry.entityType(entity));
            for (DynamicObject candidate : Orm.query(entity, columns, filters.toArray(new QFilter[0]), null, 20)) {
                print("  " + Texts.row(candidate));
            }
        } catch (RuntimeException e) {
            print("  (can't list the candidates: " + e.getMessage() + ")");
        }
    }

    /** The picker of a base-data field after its beforeF7Select listeners; null (and a line) when one cancelled. */
    private BeforeF7SelectEvent beforeF7Select(String key, int row) {
        Control control = getControl(key);
        if (!(control instanceof BasedataEdit)) {
            throw new IllegalArgumentException(key + " is no base-data field of " + entityId);
        }
        IDataEntityProperty property = model.property(key);
        String entity = ((IBasedataField) property).getBaseEntityId();
        if (property instanceof ItemClassProp && ((ItemClassProp) property).getTypePropName() != null) {
            Object type = model.getValue(((ItemClassProp) property).getTypePropName(), row);
            entity = type == null ? null : type.toString();
        }
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId("bos_listf7");
        picker.setBillFormId(entity);
        picker.setLookUp(true);
        picker.setMultiSelect(property instanceof MulBasedataProp);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, property, row, picker);
        for (BeforeF7SelectListener listener : ((BasedataEdit) control).getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            print("[f7] " + key + ": cancelled by a plug-in");
            return null;
        }
        return event;
    }

    /**
     * Opens the picker a plug-in asked for by clicking a base-data field: a lookup list with the listeners' filters;
     * select its rows and ok returns them to the close callback the listeners set.
     */
    private void openRequestedPickers() {
        for (Map.Entry<String, Control> entry : new ArrayList<>(controls.entrySet())) {
            if (entry.getValue() instanceof BasedataEdit && ((BasedataEdit) entry.getValue()).isPickerRequested()) {
                BasedataEdit edit = (BasedataEdit) entry.getValue();
                edit.setPickerRequested(false);
                BeforeF7SelectEvent event = beforeF7Select(entry.getKey(),
                        edit.getEntryKey() == null ? -1 : model.getEntryCurrentRowIndex(edit.getEntryKey()));
                if (event != null) {
                    ListShowParameter picker = (ListShowParameter) event.getFormShowParameter();
                    List<QFilter> filters = picker.getListFilterParameter().getQFilters();
                    filters.addAll(event.getCustomQFilters());
                    filters.removeIf(filter -> filter == null);
                    showForm(picker);
                }
            }
        }
    }

    /** In a form: selects rows of an entry grid (its select-rows listeners hear it). */
    public void select(String[] args) {
        if (args.length < 2) {
            throw new IllegalArgumentException("select ENTRY ROW... | select TREE NODE... (in a form)");
        }
        if (getControl(args[0]) instanceof TreeView) {
            check((TreeView) getControl(args[0]), args);
            return;
        }
        String entryKey = args[0];
        int[] rows = new int[args.length - 1];
        List<Integer> list = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            rows[i - 1] = Integer.parseInt(args[i]);
            list.add(rows[i - 1]);
        }
        Control control = getControl(entryKey);
        model.setCurrentRow(entryKey, rows[0]);
        if (control instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid) control;
            grid.selectRows(rows, rows[0]);
            SelectRowsEvent event = new SelectRowsEvent(grid, list);
            grid.getSelectRowsListeners().forEach(listener -> listener.selectRowsChange(event));
            for (int row : rows) {
                RowClickEvent click = new RowClickEvent(grid, row);
                new ArrayList<>(grid.getRowClickListeners()).forEach(listener -> listener.entryRowClick(click));
            }
        }
    }

    /** upload and afterUpload on the control's upload listeners; the file's URL is its path. */
    public void upload(String key, String path) {
        Control control = getControl(key);
        List<UploadListener> listeners = control instanceof Toolbar ? ((Toolbar) control).getUploadListeners() : new ArrayList<>();
        if (listeners.isEmpty()) {
            print("  (no upload listener on " + key + ")");
            return;
        }
        UploadEvent event = new UploadEvent(control, new Object[] {path});
        listeners.forEach(listener -> listener.upload(event));
        if (!event.isCancel()) {
            listeners.forEach(listener -> listener.afterUpload(event));
        }
    }

    /**
     * The OK button: a plug-in listening to btnok handles it (it usually returns data and closes); a form still open
     * then closes, returning what its plug-ins returned (a list: its selected rows); a cancelled click leaves it open.
     */
    public void ok() {
        boolean handled = plugins.stream().anyMatch(plugin -> plugin.getClickListenerKeys().contains("btnok"));
        if (handled && !click("btnok")) {
            return;
        }
        if (!closed) {
            if (returnData == null) {
                returnData = defaultReturnData();
            }
            close();
        }
    }

    /** What OK returns when no plug-in returned anything: nothing, for a form. */
    protected Object defaultReturnData() {
        return null;
    }

    /** Work the client would do after a request: for a form, open the pickers its plug-ins asked for. */
    public void afterCommand() {
        openRequestedPickers();
        pollProgressBars();
    }

    /** The client polls a started progress bar (every 200 ms, at most 2 minutes) until a plug-in stops it. */
    private void pollProgressBars() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (!(control instanceof ProgressBar) || !((ProgressBar) control).isRunning()) {
                continue;
            }
            ProgressBar bar = (ProgressBar) control;
            // The wait blocks the calling thread with Thread.sleep, checking every 200 ms for at
            // most 120 000 ms. The listeners' new percent is written back to the bar after each
            // call.
            long deadline = System.currentTimeMillis() + 120_000L;
            while (bar.isRunning() && !isClosed() && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                for (ProgresssListener listener : new ArrayList<>(bar.getProgressListeners())) {
                    ProgressEvent event = new ProgressEvent(bar);
                    event.setProgress(bar.getPercent());
                    listener.onProgress(event);
                    bar.setPercent(event.getProgress());
                }
            }
            print("[progress] " + control.getKey() + " " + bar.getPercent() + "%" + (bar.isRunning() ? " (still running)" : ""));
        }
    }

    // ---- show

    public void show() {
        DynamicObject data = model.getDataEntity();
        print("[form] " + entityId + caption() + "  (page " + getPageId() + ", " + parameter.getStatus()
                + (data == null ? "" : ", id " + data.getPkValue()) + (model.getDataChanged() ? ", changed" : "") + ")");
        if (data != null) {
            showFields(data);
        }
        showStates();
        showEmbedded();
    }

    /** The forms shown in this form's containers. */
    protected void showEmbedded() {
        embedded.forEach((view, target) -> {
            print("  in " + target + ":");
            view.show();
        });
    }

    // ---- embedded forms

    /** A form shown in the container replaces the one shown there before. */
    void embed(HostView view, String targetKey) {
        for (Map.Entry<HostView, String> entry : new ArrayList<>(embedded.entrySet())) {
            if (targetKey == null || targetKey.equals(entry.getValue())) {
                entry.getKey().close();
            }
        }
        embedded.put(view, targetKey);
    }

    void unembed(HostView view) {
        embedded.remove(view);
    }

    /** This form when it has the key (a field, a control, a listened control or an operation), else the embedded form that has it. */
    public HostView forKey(String key) {
        HostView found = find(view -> view.knows(key));
        return found != null ? found : this;
    }

    /** This form when it defines the operation, else the embedded form that does. */
    public HostView forOperation(String operationKey) {
        HostView found = find(view -> view.json.getJSONObject("operations") != null
                && view.json.getJSONObject("operations").containsKey(operationKey));
        return found != null ? found : this;
    }

    /** This form when plug-ins listen to its toolbar's items, else the embedded form whose plug-ins do. */
    public HostView forItem(String toolbar) {
        HostView found = find(view -> view.plugins.stream().anyMatch(plugin -> toolbar == null
                ? !plugin.getItemClickListenerKeys().isEmpty() : plugin.getItemClickListenerKeys().contains(toolbar)));
        return found != null ? found : this;
    }

    /** A list, or a form whose entry or tree the first word names; else the embedded form that is one. */
    public HostView forSelect(String first) {
        HostView found = find(view -> view instanceof HostListView || (view.model != null && !first.matches("\\d+")
                && view.knows(first)));
        return found != null ? found : this;
    }

    private HostView find(java.util.function.Predicate<HostView> test) {
        if (test.test(this)) {
            return this;
        }
        for (HostView view : new ArrayList<>(embedded.keySet())) {
            HostView found = view.find(test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected boolean knows(String key) {
        JSONObject kinds = json.getJSONObject("controls");
        JSONObject operations = json.getJSONObject("operations");
        if ((kinds != null && kinds.containsKey(key)) || (operations != null && operations.containsKey(key))) {
            return true;
        }
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin.getClickListenerKeys().contains(key) || plugin.getItemClickListenerKeys().contains(key)) {
                return true;
            }
        }
        return model != null && !(this instanceof HostListView) && model.getDataEntityType().findProperty(key) != null;
    }

    protected void showFields(DynamicObject data) {
        MainEntityType type = (MainEntityType) model.getDataEntityType();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property == type.getPrimaryKey() || Texts.isIdCompanion(type, property)) {
                continue;
            }
            if (property instanceof ICollectionProperty && !(property instanceof MulBasedataProp)) {
                showEntry(property.getName(), (DynamicObjectCollection) data.get(property), "  ");
            } else {
                print("  " + property.getName() + ": " + Texts.value(data.get(property)));
            }
        }
    }

    private void showEntry(String key, DynamicObjectCollection rows, String indent) {
        print(indent + "entry " + key + ": " + rows.size() + " row(s)"
                + (rows.isEmpty() ? "" : ", current " + model.getEntryCurrentRowIndex(key)));
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder line = new StringBuilder(indent + "  " + i + ":");
            List<String> subEntries = new ArrayList<>();
            for (IDataEntityProperty property : rows.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                if (property == rows.getDynamicObjectType().getPrimaryKey() || "seq".equals(name)
                        || Texts.isIdCompanion(rows.getDynamicObjectType(), property)) {
                    continue;
                }
                if (property instanceof ICollectionProperty && !(property instanceof MulBasedataProp)) {
                    subEntries.add(name);
                    continue;
                }
                Object value = rows.get(i).get(property);
                if (value != null && !Texts.value(value).isEmpty()) {
                    line.append(' ').append(name).append('=').append(Texts.value(value));
                }
            }
            print(line.toString());
            for (String sub : subEntries) {
                showEntry(sub, rows.get(i).getDynamicObjectCollection(sub), indent + "    ");
            }
        }
    }

    protected void showStates() {
        JSONObject lists = json.getJSONObject("billLists");
        if (lists != null && !(this instanceof HostListView)) {
            for (String key : lists.keySet()) {
                DynamicObjectCollection rows = embeddedListRows((BillList) getControl(key));
                print("  list " + key + " (" + lists.getString(key) + "): " + rows.size() + " row(s)");
                for (int i = 0; i < rows.size(); i++) {
                    print("    " + i + ": " + Texts.row(rows.get(i)));
                }
            }
        }
        List<String> disabled = new ArrayList<>();
        enabled.forEach((key, on) -> {
            if (!Boolean.TRUE.equals(on)) {
                disabled.add(key);
            }
        });
        List<String> hidden = new ArrayList<>();
        visible.forEach((key, on) -> {
            if (!Boolean.TRUE.equals(on)) {
                hidden.add(key);
            }
        });
        List<String> mustInput = new ArrayList<>();
        List<String> states = new ArrayList<>();
        for (Map.Entry<String, Control> entry : new TreeMap<>(controls).entrySet()) {
            Control control = entry.getValue();
            if (control instanceof FieldEdit && ((FieldEdit) control).isMustInput()) {
                mustInput.add(entry.getKey());
            }
            String state = Texts.controlState(control);
            if (state != null) {
                states.add(entry.getKey() + ": " + state);
            }
        }
        printList("disabled", disabled);
        printList("hidden", hidden);
        printList("must input", mustInput);
        states.forEach(state -> print("  control " + state));
        controlMetadata.forEach((key, meta) -> print("  metadata " + key + ": " + meta));
        printList("client actions", clientActions);
        if (!pageCache.values.isEmpty()) {
            print("  page cache: " + pageCache.values);
        }
    }

    protected static void printList(String what, List<?> items) {
        if (!items.isEmpty()) {
            print("  " + what + ": " + Texts.join(items, ", "));
        }
    }
}
