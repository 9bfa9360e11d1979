/*
 * Opens modal pop-up forms for a caller plugin. An instance collects a title, action id, parameter
 * object and any extra custom parameters, and open shows the given form with a close callback back
 * to that plugin. A separate static helper opens the business-execute page in a new main tab.
 */
package kd.macc.faf.param;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FAFF7Util {

    /**
     * The key under which open passes paramObject to the opened form.
     */
    public static final String PARAM = "F7PARAM";

    String title;
    Object paramObject;
    String actionId;
    AbstractFormPlugin abstractFormPlugin;
    /**
     * Created with each instance, so values set through setCustomParam before open are carried by
     * the same parameter that open later fills in.
     */
    FormShowParameter formShowParameter = new FormShowParameter();

    public FAFF7Util() {
    }

    public FAFF7Util(AbstractFormPlugin abstractFormPlugin, String title, String actionId, Object paramObject) {
        this.title = title;
        this.paramObject = paramObject;
        this.actionId = actionId;
        this.abstractFormPlugin = abstractFormPlugin;
    }

    public static void showBusinessExecute(IFormView view, Object analysisSystemId, Object analysisModelId,
                                           Object orgId, Object businessPlanId, Object businessRuleId, AbstractFormPlugin that) {
        FormShowParameter parameter = new FormShowParameter();
        // The five ids go in as custom parameters. The close callback id "closeCallbackExecute" is
        // fixed, so the calling plugin must handle that action id.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("pa_businessexecute");
        parameter.setCustomParam("analysis_system", analysisSystemId);
        parameter.setCustomParam("analysis_model", analysisModelId);
        parameter.setCustomParam("org_field", orgId);
        parameter.setCustomParam("business_plan", businessPlanId);
        parameter.setCustomParam("business_rule", businessRuleId);
        parameter.setCloseCallBack(new CloseCallBack(that, "closeCallbackExecute"));
        view.showForm(parameter);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getParamObject() {
        return paramObject;
    }

    public void setParamObject(Object paramObject) {
        this.paramObject = paramObject;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public AbstractFormPlugin getAbstractFormPlugin() {
        return abstractFormPlugin;
    }

    public void setAbstractFormPlugin(AbstractFormPlugin abstractFormPlugin) {
        this.abstractFormPlugin = abstractFormPlugin;
    }

    public void open(String f7Number) {
        formShowParameter.setFormId(f7Number);
        String title = getTitle();
        // A blank or null title keeps the form's own caption.
        if (StringUtils.isNotBlank(title)) {
            formShowParameter.setCaption(String.format("%s", title));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(PARAM, getParamObject());
        // The callback is bound to the plugin and action id held at call time. The plugin must be
        // set, because the showForm call dereferences it, which fails with a NullPointerException
        // after the no-arg constructor when no setter has been called.
        CloseCallBack closeCallBack = new CloseCallBack(getAbstractFormPlugin(), getActionId());
        formShowParameter.setCloseCallBack(closeCallBack);
        getAbstractFormPlugin().getView().showForm(formShowParameter);
    }

    /**
     * Must be called before open for the value to reach the form. A value stored under PARAM is
     * overwritten by open.
     */
    public void setCustomParam(String key, Object value) {
        formShowParameter.setCustomParam(key, value);
    }
}
