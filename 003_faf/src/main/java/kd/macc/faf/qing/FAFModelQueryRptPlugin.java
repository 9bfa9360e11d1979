/*
 * Form plugin for the model query report, opened through openBy. openBy puts the model primary key
 * and a Base64-serialized QFilter into the custom parameters. afterCreateNewData copies the model
 * key into the "model" field. verifyQuery then wraps the deserialized filter in a FilterInfo and
 * passes the model key as "modelId" to FAFModelQueryRptListPlugin. afterQuery writes the analysis
 * system and model names into a label.
 */
package kd.macc.faf.qing;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * Model query report plugin.
 */
public class FAFModelQueryRptPlugin extends AbstractReportFormPlugin {

    private static final String P_MODEL_ID = "modelPkvalue";
    private static final String P_QFILTER = "p_qfilter";
    private static final String F_MODEL = "model";
    private static final String CTRL_LABELAPFILTER = "labelapfilter";

    /*
     * (non-Javadoc)
     *
     * @see kd.bos.report.plugin.AbstractReportFormPlugin#registerListener(java.util.
     * EventObject)
     */
    @Override
    public void registerListener(final EventObject e) {
        // Only delegates to the base class; no extra listeners are added.
        super.registerListener(e);
    }

    /*
     * (non-Javadoc)
     *
     * @see kd.bos.report.plugin.AbstractReportFormPlugin#afterCreateNewData(java.
     * util.EventObject)
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Fills the model field from the primary key passed by openBy, then refreshes the view so
        // the value shows.
        this.getModel().setValue(F_MODEL, fsp.getCustomParam(P_MODEL_ID));
        this.getView().refresh();
    }

    /*
     * (non-Javadoc)
     *
     * @see kd.bos.report.plugin.AbstractReportFormPlugin#verifyQuery(kd.bos.entity.
     * report.ReportQueryParam)
     */
    @Override
    public boolean verifyQuery(final ReportQueryParam queryParam) {
        // Throws a business exception when no model is chosen, which stops the query before the
        // filter is set.
        DynamicObject model = this.getModelDynamicObject();
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.getQFilters().add(this.getQFilter());
        queryParam.setFilter(filterInfo);
        // The key "modelId" must match what FAFModelQueryRptListPlugin.query reads.
        queryParam.getCustomParam().put("modelId", model.getPkValue());
        return true;
    }

    @Override
    public void afterQuery(final ReportQueryParam queryParam) {
        Label label = this.getControl(CTRL_LABELAPFILTER);
        label.setText(this.getTipFilter());
    }

    private DynamicObject getModelDynamicObject() {
        DynamicObject dy = (DynamicObject) this.getModel().getValue(F_MODEL);
        if (dy != null) {
            return dy;
        }
        // The message asks the user to choose an analysis model first.
        throw new KDBizException("请先选择“分析模型”");
    }

    private String getTipFilter() {
        DynamicObject model = this.getModelDynamicObject();
        // %1$s takes the analysis system name and %2$s takes the model name.
        return String.format("分析体系：%1$s； 分析模型：%2$s", model.getString("analysis_system.name"), model.getString("name"));
    }

    public QFilter getQFilter() {
        // Reads back the Base64 string written by openBy and turns it into a QFilter again.
        String params = (String) this.getView().getFormShowParameter().getCustomParam(P_QFILTER);
        return (QFilter) SerializationUtils.deSerializeFromBase64(params);
    }

    /**
     * Open new model query view report.
     *
     * @param view
     *            parent form view
     * @param modelPkvalue
     *            model id
     * @param qFilter
     *            filter
     */
    public static void openBy(final IFormView view, final Object modelPkvalue, final QFilter qFilter) {
        // valid() returns true, so the form always opens.
        if (valid()) {
            ReportShowParameter fsp = new ReportShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setFormId("faf_modelqueryview");
            fsp.setCaption("数据查询");
            fsp.setCustomParam(P_MODEL_ID, modelPkvalue);
            // The filter travels as a Base64 string in the custom parameters, and getQFilter
            // reverses this.
            fsp.setCustomParam(P_QFILTER, SerializationUtils.serializeToBase64(qFilter));
            view.showForm(fsp);
        }
    }

    private static boolean valid() {
        // FIXME 此处执行业务合法性判断
        return true;
    }

}
