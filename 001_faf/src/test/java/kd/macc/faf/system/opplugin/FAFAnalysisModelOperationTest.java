/*
 * Runs analysis models (pa_analysismodel) through save and delete and checks the validation
 * messages, the rows that remain, and the metadata and database tables left behind. Shared rows
 * come from ModelRows.load. model() builds an unsaved model of ModelRows.SYSTEM from pairs of
 * dimension key and necessity value, plus one measure. The delete test first gives each model its
 * generated tables through ModelRows.createTables and adds a period lock for DELETE_MODEL. It then
 * deletes both models in one batch and checks that the forms, the tables, the lock and the model
 * row are gone.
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
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saving and deleting analysis models through the operations "save" and "delete" of pa_analysismodel. */
class FAFAnalysisModelOperationTest {

    @BeforeAll
    static void rows() {
        // The load is guarded inside ModelRows, so other test classes that call it in the same JVM
        // don't load the rows a second time.
        ModelRows.load();
    }

    /** A model needs its organization and its period dimension; the complete one of the batch is saved. */
    @Test
    void refusesAModelWithoutItsOrganizationOrPeriodDimension() {
        // The necessity values go straight into necessity_dim. In every model here the
        // organization dimension carries "0", the period dimension "1" and the account dimension
        // "2".
        DynamicObject noPeriod = model("j2noperiod", ModelRows.DIM_ORG, "0", ModelRows.DIM_ACCOUNT, "2");
        DynamicObject noOrg = model("j2noorg", ModelRows.DIM_PERIOD, "1", ModelRows.DIM_ACCOUNT, "2");
        DynamicObject complete = model("j2complete", ModelRows.DIM_ORG, "0", ModelRows.DIM_PERIOD, "1", ModelRows.DIM_ACCOUNT, "2");

        // All three models are saved in one batch. The two refused rows don't stop the complete
        // one, so the result is unsuccessful yet still carries one saved key.
        OperationResult result = OperationServiceHelper.executeOperate("save", "pa_analysismodel",
                new DynamicObject[] {noPeriod, noOrg, complete}, OperateOption.create());

        assertFalse(result.isSuccess());
        // Messages come in batch order: first the model without a period, then the one without an
        // organization.
        assertEquals(List.of("请在维度分录中选择：模型必要维度“时间/期间”。", "请在维度分录中选择：模型必要维度“组织”。"), ModelRows.messages(result));
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("j2complete", BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "pa_analysismodel").getString("number"));
    }

    /** Deleting a model drops its tables, forms and period locks; a second model deleted in the same batch loses its forms too. */
    @Test
    void deletingAModelDeletesItsTablesFormsAndPeriodLocks() {
        ModelRows.createTables(ModelRows.DELETE_MODEL, "j2del");
        // The lock row is inserted on the fias route so that the delete has a period lock of
        // DELETE_MODEL to remove.
        DB.execute(DBRoute.of("fias"), "insert into t_pa_accperiodlock (fid, fanalysismodelid, forgid, fperiodid, fisopen) values (?, ?, ?, ?, true)",
                new Object[] {92801L, ModelRows.DELETE_MODEL, ModelRows.ORG_E, ModelRows.JAN});
        // This confirms the detail form exists before the delete, so its absence afterwards can
        // only come from the delete.
        assertTrue(MetadataDao.checkNumber("pa_dynj2del_d"));
        DynamicObject second = model("j2drop", ModelRows.DIM_ORG, "0", ModelRows.DIM_PERIOD, "1");
        // The second model is saved directly so it has a key before createTables loads it by that
        // key.
        SaveServiceHelper.save(new DynamicObject[] {second});
        ModelRows.createTables((Long) second.getPkValue(), "j2drop");

        OperationResult result = OperationServiceHelper.executeOperate("delete", "pa_analysismodel",
                new DynamicObject[] {BusinessDataServiceHelper.loadSingle(ModelRows.DELETE_MODEL, "pa_analysismodel"),
                    BusinessDataServiceHelper.loadSingle(second.getPkValue(), "pa_analysismodel")}, OperateOption.create());

        assertTrue(result.isSuccess(), () -> ModelRows.messages(result).toString());
        assertFalse(MetadataDao.checkNumber("pa_dynj2del") || MetadataDao.checkNumber("pa_dynj2del_d"));
        // Table names are matched in upper case in information_schema. The pattern covers the main
        // table and any table with a suffix.
        assertEquals(0, ModelRows.count("select count(*) from information_schema.tables where table_name like 'T_PA_DYNJ2DEL%'"));
        assertEquals(0, ModelRows.count("select count(*) from t_pa_accperiodlock where fanalysismodelid = " + ModelRows.DELETE_MODEL));
        assertFalse(QueryServiceHelper.exists("pa_analysismodel", new QFilter("id", "=", ModelRows.DELETE_MODEL).toArray()));
        // For the second model only the forms are checked; its tables and its row are not
        // asserted.
        assertFalse(MetadataDao.checkNumber("pa_dynj2drop") || MetadataDao.checkNumber("pa_dynj2drop_d"));
    }

    /** A model of the test system with the given dimensions (id, necessity) and the measure amount. */
    private static DynamicObject model(String number, Object... dimensions) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("pa_analysismodel");
        model.set("number", number);
        model.set("name", number);
        model.set("analysis_system", BusinessDataServiceHelper.loadSingle(ModelRows.SYSTEM, "pa_anasystemsetting"));
        // Arguments come in pairs, so i steps by two. dimensions[i] is a pa_dimension key and
        // dimensions[i + 1] is its necessity; an odd count would fail at i + 1.
        for (int i = 0; i < dimensions.length; i += 2) {
            DynamicObject row = model.getDynamicObjectCollection("dimension_entry").addNew();
            row.set("dimension", BusinessDataServiceHelper.loadSingle(dimensions[i], "pa_dimension"));
            row.set("field_name", "名称");
            row.set("field_number_tag", "name");
            row.set("necessity_dim", dimensions[i + 1]);
        }
        // Every model built here gets the same single measure, 92020.
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", BusinessDataServiceHelper.loadSingle(92020L, "pa_measure"));
        return model;
    }
}
