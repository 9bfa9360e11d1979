/*
 * Restricts the measure or mapping list to the analysis system passed in the "anaSystemId" custom
 * param and forwards that id to each bill opened from the list. A null or 0 id leaves the list
 * unfiltered and passes nothing on.
 */
package kd.macc.faf.system;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * <p> 度量、映射关系列表插件 </p>
 */
public class FAFMeasureMappingList extends AbstractListPlugin {

    public void setFilter(SetFilterEvent e) {
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && 0 != anaSystemId) {
            // 度量的分析体系字段为system,映射关系的为anasystem
            String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
            // The bill form "pa_measure" is filtered on system, and any other bill form on
            // anasystem.
            QFilter filter = new QFilter("pa_measure".equals(billFormId) ? "system" : "anasystem", "=", anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && 0 != anaSystemId) {
            // 打开单据时传递所属的分析体系信息
            e.getParameter().setCustomParam("anaSystemId", anaSystemId);
        }
    }
}
