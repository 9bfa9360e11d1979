/*
 * Runs a modal dialog for picking a start and end date and returns them to the caller as one
 * FAFDateRange. openBy passes an optional "predata" string. When that string is not empty,
 * afterCreateNewData parses it through FAFDateRange and puts both dates into the "startdate" and
 * "enddate" fields. Pressing OK builds a new FAFDateRange from the two field values, returns it to
 * the parent and closes the dialog.
 */
package kd.macc.faf.fas;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.fas.dto.FAFDateRange;

public class FAFDialogDateRangePlugin extends AbstractFormPlugin {

    private static final String FORMID = "pa_fasdialogdaterange";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String predata = (String) this.getView().getFormShowParameter().getCustomParam("predata");
        // With empty or null predata both date fields keep their default values.
        if (StringUtils.isNotEmpty(predata)) {
            FAFDateRange dateRange = new FAFDateRange(predata);
            this.getModel().setValue("startdate", dateRange.getStartDate());
            this.getModel().setValue("enddate", dateRange.getEndDate());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "btnok" });
    }

    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            this.returnText();
        }
    }

    private void returnText() {
        Date startdate = (Date) this.getModel().getValue("startdate");
        Date enddate = (Date) this.getModel().getValue("enddate");
        // The two dates are used as read; nothing here checks whether they are set or whether the
        // start comes before the end.
        FAFDateRange dateRange = new FAFDateRange(startdate, enddate);
        this.getView().returnDataToParent(dateRange);
        this.getView().close();
    }

    public static void openBy(AbstractFormPlugin plugin, String predata, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID);
        showParameter.setCaption(ResManager.loadKDString("日期范围", "FAFDialogDateRangePlugin_0", "macc-faf-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // predata goes straight into the custom parameter map, where afterCreateNewData reads it
        // back under the same key.
        showParameter.getCustomParams().put("predata", predata);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));

        plugin.getView().showForm(showParameter);
    }
}
