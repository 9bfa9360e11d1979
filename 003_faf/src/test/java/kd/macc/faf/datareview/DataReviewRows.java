/*
 * Seeds, once per JVM, the rows that tests of the model with id MODEL share, and reads back the
 * rows a report query printed to the host. load makes sure three entity objects exist, loads the
 * base JSON, creates the model's tables and only then loads the row JSON, so the rows file goes
 * into tables that already exist. reportRows scans the host's printed lines from a given index for
 * the last header of one report and collects the indented lines under it.
 */
package kd.macc.faf.datareview;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.form.Host;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.util.FAFTableUtil;

/** The model J6M with its generated tables, its summary and detail rows and their vouchers and logs, stored once a JVM. */
public final class DataReviewRows {

    public static final long SYSTEM = 96401L;
    /**
     * The model whose tables load creates before the row JSON goes in.
     */
    public static final long MODEL = 96701L;
    public static final long JAN = 96201L;

    /**
     * Set only after every step of load has passed, so a load that throws is tried again by the
     * next caller. It is read and written only inside the synchronized load, under the class lock.
     */
    private static boolean loaded;

    private DataReviewRows() {
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // Saves each of the three entity objects only when it is missing, so a second JVM run over
        // the same store doesn't duplicate them.
        for (String entity : new String[] {"bos_org", "bd_period", "bd_accountview"}) {
            if (!QueryServiceHelper.exists("bos_entityobject", new QFilter[] {new QFilter("id", "=", entity)})) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
                object.set("id", entity);
                object.set("number", entity);
                SaveServiceHelper.save(new DynamicObject[] {object});
            }
        }
        ConsoleValues.load(DataReviewRows.class, "data-review-base.json");
        // A false result stops load here, before the row JSON and before loaded is set.
        if (!FAFTableUtil.createOrDropTable(MODEL, FAFWorkTaskTypeEnum.Create_Table_Task, "j6t", "费用分析表", false)) {
            throw new IllegalStateException("the tables of J6M weren't made");
        }
        ConsoleValues.load(DataReviewRows.class, "data-review-rows.json");
        loaded = true;
    }

    /** The rows the last query of that report printed (the lines after its "[report]" line, printed from index from). */
    public static List<String> reportRows(String report, int from) {
        // Copies the printed lines, so lines printed while the scan runs don't change the list
        // being read.
        List<String> printed = new ArrayList<>(Host.get().printed());
        int start = -1;
        // Keeps overwriting start, so the last matching header at or after from wins. For example,
        // with headers at 4 and 9 and from 0, start ends at 9.
        for (int i = from; i < printed.size(); i++) {
            if (printed.get(i).startsWith("[report] " + report + ":")) {
                start = i;
            }
        }
        if (start < 0) {
            throw new AssertionError("no query of " + report + " printed: " + printed.subList(from, printed.size()));
        }
        List<String> rows = new ArrayList<>();
        // The rows are the lines indented by two spaces right after the header. The first line
        // without that indent ends them, and trim drops the indent, so "  0: a" becomes "0: a".
        for (int i = start + 1; i < printed.size() && printed.get(i).startsWith("  "); i++) {
            rows.add(printed.get(i).trim());
        }
        return rows;
    }
}
