// Stand-in for the Kingdee Cosmic platform: parameters for opening a report.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
