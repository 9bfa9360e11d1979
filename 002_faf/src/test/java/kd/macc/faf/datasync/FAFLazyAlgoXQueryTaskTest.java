package kd.macc.faf.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.algo.AlgoXJobs;
import kd.bos.standin.form.ConsoleValues;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.util.FAFTableUtil;

/** The AlgoX fetch of a BCM cube (CubeInput): the cells of the entity mapped to the chosen organisation become detail rows. */
class FAFLazyAlgoXQueryTaskTest {

    @Test
    void fetchesTheCellsOfTheMappedMembersThroughAlgoX() {
        ConsoleValues.load("""
                {"pa_anasystemsetting": [{"id": 9404201, "number": "J4X1", "name": "合并分析"}],
                 "bos_org": [{"id": 9404211, "number": "J4XO1", "name": "北京公司"}],
                 "bd_period_type": [{"id": 9404212, "number": "J4XPT", "name": "自然月"}],
                 "bd_period": [{"id": 9404213, "number": "J4X-01", "name": "2024年1期", "periodtype": 9404212, "periodyear": 2024,
                   "periodnumber": 1, "begindate": "2024-01-01", "enddate": "2024-01-31"}],
                 "bcm_model": [{"id": 1840420000000500, "number": "J4CONS", "name": "集团合并"}],
                 "bcm_dimension": [
                   {"id": 1840420000000510, "number": "Entity", "model": 1840420000000500, "membermodel": "bcm_member"},
                   {"id": 1840420000000520, "number": "Period", "model": 1840420000000500, "membermodel": "bcm_member"},
                   {"id": 1840420000000530, "number": "Account", "model": 1840420000000500, "membermodel": "bcm_member"},
                   {"id": 1840420000000540, "number": "Channel", "model": 1840420000000500, "membermodel": "bcm_member"}],
                 "bcm_member": [
                   {"id": 1840420000000511, "number": "J4E1", "model": 1840420000000500, "dimension": 1840420000000510},
                   {"id": 1840420000000521, "number": "J4P1", "model": 1840420000000500, "dimension": 1840420000000520},
                   {"id": 1840420000000531, "number": "J4A1", "model": 1840420000000500, "dimension": 1840420000000530},
                   {"id": 1840420000000541, "number": "J4C1", "model": 1840420000000500, "dimension": 1840420000000540},
                   {"id": 1840420000000542, "number": "J4C2", "model": 1840420000000500, "dimension": 1840420000000540}],
                 "bos_olapcell": [
                   {"cube": "J4CONS", "members": {"Entity": "J4E1", "Period": "J4P1", "Account": "J4A1", "Channel": "J4C1"}, "value": 100},
                   {"cube": "J4CONS", "members": {"Entity": "J4E1", "Period": "J4P1", "Account": "J4A1", "Channel": "J4C2"}, "value": 50},
                   {"cube": "J4CONS", "members": {"Entity": "J4E2", "Period": "J4P1", "Account": "J4A1", "Channel": "J4C1"}, "value": 999}],
                 "pa_dimension": [
                   {"number": "j4xorg", "name": "组织", "system": "J4X1", "dimensionsource": "bos_org"},
                   {"number": "j4xperiod", "name": "期间", "system": "J4X1", "dimensionsource": "bd_period", "typefield": "periodtype", "grouptype": "bd_period_type", "group": 9404212},
                   {"number": "j4xent", "name": "合并组织", "system": "J4X1", "dimensionsource": "bcm_member", "systemsource": "2"},
                   {"number": "j4xper", "name": "合并期间", "system": "J4X1", "dimensionsource": "bcm_member", "systemsource": "2"},
                   {"number": "j4xchl", "name": "渠道", "system": "J4X1", "dimensionsource": "bcm_member", "systemsource": "2"}],
                 "faf_cmdimmapping": [
                   {"dimension": "j4xent", "cmdimension": 1840420000000510, "cmdimnumber": "Entity", "membermodel": "bcm_member"},
                   {"dimension": "j4xper", "cmdimension": 1840420000000520, "cmdimnumber": "Period", "membermodel": "bcm_member"},
                   {"dimension": "j4xchl", "cmdimension": 1840420000000540, "cmdimnumber": "Channel", "membermodel": "bcm_member"}],
                 "pa_measure": [{"number": "j4xamt", "name": "金额", "system": "J4X1", "systemsource": "2"}],
                 "faf_cmmeasuremapping": [{"measure": "j4xamt", "entryentity": [{"cmdimnumber": "Account", "membernumber": "J4A1"}]}],
                 "pa_mappingrelationship": [
                   {"number": "J4XM1", "anasystem": "J4X1", "sourcedim": ["j4xent"], "targetdim": ["j4xorg"],
                    "entryentity": [{"sourcedimtext": "{\\"j4xent\\":1840420000000511}", "targetdimtext": "{\\"j4xorg\\":9404211}"}]},
                   {"number": "J4XM2", "anasystem": "J4X1", "sourcedim": ["j4xper"], "targetdim": ["j4xperiod"],
                    "entryentity": [{"sourcedimtext": "{\\"j4xper\\":1840420000000521}", "targetdimtext": "{\\"j4xperiod\\":9404213}"}]}],
                 "pa_analysismodel": [{"id": 9404202, "number": "J4XM", "name": "合并分析", "analysis_system": "J4X1", "tablenumber": "j4cons",
                   "version": "1", "periodtype": 9404212, "measure_entry": [{"measure": "j4xamt"}], "dimension_entry": [
                   {"dimension": "j4xorg", "necessity_dim": "0"}, {"dimension": "j4xperiod", "necessity_dim": "1"},
                   {"dimension": "j4xent"}, {"dimension": "j4xper"}, {"dimension": "j4xchl"}]}],
                 "pa_datasourceconfig": [{"number": "J4XDS", "name": "BCM合并", "datasource_type": "5",
                   "paramsrc_tag": "{\\"system\\": 1840420000000500, \\"cube\\": \\"J4CONS\\"}"}],
                 "pa_syncdataschema": [{"number": "J4XSCH", "name": "合并取数", "model": "J4X1", "analysismodel": "J4XM", "datasource": "J4XDS",
                   "dimensionmapentry": [
                     {"dimension": "j4xorg", "dimensionselecttype": "2", "mappingrelationship": "J4XM1"},
                     {"dimension": "j4xperiod", "dimensionselecttype": "2", "mappingrelationship": "J4XM2"},
                     {"dimension": "j4xent", "dimensionselecttype": "1", "dimensionfield": "Entity"},
                     {"dimension": "j4xper", "dimensionselecttype": "1", "dimensionfield": "Period"},
                     {"dimension": "j4xchl", "dimensionselecttype": "1", "dimensionfield": "Channel"}],
                   "measuremapentry": [{"measure": "j4xamt", "selecttype": "3", "measurefield": "J4A1"}]}]}""", null);
        assertTrue(FAFTableUtil.createOrDropTable(9_404_202L, FAFWorkTaskTypeEnum.Create_Table_Task, "j4cons", "合并分析", false));
        DynamicObject model = BusinessDataServiceHelper.loadSingle(9_404_202L, "pa_analysismodel");
        DataExtractingDTO extracting = new DataExtractingDTO(Set.of(9_404_211L), "2", null, null, "bd_period", Set.of(9_404_213L), "j4xorg", "j4xperiod");

        new FAFLazyAlgoXQueryTask(1L, DistributeCache.getCache(IDataCacheModule.FAF), model, extracting).run();
        AlgoXJobs.awaitIdle();

        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pa_j4cons_d", "j4xorg.number,j4xperiod.number,j4xent.number,j4xchl.number,j4xamt",
                null, "j4xchl.number")) {
            rows.add(String.join(" ", row.getString("j4xorg.number"), row.getString("j4xperiod.number"), row.getString("j4xent.number"),
                    row.getString("j4xchl.number"), row.getBigDecimal("j4xamt").stripTrailingZeros().toPlainString()));
        }
        assertEquals(List.of("J4XO1 J4X-01 J4E1 J4C1 100", "J4XO1 J4X-01 J4E1 J4C2 50"), rows);
    }
}
