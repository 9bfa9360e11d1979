// Stand-in for the Kingdee Cosmic platform: parameters for opening a report.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {

    private ReportQueryParam queryParam = new ReportQueryParam();

    /** The query the report starts from (its sort info and custom parameters). */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
}
