/*
 * Saves a data-sync scheme (pa_syncdataschema) through the save operation and checks its
 * validator's messages. Fixture rows come from sync-scheme-rows.json. scheme() builds a scheme
 * from a JSON literal with three dimension mappings and one measure mapping. It then sets the
 * first mapping's source field and the third mapping's default value from its arguments. The test
 * first saves a scheme that breaks two rules at once, then a correct one.
 */
package kd.macc.faf.system.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.form.ConsoleValues;

/** Saving data-sync schemes (pa_syncdataschema) through the save operation and its validator. */
class FAFSyncDataSchemaSaveOpTest {

    @BeforeAll
    static void rows() {
        // This runs once before the class's tests and supplies the rows the literal's keys refer
        // to.
        ConsoleValues.load(FAFSyncDataSchemaSaveOpTest.class, "sync-scheme-rows.json");
    }

    /**
     * A required org dimension without a source field is refused, and so is a row with both a source field and a
     * default value; once mapped, the scheme saves.
     */
    @Test
    void refusesARequiredDimensionWithoutSourceFieldAndSavesOnceMapped() {
        DynamicObject scheme = scheme(null, "线上");
        // The third mapping now has both a source field and the default 线上.
        scheme.getDynamicObjectCollection("dimensionmapentry").get(2).set("dimensionfield", "entries.edescription");

        OperationResult refused = save(scheme);

        assertFalse(refused.isSuccess());
        // One save returns both messages: first the missing organization source field, then the
        // third mapping holding both a source field and a default. The row number in the message
        // counts from 1.
        assertEquals(List.of("维度映射分录：组织的数据源维度必录不允许为空", "第3行维度映射分录：数据源维度和默认值只录其一"),
                ModelRows.messages(refused));

        // This is a fresh scheme with "org" as the first mapping's source field and only a default
        // value on the third mapping.
        OperationResult saved = save(scheme("org", "线上"));
        assertTrue(saved.isSuccess(), () -> ModelRows.messages(saved).toString());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(saved.getSuccessPkIds().get(0), "pa_syncdataschema");
        // The default value is still on the third mapping after the save.
        assertEquals("线上", stored.getDynamicObjectCollection("dimensionmapentry").get(2).getString("dimdefaultvalue"));
    }

    private static DynamicObject scheme(String orgField, String channelDefault) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("pa_syncdataschema");
        ConsoleValues.fill(scheme, JSON.parseObject("{\"number\": \"J3SCH1\", \"name\": \"J3方案\", \"model\": 93101,"
                + " \"analysismodel\": 93131, \"datasource\": 93141, \"dimensionmapentry\": [{\"dimension\": 93111},"
                + " {\"dimension\": 93112, \"dimensionfield\": \"period\"}, {\"dimension\": 93113}],"
                + " \"measuremapentry\": [{\"measure\": 93121, \"selecttype\": \"3\", \"measurefield\": \"entries.creditlocal\"}]}"));
        // A null orgField leaves the first mapping without a source field.
        scheme.getDynamicObjectCollection("dimensionmapentry").get(0).set("dimensionfield", orgField);
        // The third mapping has no source field in the literal, so only this default value is set
        // on it.
        scheme.getDynamicObjectCollection("dimensionmapentry").get(2).set("dimdefaultvalue", channelDefault);
        return scheme;
    }

    private static OperationResult save(DynamicObject scheme) {
        return OperationServiceHelper.executeOperate("save", "pa_syncdataschema", new DynamicObject[] {scheme},
                OperateOption.create());
    }
}
