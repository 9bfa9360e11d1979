// Stand-in for the Kingdee Cosmic platform: a report list control.
package kd.bos.report;

import kd.bos.form.control.AbstractGrid;

public class ReportList extends AbstractGrid {
}
