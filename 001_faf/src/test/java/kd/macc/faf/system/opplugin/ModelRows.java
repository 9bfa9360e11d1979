/*
 * Holds the keys of the rows the model tests share, plus the helpers those tests use. load reads
 * model-rows.json at most once per JVM, guarded by a synchronized flag. createTables generates a
 * model's tables, then writes the table number, name and version back onto the model. count runs a
 * counting query on the fias route. messages flattens an operation result into its error and
 * validation messages, in order.
 */
package kd.macc.faf.system.opplugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.util.FAFTableUtil;

/** The rows the analysis-model operation tests share (organizations, periods, accounts, dimensions, measures, models), stored once a JVM. */
public final class ModelRows {

    static final long SYSTEM = 92009L;
    static final long ORG_E = 92001L;
    static final long ORG_S = 92002L;
    static final long JAN = 92004L;
    static final long DIM_ORG = 92010L;
    static final long DIM_PERIOD = 92011L;
    static final long DIM_ACCOUNT = 92012L;
    static final long DELETE_MODEL = 92041L;
    static final long ROWS_MODEL = 92042L;

    /**
     * The flag is set only after the load returns, so a load that throws is tried again on the
     * next call.
     */
    private static boolean loaded;

    private ModelRows() {
    }

    /**
     * The method is synchronized so that two callers can't both see loaded as false and load the
     * rows twice.
     */
    static synchronized void load() {
        if (loaded) {
            return;
        }
        ConsoleValues.load(ModelRows.class, "model-rows.json");
        loaded = true;
    }

    /** Creates the model's tables as its table configuration form does (table number "dyn" + the given number). */
    static void createTables(long modelId, String number) {
        // The table number is "dyn" plus the given number: j2rows gives dynj2rows, whose detail
        // entity is pa_dynj2rows_d.
        if (!FAFTableUtil.createOrDropTable(modelId, FAFWorkTaskTypeEnum.Create_Table_Task, "dyn" + number, number, false)) {
            throw new IllegalStateException("the tables of model " + modelId + " weren't created");
        }
        // The model is reloaded after its tables exist, and the update then writes the new table
        // fields onto that stored row.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
        model.set("tablenumber", "dyn" + number);
        model.set("tablename", number);
        model.set("version", "1");
        SaveServiceHelper.update(model);
    }

    static int count(String sql) {
        // Returns the first column of the first row, or 0 when the query returns no row.
        return DB.<Integer>query(DBRoute.of("fias"), sql, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    public static List<String> messages(OperationResult result) {
        // Keeps only each message's text, in the order the result lists them.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }
}
