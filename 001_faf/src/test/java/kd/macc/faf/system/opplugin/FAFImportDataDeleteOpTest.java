/*
 * Deletes imported detail rows of model ROWS_MODEL through the delete operation of its generated
 * detail entity, passing the variables an import list passes. Before the test runs, the shared
 * rows are loaded, the model's tables are created, four detail rows are inserted straight into its
 * table, and two period locks are added for ROWS_MODEL in period 92004, one open and one closed.
 * The test checks that a row reversed later and a row in the closed period are both refused, while
 * an ordinary row in the open period is deleted.
 */
package kd.macc.faf.system.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Deleting imported detail rows through the operation "delete" of a model's detail entity, as its import list runs it. */
class FAFImportDataDeleteOpTest {

    /**
     * The entity name is "pa_" plus the table number plus "_d", matching the tables that
     * createTables builds for j2rows.
     */
    private static final String DETAIL = "pa_dynj2rows_d";

    @BeforeAll
    static void rows() {
        ModelRows.load();
        // This must run before the inserts, because the detail table only exists once the tables
        // are created.
        ModelRows.createTables(ModelRows.ROWS_MODEL, "j2rows");
        // 92901 and 92904 in 华东's open January, 92903 in 华南's closed January; 92902 reversed 92901's summary later
        DB.execute(DBRoute.of("fias"), "insert into " + "t_" + DETAIL + " (fid, forg, fperiod, faccount, famount, fimportbatch, fsummaryid, fdatastatus, fcreatetime) values "
                + "(92901, 92001, 92004, 92007, 100, 'T1', 92950, 0, TIMESTAMP '2024-01-10 10:00:00'), "
                + "(92902, 92001, 92004, 92007, -100, ' ', 92950, -1, TIMESTAMP '2024-01-10 10:05:00'), "
                + "(92903, 92002, 92004, 92007, 70, 'T1', 92951, 0, TIMESTAMP '2024-01-10 10:00:00'), "
                + "(92904, 92001, 92004, 92008, 30, 'T1', 92952, 0, TIMESTAMP '2024-01-10 10:00:00')");
        // The lock for organization 92001 is open and the lock for 92002 is closed, both for
        // ROWS_MODEL and period 92004.
        DB.execute(DBRoute.of("fias"), "insert into t_pa_accperiodlock (fid, fanalysismodelid, forgid, fperiodid, fisopen) values "
                + "(92961, 92042, 92001, 92004, true), (92962, 92042, 92002, 92004, false)");
    }

    @Test
    void refusesARowReversedLaterOrInAClosedPeriod() {
        OperationResult reversed = delete(92901L);
        assertFalse(reversed.isSuccess());
        // The message for the reversed row begins with a "1: " row prefix.
        assertEquals(List.of("1: 数据已被处理过，不允许删除，请重新选择。"), ModelRows.messages(reversed));

        OperationResult closed = delete(92903L);
        assertFalse(closed.isSuccess());
        assertEquals(List.of("当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间"), ModelRows.messages(closed));

        assertTrue(delete(92904L).isSuccess());
        // Only 92904 was deleted; the other three rows are still in the table.
        assertEquals(3, ModelRows.count("select count(*) from t_" + DETAIL));
    }

    /** The list's delete: the model and each selected row's index go along as the operation's variables. */
    private static OperationResult delete(long rowId) {
        OperateOption option = OperateOption.create();
        // The model key is passed to the operation as a string variable.
        option.setVariableValue("analysismodel", String.valueOf(ModelRows.ROWS_MODEL));
        // Each selected row's id is a variable name, and its value is the row's index in the list.
        // The single row here sits at index 0.
        option.setVariableValue(String.valueOf(rowId), "0");
        return OperationServiceHelper.executeOperate("delete", DETAIL,
                new DynamicObject[] {BusinessDataServiceHelper.loadSingle(rowId, DETAIL)}, option);
    }
}
