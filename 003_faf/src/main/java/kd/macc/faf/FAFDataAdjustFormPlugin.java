/*
 * Opens the data adjustment bill that produced a given detail row of an analysis model. The
 * model's table number gives the detail entity, the row's subexeclogid points to a pa_adexeclog
 * record, and that record's ad_pk is the bill key shown in pa_dataadjust in view status on a new
 * main tab.
 */
package kd.macc.faf;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.util.AnalysisModelUtil;

import org.jetbrains.annotations.NotNull;

public class FAFDataAdjustFormPlugin extends AbstractBillPlugIn {

    /**
     * Loads the model from cache with only version and tablenumber, and shows the bill through the
     * caller's view.
     */
    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysisModelId,
        @NotNull Long dataId) {
        String logDetailParentEntity = "pa_adexeclog";
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId,
            "pa_analysismodel", "version,tablenumber");
        String tableNumber = analysisModel.getString("tablenumber");
        String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);

        DynamicObject detailData = QueryServiceHelper.queryOne(entityNumber, "subexeclogid",
                new QFilter[] {new QFilter("id", "=", dataId)});
        // If no detail row matches dataId, ad_pk stays null and the form is still shown with that
        // key.
        Long ad_pk = null;
        if(detailData != null) {
            DynamicObject subLog = QueryServiceHelper.queryOne(logDetailParentEntity, "ad_pk",
                    new QFilter[]{new QFilter("id", "=", detailData.get("subexeclogid"))});
            // A detail row whose log record no longer exists raises a business exception with a
            // localized message, and no form is shown.
            if(subLog == null) {
                throw new KDBizException(ResManager.loadKDString("调整日志中找不到相关调整单据",
                        "FAFDataAdjustFormPlugin_0", "macc-faf-formplugin" ,new Object[0]));
            }
            ad_pk = subLog.getLong("ad_pk");
        }

        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setPkId(ad_pk);
        formShowParameter.setFormId("pa_dataadjust");
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        abstractFormPlugin.getView().showForm(formShowParameter);
    }
}
