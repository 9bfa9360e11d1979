/*
 * Saves and deletes measures (pa_measure) of one newly stored analysis system through the platform
 * operations. A dimension numbered j1_region is stored first, so a measure with that same number
 * is refused while the other two measures, one of them preset, are saved. All measures of the
 * system are then deleted in one batch. Only the preset one remains, and the result carries a
 * single refusal message.
 */
package kd.macc.faf.system.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saving and deleting measures through the operations "save" and "delete" of pa_measure. */
class FAFMeasureOperationTest {

    @Test
    void savesAndDeletesMeasuresButNotADimensionsNumberOrAPresetOne() {
        DynamicObject system = BusinessDataServiceHelper.newDynamicObject("pa_anasystemsetting");
        system.set("number", "j1_ms_sys");
        system.set("name", "j1_ms_sys");
        SaveServiceHelper.save(new DynamicObject[] {system});
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
        dimension.set("number", "j1_region");
        dimension.set("name", "区域");
        dimension.set("system", system);
        dimension.set("dimensiontype", "3");
        // The dimension is stored directly, so it already exists when the measure save compares
        // numbers with the system's dimensions.
        SaveServiceHelper.save(new DynamicObject[] {dimension});

        // Three measures go in one batch: the one that clashes with the dimension is refused, and
        // the plain and the preset measure are saved.
        OperationResult saved = run("save", measure(system, "j1_region", false), measure(system, "j1_revenue", false),
                measure(system, "j1_current", true));
        assertEquals(List.of("编码与该体系下的维度编码重复，请重新填写。"), ModelRows.messages(saved));
        // The two saved keys belong to j1_revenue and j1_current.
        assertEquals(2, saved.getSuccessPkIds().size());

        // The load fetches id, number and isdefault for every measure of the system and passes
        // them all to the delete.
        DynamicObject[] stored = BusinessDataServiceHelper.load("pa_measure", "id,number,isdefault",
                new QFilter[] {new QFilter("system", "=", system.getPkValue())});
        OperationResult deleted = run("delete", stored);
        assertEquals(List.of("预置度量不能被删除。"), ModelRows.messages(deleted));
        // j1_revenue is gone and the preset j1_current remains.
        assertEquals(List.of("j1_current"), QueryServiceHelper.query("pa_measure", "number",
                new QFilter[] {new QFilter("system", "=", system.getPkValue())}).stream()
                .map(row -> row.getString("number")).collect(Collectors.toList()));
        // The batch as a whole counts as unsuccessful because one row was refused.
        assertFalse(deleted.isSuccess());
    }

    private static DynamicObject measure(DynamicObject system, String number, boolean preset) {
        DynamicObject measure = BusinessDataServiceHelper.newDynamicObject("pa_measure");
        measure.set("number", number);
        measure.set("name", number);
        measure.set("system", system);
        measure.set("isdefault", preset);
        return measure;
    }

    private static OperationResult run(String operation, DynamicObject... measures) {
        return OperationServiceHelper.executeOperate(operation, "pa_measure", measures, OperateOption.create());
    }
}
