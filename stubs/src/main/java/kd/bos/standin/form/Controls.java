// Stand-in for the Kingdee Cosmic platform: makes the console host's control for a key (from the form's "controls", its field or its name).
package kd.bos.standin.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;

/**
 * The kind comes from the form's "controls" (key -> kind), else from the field of that key (base data ->
 * BasedataEdit, combo -> ComboEdit, entry -> EntryGrid...), else from the key's usual name (billlistap, toolbarap,
 * btn..., ...); other keys get a Container. The plug-ins' onGetControl may replace the control.
 */
final class Controls {

    private static final Map<String, Supplier<Control>> KINDS = new HashMap<>();

    static {
        KINDS.put("button", Button::new);
        KINDS.put("entrygrid", EntryGrid::new);
        KINDS.put("treeview", TreeView::new);
        KINDS.put("filtergrid", FilterGrid::new);
        KINDS.put("label", Label::new);
        KINDS.put("toolbar", Toolbar::new);
        KINDS.put("search", Search::new);
        KINDS.put("progressbar", ProgressBar::new);
        KINDS.put("container", Container::new);
        KINDS.put("billlist", BillList::new);
        KINDS.put("reportlist", ReportList::new);
        KINDS.put("reportfilter", ReportFilter::new);
        KINDS.put("f7selectedlist", F7SelectedList::new);
        KINDS.put("fieldedit", FieldEdit::new);
        KINDS.put("textedit", TextEdit::new);
        KINDS.put("largetextedit", LargeTextEdit::new);
        KINDS.put("comboedit", ComboEdit::new);
        KINDS.put("basedataedit", BasedataEdit::new);
        KINDS.put("mulbasedataedit", MulBasedataEdit::new);
        KINDS.put("itemclassedit", ItemClassEdit::new);
        KINDS.put("itemclasstypeedit", ItemClassTypeEdit::new);
    }

    private Controls() {
    }

    static Control create(HostView view, String key) {
        HostDataModel model = view.model();
        IDataEntityProperty property = model == null ? null : model.getDataEntityType().findProperty(key);
        JSONObject kinds = view.json.getJSONObject("controls");
        String kind = kinds == null ? null : kinds.getString(key);
        Control control;
        if (kind != null) {
            Supplier<Control> supplier = KINDS.get(kind.toLowerCase(Locale.ROOT));
            if (supplier == null) {
                throw new IllegalArgumentException("unknown control kind " + kind + " of " + key + " in " + view.entityId
                        + " (known: " + KINDS.keySet() + ")");
            }
            control = supplier.get();
        } else if (property != null) {
            control = forField(view, property);
        } else {
            control = byName(key);
        }
        control.setKey(key);
        control.setView(view);
        control.setModel(model);
        if (control instanceof FieldEdit && property != null && !(property instanceof ICollectionProperty && !(property instanceof MulBasedataProp))) {
            FieldEdit field = (FieldEdit) control;
            field.setFieldKey(key);
            field.setProperty(property);
            field.setCaption(property.getDisplayName() == null ? new LocaleString(key) : property.getDisplayName());
            String owner = property.getParent() == null ? null : property.getParent().getName();
            field.setEntryKey(owner == null || owner.equals(view.model().getDataEntityType().getName()) ? null : owner);
            if (control instanceof ComboEdit && property instanceof ComboProp) {
                List<ComboItem> items = new ArrayList<>();
                for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                    items.add(new ComboItem(item.getName(), item.getValue()));
                }
                ((ComboEdit) control).setComboItems(items);
            }
        }
        OnGetControlArgs args = new OnGetControlArgs(view, key, control);
        view.each(plugin -> plugin.onGetControl(args));
        return args.getControl();
    }

    private static Control forField(HostView view, IDataEntityProperty property) {
        if (property instanceof ICollectionProperty && !(property instanceof MulBasedataProp)) {
            return new EntryGrid();
        }
        if (property instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (property instanceof ItemClassProp) {
            return new ItemClassEdit();
        }
        if (property instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (property instanceof ItemClassTypeProp || isItemClassTypeField(view, property.getName())) {
            return new ItemClassTypeEdit();
        }
        if (property instanceof ComboProp) {
            return new ComboEdit();
        }
        if (property instanceof LargeTextProp) {
            return new LargeTextEdit();
        }
        if (property instanceof TextProp) {
            return new TextEdit();
        }
        return new FieldEdit();
    }

    /** Whether an item-class field of the form names this field as its type field. */
    private static boolean isItemClassTypeField(HostView view, String key) {
        JSONObject fields = view.json.getJSONObject("fields");
        if (fields == null) {
            return false;
        }
        for (Object spec : fields.values()) {
            if (spec instanceof JSONObject && "itemclass".equals(((JSONObject) spec).getString("type"))
                    && key.equals(((JSONObject) spec).getString("typeField"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * When neither the form's "controls" nor a field gives a key's kind, this stub guesses the
     * control from the key's spelling and falls back to a Container; the platform builds each
     * control from the form's designed metadata instead.
     */
    private static Control byName(String key) {
        String name = key.toLowerCase(Locale.ROOT);
        if (name.equals("billlistap")) {
            return new BillList();
        }
        if (name.equals("reportlistap")) {
            return new ReportList();
        }
        if (name.equals("reportfilterap")) {
            return new ReportFilter();
        }
        if (name.contains("filtergrid")) {
            return new FilterGrid();
        }
        if (name.contains("toolbar") || name.startsWith("tbmain")) {
            return new Toolbar();
        }
        if (name.startsWith("btn") || name.startsWith("bar_")) {
            return new Button();
        }
        if (name.contains("tree")) {
            return new TreeView();
        }
        if (name.startsWith("lbl") || name.contains("label")) {
            return new Label();
        }
        if (name.contains("search")) {
            return new Search();
        }
        if (name.contains("progress")) {
            return new ProgressBar();
        }
        return new Container();
    }
}
