package kd.macc.faf.engine.task.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.task.IDataWorkTaskManager;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.helper.FAFSyncDataSchemeHelper;
import kd.macc.faf.helper.FAFSyncTaskLogHelper;
import kd.macc.faf.util.FAFTableUtil;

/**
 * A sync scheme whose data source is an EPM data set: the cube's cells of the chosen organisations and periods (mapped
 * to EPM members) become the model's detail rows, one a combination of members, the accounts A01/A02 as rev/cost.
 */
class FAFOlapDataSyncTaskBuilderTest {

    private static final long MODEL = 9_404_101L;
    private static final Set<Long> ORGS = Set.of(9_404_121L, 9_404_122L);
    private static long scheme;

    @BeforeAll
    static void loadRows() {
        ConsoleValues.load(FAFOlapDataSyncTaskBuilderTest.class, "olap-fetch-rows.json");
        assertTrue(FAFTableUtil.createOrDropTable(MODEL, FAFWorkTaskTypeEnum.Create_Table_Task, "j4bgt", "预算分析", false));
        scheme = QueryServiceHelper.queryOne("pa_syncdataschema", "id", new QFilter[] {new QFilter("number", "=", "J4SCH")}).getLong("id");
    }

    @Test
    void fetchesTheCellsOfTheChosenMembersIntoTheModel() throws Exception {
        // March maps to the member M03, which has no cells yet: it brings no rows
        DataExtractingDTO extracting = new DataExtractingDTO(ORGS, "2", null, null, "bd_period",
                Set.of(94_042_401L, 94_042_402L, 94_042_403L), "j4org", "j4period");
        Long taskId = FAFSyncTaskLogHelper.createSyncTask(scheme, "预算取数", FAFWorkTaskTypeEnum.Query_DB_Data_Sync_Group_Task);
        FAFWorkTaskMeta meta = new FAFWorkTaskMeta(DLockHelper.getKey(MODEL), taskId, MODEL,
                FAFWorkTaskTypeEnum.QUERY_SUMMARY_CALCULATE_MODEL_Group_Task, false, scheme, "预算取数", extracting);
        IDataWorkTaskManager.getInstance().submit(FAFWorkTaskFactory.createPAWorkTask(
                FAFWorkTaskTypeEnum.QUERY_SUMMARY_CALCULATE_MODEL_Group_Task.getValue(), meta, true)).get();

        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pa_j4bgt_d", "j4org.number,j4period.number,j4ent.number,j4bp.number,j4chl.number,j4rev,j4cost",
                null, "j4org.number,j4period.number,j4chl.number")) {
            rows.add(String.join(" ", row.getString("j4org.number"), row.getString("j4period.number"), row.getString("j4ent.number"),
                    row.getString("j4bp.number"), row.getString("j4chl.number"), row.getBigDecimal("j4rev").stripTrailingZeros().toPlainString(),
                    row.getBigDecimal("j4cost").stripTrailingZeros().toPlainString()));
        }
        assertEquals(List.of("J4O1 J4-01 E01 M01 CH01 1000 600", "J4O1 J4-01 E01 M01 CH02 400 0", "J4O1 J4-02 E01 M02 CH01 1200 0",
                "J4O2 J4-01 E02 M01 CH02 300 0", "J4O2 J4-02 E02 M02 CH02 0 150"), rows);
    }

    @Test
    void refusesWhenNoChosenMemberIsTheModels() {
        OlapDataExtractingDTO extracting = FAFSyncDataSchemeHelper.buildOlapDataExtractingDTO(scheme, ORGS, Set.of(94_042_403L));
        extracting.getDimFilters().put("BudgetPeriod", Set.of("M13"));
        extracting.buildExtractingValues();
        FAFOlapDataSyncTaskBuilder builder = new FAFOlapDataSyncTaskBuilder(extracting);
        KDBizException refused = assertThrows(KDBizException.class, () -> builder.build(Map.of("datasynctask", 1L)));
        assertEquals("BudgetPeriod 维度所选择的成员均无效，请重新选择", refused.getMessage());
    }
}
