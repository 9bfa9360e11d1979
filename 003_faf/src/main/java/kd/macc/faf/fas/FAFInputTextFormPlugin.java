/*
 * Modal text-entry dialog: openBy shows it with the caller's actionId as the close callback, and
 * the btnok click hands the entered text back to the parent and closes it.
 */
package kd.macc.faf.fas;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 文本输入对话框：输入维度值（多个值用逗号分隔），确定后返回输入的文本
 */
public class FAFInputTextFormPlugin extends AbstractFormPlugin {

    private static final String FORMID = "pa_fasinputtext";
    private static final String F_TEXT = "text";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            this.returnText();
        }
    }

    private void returnText() {
        String text = (String) this.getModel().getValue(F_TEXT);
        // Surrounding spaces are trimmed; a null value is passed on as null rather than as an
        // empty string.
        this.getView().returnDataToParent(text == null ? null : text.trim());
        this.getView().close();
    }

    /**
     * Opens the dialog with no custom params; the parent receives the text in its close callback
     * for actionId.
     */
    public static void openBy(AbstractFormPlugin plugin, String caption, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID);
        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }
}
