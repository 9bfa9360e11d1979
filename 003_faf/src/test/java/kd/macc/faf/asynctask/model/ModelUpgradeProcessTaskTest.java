/*
 * Sets a model back to version 0 and builds its summary table holding one summary row. Two detail
 * rows sit in the same table, tied to the summary through t_pa_detailsummarymapping. It runs the
 * upgrade form's preparation step for the chosen models, then the task with the task id, system
 * and model ids. Afterwards only the summary stays in the summary table, and the details sit in
 * the _d table pointing to it. The upgrade record's entry shows status 2 with 2 rows upgraded, and
 * the model's version reads 1.
 */
package kd.macc.faf.asynctask.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.helper.ModelUpgradeHelper;
import kd.macc.faf.system.ModelRows;
import kd.macc.faf.util.FAFTableUtil;

/** Upgrading an old-version model: the schedule service runs the task on the models the upgrade form chose. */
class ModelUpgradeProcessTaskTest {

    @BeforeAll
    static void rows() {
        ModelRows.load();
    }

    @Test
    void movesTheDetailRowsOutOfTheSummaryTable() {
        // an old-version model: its summary table holds its summary row (92501) and two detail rows mapped to it
        assertTrue(FAFTableUtil.createOrDropTable(ModelRows.LEGACY_MODEL, FAFWorkTaskTypeEnum.Create_Table_Task, "j2tlegacy", "旧版模型", false));
        // Points the model at table j2tlegacy and marks it version 0, so the upgrade treats it as
        // old.
        DB.execute(DBRoute.of("fias"), "update t_pa_analysismodel set ftablenumber = 'j2tlegacy', ftablename = '旧版模型', fversion = '0' where fid = ?",
                new Object[] {ModelRows.LEGACY_MODEL});
        // fcollectstatus 1 marks 92501 as the summary of 300. The rows with 0, 92502 and 92503,
        // are its details, and 100 + 200 add up to it.
        DB.execute(DBRoute.of("fias"), "insert into t_pa_j2tlegacy (fid, fcollectstatus, forg, fperiod, faccount, famount) values "
                + "(92501, 1, 92001, 92004, 92007, 300), (92502, 0, 92001, 92004, 92007, 100), (92503, 0, 92001, 92004, 92007, 200)");
        DB.execute(DBRoute.of("fias"), "insert into t_pa_detailsummarymapping (fid, fsummaryid, fdetailid, fcreatetimestamp) values "
                + "(92601, 92501, 92502, 1704067200000), (92602, 92501, 92503, 1704067200000)");
        Map<Long, List<Long>> chosen = Map.of(ModelRows.SYSTEM, new ArrayList<>(List.of(ModelRows.LEGACY_MODEL)));
        // Prepares the upgrade records for the chosen models, as the upgrade form does, before the
        // task runs.
        ModelUpgradeHelper.preExecuteUpgradeModel(chosen);

        Map<String, Object> params = new HashMap<>();
        params.put(ModelUpgradeProcessTask.TASK_ID, "92700");
        params.put(ModelUpgradeProcessTask.ANA_SYSTEM_ID, ModelRows.SYSTEM);
        // The task gets the same model id list that the preparation step was given.
        params.put(ModelUpgradeProcessTask.ANA_MODEL_IDS, chosen.get(ModelRows.SYSTEM));
        new ModelUpgradeProcessTask().execute(RequestContext.get(), params);

        assertEquals(List.of("92501:1"), rows("select fid, fcollectstatus from t_pa_j2tlegacy order by fid"));
        assertEquals(List.of("92502:92501", "92503:92501"), rows("select fid, fsummaryid from t_pa_j2tlegacy_d order by fid"));
        DynamicObject record = ModelUpgradeHelper.loadModelUpgradeRecordsByAnaSystemId(ModelRows.SYSTEM);
        DynamicObject entry = record.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("2", entry.getString("upgradestatus"));
        // 2 counts the detail rows moved out, 92502 and 92503.
        assertEquals(2, entry.getInt("upgradecountinfact"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(ModelRows.LEGACY_MODEL, "pa_analysismodel").getString("version"));
    }

    private static List<String> rows(String sql) {
        return DB.query(DBRoute.of("fias"), sql, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                // Each row becomes "first:second" from its first two columns read as longs.
                rows.add(rs.getLong(1) + ":" + rs.getLong(2));
            }
            return rows;
        });
    }
}
