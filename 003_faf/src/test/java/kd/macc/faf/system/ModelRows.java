package kd.macc.faf.system;

import kd.bos.bill.BillShowParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;

/** The rows the analysis-model tests share (organizations, periods, accounts, dimensions, measures, models), stored once a JVM, and the forms the tests open. */
public final class ModelRows {

    public static final long SYSTEM = 92009L;
    public static final long ORG_E = 92001L;
    public static final long ORG_S = 92002L;
    public static final long JAN = 92004L;
    public static final long REVENUE = 92007L;
    public static final long IMPORT_MODEL = 92031L;
    public static final long TABLE_MODEL = 92032L;
    public static final long LEGACY_MODEL = 92033L;

    /**
     * Set only after the rows are stored, so a load that throws is tried again on the next call;
     * read and written only under the class lock.
     */
    private static boolean loaded;

    private ModelRows() {
    }

    /**
     * Synchronized and guarded by the flag, so tests in any order can call it and the rows are
     * stored once per JVM.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        ConsoleValues.load(ModelRows.class, "model-rows.json");
        loaded = true;
    }

    /** Opens a form (new data when pk is null) as the platform does. */
    public static HostView open(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return Host.get().open(parameter, null);
    }

    /** The count a "select count(*)" query answers. */
    public static int count(String sql, Object... params) {
        // Only the first column of the first row is read; a query with no rows answers 0.
        return DB.query(DBRoute.of("fias"), sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /** The form the user works in now. */
    public static HostView current() {
        return Host.get().current();
    }
}
