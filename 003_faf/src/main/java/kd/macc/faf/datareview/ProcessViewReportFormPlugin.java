/*
 * Report form that shows the review source of one detail record. On creation it copies the
 * analysis and model names from the show parameters into the page cache. Before each query it
 * turns the custom params analysis_model, id and shownumber into a filter. While rows are rendered
 * it marks the opened record and adds a link to rows whose collectstatus is "1"; clicking that
 * link opens one of three forms, chosen by datastatus. openF7 opens the pa_reviewsource report in
 * a new main tab, passing the custom params the other methods read back.
 */
package kd.macc.faf.datareview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.macc.faf.FAFDataAdjustFormPlugin;

import org.jetbrains.annotations.NotNull;

public class ProcessViewReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter fsp = this.getView().getFormShowParameter();

        // Both names must be present, since toString on a missing param throws
        // NullPointerException; caching them lets hyperLinkClick read them later without the show
        // parameter.
        String sysName = fsp.getCustomParam("report_analysis").toString();
        String analysismodelName = fsp.getCustomParam("report_analysis_model").toString();
        this.getView().getPageCache().put("report_analysis", sysName);
        this.getView().getPageCache().put("report_analysis_model", analysismodelName);
        this.getView().refresh();
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        IReportView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();

        // A direct cast is used, so analysis_model must arrive as a Long; a missing model shows a
        // tip and stops the query.
        Long analysisModelId = (Long) fsp.getCustomParam("analysis_model");
        if (analysisModelId == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择分析模型。", "ProcessViewReportFormPlugin_0", "macc-faf-formplugin", new Object[0]));
            return false;
        }

        // id is parsed from its string form; a zero id is rejected with a tip, while a missing id
        // throws NullPointerException before the check.
        long dataDetailId = Long.parseLong(fsp.getCustomParam("id").toString());
        if (dataDetailId == 0L) {
            view.showTipNotification(ResManager.loadKDString("缺少明细数据ID。", "ProcessViewReportFormPlugin_1", "macc-faf-formplugin", new Object[0]));
            return false;
        }
        // shownumber may be null and is passed on as it is to the filter item.
        Boolean shownumber = (Boolean) fsp.getCustomParam("shownumber");
        List<QFilter> filterList = new ArrayList<>(2);
        filterList.add(new QFilter("analysis_model", "=", analysisModelId));
        filterList.add(new QFilter("id", "=", dataDetailId));
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.addFilterItem("shownumber", shownumber);
        filterInfo.setQFilters(filterList);
        queryParam.setFilter(filterInfo);
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        // Rows with datastatus "3" or "-3" are sent to the data adjustment form.
        Set<String> adSet = new HashSet<>(Arrays.asList("3", "-3"));
        String datastatus = rowData.getString("datastatus");
        String collectstatus = rowData.getString("collectstatus");
        // Only clicks in the report_operation column on rows with collectstatus "1" act; the rest
        // are ignored.
        if ("report_operation".equals(fieldName)) {
            if ("1".equals(collectstatus)) {
                IReportView view = this.getView();
                FormShowParameter fsp = view.getFormShowParameter();
                Long analysisModelId = (Long) fsp.getCustomParam("analysis_model");
                Long id = rowData.getLong("id");
                Long detailId = Long.parseLong(fsp.getCustomParam("id").toString());
                Boolean isNeedColor = (Boolean) fsp.getCustomParam("isNeedColor");
                Boolean shownumber = (Boolean) fsp.getCustomParam("shownumber");
                String report_analysis = view.getPageCache().get("report_analysis");
                String report_analysis_model = view.getPageCache().get("report_analysis_model");
                // processRowData turns datastatus "0" into "", so a blank status opens the detail
                // report; for example, status "3" opens the adjustment form, and status "1"
                // reopens this report with the clicked row as the new detail id.
                if ("".equals(rowData.getString("datastatus"))) {
                    ProcessDetailReportFormPlugin.openF7(this, analysisModelId, id, detailId, report_analysis, report_analysis_model, isNeedColor, shownumber);
                } else if (adSet.contains(datastatus)) {
                    FAFDataAdjustFormPlugin.openF7(this, analysisModelId, id);
                } else {
                    openF7(this, analysisModelId, id, report_analysis, report_analysis_model, isNeedColor, shownumber);
                }
            }
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {

        FormShowParameter fsp = this.getView().getFormShowParameter();
        String sysName = fsp.getCustomParam("report_analysis").toString();
        String analysismodelName = fsp.getCustomParam("report_analysis_model").toString();
        long dataDetailId = Long.parseLong(fsp.getCustomParam("id").toString());
        Boolean isNeedColor = (Boolean) fsp.getCustomParam("isNeedColor");
        // isNeedColor is unboxed for each row, so the show parameter must carry it whenever rows
        // are returned.
        rowData.forEach(p -> {
            if (isNeedColor) {
                // color "1" marks the row whose id equals the detail id this report was opened
                // for.
                if (p.getLong("id") == dataDetailId) {
                    p.set("color", "1");
                }
            }
            if ("1".equals(p.getString("collectstatus"))) {
                p.set("report_analysis", sysName);
                p.set("report_analysis_model", analysismodelName);
                // Status "0" is blanked so that hyperLinkClick's empty-string check routes such
                // rows to the detail report.
                if ("0".equals(p.getString("datastatus"))) {
                    p.set("datastatus", "");
                }
                p.set("report_operation", new LocaleString(ResManager.loadKDString("查看", "ProcessViewReportFormPlugin_2", "macc-faf-formplugin", new Object[0])).toString());
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // Registering here makes clicks in the reportlistap grid reach hyperLinkClick.
        ReportList reportList = (ReportList) this.getView().getControl("reportlistap");
        // 注册超链接事件
        reportList.addHyperClickListener(this);
    }
    /**
     * Same as the full overload with isNeedColor set to true, so the opened report marks the given
     * row.
     */
    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysisModelId, @NotNull Long detailId, String analysisName, String analysisModelName, Boolean needNumber) {
        openF7(abstractFormPlugin, analysisModelId, detailId, analysisName, analysisModelName, true, needNumber);
    }
    /**
     * The custom param keys set here are the ones verifyQuery, processRowData, afterCreateNewData
     * and hyperLinkClick read back in the opened report.
     */
    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysisModelId, @NotNull Long detailId, String analysisName, String analysisModelName, Boolean isNeedColor, Boolean shownumber) {
        ReportShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getCustomParams().put("id", detailId);
        formShowParameter.getCustomParams().put("analysis_model", analysisModelId);
        formShowParameter.setFormId("pa_reviewsource");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.getCustomParams().put("isNeedColor", isNeedColor);
        formShowParameter.getCustomParams().put("shownumber", shownumber);
        formShowParameter.getCustomParams().put("report_analysis", analysisName);
        formShowParameter.getCustomParams().put("report_analysis_model", analysisModelName);
        abstractFormPlugin.getView().showForm(formShowParameter);
    }
}
