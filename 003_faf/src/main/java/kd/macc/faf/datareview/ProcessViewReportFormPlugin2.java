/*
 * Variant of the review source report that filters by execution run instead of by detail id.
 * verifyQuery passes execlogid and subexeclogid, in that order, as the first two filters, together
 * with shownumber. hyperLinkClick handles link clicks on rows with collectstatus "1". It opens the
 * detail report keyed by timestamp when datastatus is blank, and otherwise reopens the base review
 * source report. Page setup, row rendering and listener registration are inherited.
 */
package kd.macc.faf.datareview;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;

public class ProcessViewReportFormPlugin2 extends ProcessViewReportFormPlugin {
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        IReportView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();

        // Both params must be present and numeric; there is no tip path here, and the method
        // always returns true.
        Long execLogId = Long.parseLong(fsp.getCustomParam("execlogid").toString());
        Long execRuleLogId = Long.parseLong(fsp.getCustomParam("subexeclogid").toString());

        List<QFilter> filterList = new ArrayList<>(2);
        // A query that reads filters by position, as ProcessViewListPlugin2 does, takes the
        // execution log id from the first filter and the rule execution log id from the second,
        // whatever their property names.
        filterList.add(new QFilter("param1", "=", execLogId));
        filterList.add(new QFilter("param2", "=", execRuleLogId));
        FilterInfo filterInfo = new FilterInfo();
        // The raw value is used without a cast, so it may be null or any type.
        Object shownumberValue = this.getView().getFormShowParameter().getCustomParams().get("shownumber");
        filterInfo.addFilterItem("shownumber", shownumberValue);
        filterInfo.setQFilters(filterList);
        queryParam.setFilter(filterInfo);
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        String collectstatus = rowData.getString("collectstatus");
        if ("report_operation".equals(fieldName)) {
            if ("1".equals(collectstatus)) {
                IReportView view = this.getView();
                FormShowParameter fsp = view.getFormShowParameter();
                Long id = rowData.getLong("id");
                // timestamp is required here and is passed under the key "timestamp" so the detail
                // report can look up records by it.
                Long timestamp = Long.parseLong(fsp.getCustomParam("timestamp").toString());
                // The model id comes from report_analysis_model_id rather than analysis_model, and
                // must be a Long.
                Long analysisModelId = (Long) fsp.getCustomParam("report_analysis_model_id");
                Boolean isNeedColor = (Boolean) fsp.getCustomParam("isNeedColor");
                String report_analysis = view.getPageCache().get("report_analysis");
                String report_analysis_model = view.getPageCache().get("report_analysis_model");
                Boolean shownumber = (Boolean) fsp.getCustomParam("shownumber");
                // Unlike the base class, statuses "3" and "-3" get no separate branch; every
                // non-blank status reopens the base report.
                if ("".equals(rowData.getString("datastatus"))) {
                    ProcessDetailReportFormPlugin.openF7(this, analysisModelId, id, "timestamp", timestamp, report_analysis, report_analysis_model, isNeedColor, shownumber);
                } else {
                    ProcessViewReportFormPlugin.openF7(this, analysisModelId, id, report_analysis, report_analysis_model, isNeedColor, shownumber);
                }
            }
        }
    }
}
