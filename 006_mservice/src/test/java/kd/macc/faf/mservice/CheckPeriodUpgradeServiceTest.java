package kd.macc.faf.mservice;

import static kd.macc.faf.mservice.PeriodRows.MODEL_PA;
import static kd.macc.faf.mservice.PeriodRows.ORG_N;
import static kd.macc.faf.mservice.PeriodRows.ORG_S;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.form.ConsoleValues;

/** The upgrade step that gives models without period control records open records from their detail tables. */
class CheckPeriodUpgradeServiceTest {

    @Test
    void createsOpenRecordsFromTheDetailTable() {
        PeriodRows.load();
        // The model's tables must exist before the detail rows are loaded into them.
        assertTrue(PeriodRows.<Boolean>call("FAFFetchDataScheduleService", "createTableTask", MODEL_PA, "j5tpa", "分析期间模型", Boolean.FALSE));
        ConsoleValues.load(CheckPeriodUpgradeServiceTest.class, "period-details.json");

        UpgradeResult result = new CheckPeriodUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fias", "faf.sql");

        assertTrue(result.isSuccess(), result.getLog());
        // One open record for each org and period in the detail rows.
        assertEquals(Set.of(ORG_N + "/204101/true", ORG_S + "/204101/true", ORG_S + "/204202/true"), records());
        // A second run must find the model's records and add none.
        new CheckPeriodUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fias", "faf.sql");
        assertEquals(3, records().size(), "a model with records is left alone");
    }

    private static Set<String> records() {
        // Every record is also checked to have the analysis period type.
        return QueryServiceHelper.query("pa_accperiodlock", "choseorg, period, periodtype, isopen",
                new QFilter[] {new QFilter("analysismodel", "=", MODEL_PA)}).stream()
            .peek(row -> assertEquals("pa_analysisperiod", row.getString("periodtype")))
            .map(row -> row.getLong("choseorg") + "/" + row.getLong("period") + "/" + row.getBoolean("isopen"))
            .collect(Collectors.toSet());
    }
}
