/*
 * Modal multi-select dialog for enum values. openBy copies the given params into the form's custom
 * params and registers the caller's actionId as the close callback. afterCreateNewData turns the
 * "items" param into combo options and the "seleted" param into the preselected value. The btnok
 * click returns the chosen values to the parent and closes the dialog.
 */
package kd.macc.faf.fas;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 枚举值选择对话框：按传入的枚举项（items）动态设置多选下拉，预选已选值（seleted），确定后返回选中的值（逗号分隔）
 */
public class FAFInputComboFormPlugin extends AbstractFormPlugin {

    private static final String FORMID = "pa_fasinputcombo";
    private static final String F_COMBO = "combo";
    private static final String P_ITEMS = "items";
    private static final String P_SELETED = "seleted";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        List<ValueMapItem> items = fsp.getCustomParam(P_ITEMS);
        if (items != null) {
            // 动态设置下拉项
            ComboProp comboProp = (ComboProp) this.getModel().getDataEntityType().getProperty(F_COMBO);
            // Items are set on both the model property and the edit control, so the stored value
            // and the shown options use the same list; without an "items" param the form keeps its
            // own options.
            comboProp.setComboItems(items);
            ComboEdit comboEdit = this.getControl(F_COMBO);
            comboEdit.setComboItems(items.stream()
                    .map(item -> new ComboItem(item.getName(), item.getValue()))
                    .collect(Collectors.toList()));
        }
        String seleted = fsp.getCustomParam(P_SELETED);
        if (StringUtils.isNotEmpty(seleted)) {
            // The multi-select value is stored wrapped in commas: "a,b" becomes ",a,b,", while a
            // string already starting with a comma is used as is.
            this.getModel().setValue(F_COMBO, seleted.startsWith(",") ? seleted : "," + seleted + ",");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            this.returnValue();
        }
    }

    private void returnValue() {
        // 多选下拉的值形如“,a,b,”，返回“a,b”
        String value = (String) this.getModel().getValue(F_COMBO);
        // The regex strips leading and trailing commas, e.g. ",a,b," returns "a,b"; an empty or
        // null value returns "".
        this.getView().returnDataToParent(StringUtils.isEmpty(value) ? "" : value.replaceAll("^,+|,+$", ""));
        this.getView().close();
    }

    public static void openBy(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID);
        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // params must not be null, since Map.putAll throws on null.
        showParameter.getCustomParams().putAll(params);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }
}
