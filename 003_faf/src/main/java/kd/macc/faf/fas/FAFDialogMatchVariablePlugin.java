/*
 * Runs a modal dialog for choosing a system variable and returns the chosen value to the caller as
 * a plain string. openBy passes an optional comma-separated "predata" string, and
 * afterCreateNewData takes its first part as the starting value of "systemvariable". Pressing OK
 * reads "systemvariable", returns it to the parent under the caller's action id and closes the
 * dialog.
 */
package kd.macc.faf.fas;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FAFDialogMatchVariablePlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(FAFDialogDateRangePlugin.class);
    private static final String FORMID = "pa_fasdialogmvariable";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String predata = (String)this.getView().getFormShowParameter().getCustomParam("predata");
        if (StringUtils.isNotEmpty(predata)) {
            try {
                // Only the part before the first comma is used. For "x,y" the field is set to "x".
                // For "," the split gives an empty array, so parts[0] throws, and the catch below
                // logs a warning while the field stays unset.
                String[] parts = predata.split(",");
                this.getModel().setValue("systemvariable", parts[0]);
            } catch (Exception ex) {
                logger.warn("参数解析错误：" + predata, ex);
            }
        }

    }

    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            this.returnText();
        }

    }

    private void returnText() {
        // The value goes back as a String, which may be null if nothing was chosen.
        String systemvariable = (String)this.getModel().getValue("systemvariable");
        this.getView().returnDataToParent(systemvariable);
        this.getView().close();
    }

    public static void openBy(AbstractFormPlugin plugin, String predata, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        // Opens the same form as FORMID, with the given predata and action id, so the parent gets
        // the string in its close callback.
        showParameter.setFormId("pa_fasdialogmvariable");
        showParameter.setCaption(ResManager.loadKDString("匹配变量", "FAFDialogMatchVariablePlugin_0", "macc-faf-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("predata", predata);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }
}
