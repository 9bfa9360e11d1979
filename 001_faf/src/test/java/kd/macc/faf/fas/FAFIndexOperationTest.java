/*
 * Drives financial indicators (pa_fasindex) through the platform's save and delete operations and
 * checks the messages and stored rows they leave. Fixture rows are loaded from fasindex-op.json
 * before the tests. save builds each new indicator from a compact JSON literal, ties it to
 * analysis system 98130 and runs the save operation. delete reloads a row by key and runs the
 * delete operation. The circular case in the first test depends on steps earlier in that test:
 * J8E, which points at J8C, must already be stored before the loaded J8C is edited to point back
 * at J8E.
 */
package kd.macc.faf.fas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.macc.faf.system.opplugin.ModelRows;

/** Saving and deleting financial indicators through the operations "save" and "delete" of pa_fasindex. */
class FAFIndexOperationTest {

    @BeforeAll
    static void loadRows() {
        // A static @BeforeAll runs once before both tests, so both tests work against the same
        // fixture rows.
        ConsoleValues.load(FAFIndexOperationTest.class, "fasindex-op.json");
    }

    /** A composite indicator needs a formula; one whose formula reaches back to itself is refused. */
    @Test
    void savesCompositeIndicatorsAndRefusesBadFormulas() {
        OperationResult margin = save("{number: 'J8C', name: '毛利率', category: '1', formula: '(收入 - 成本) / 收入', indexformula: '(J8A - J8B) / J8A', indexformulaargs: [98171, 98172]}");
        assertTrue(margin.isSuccess(), () -> ModelRows.messages(margin).toString());
        // The row is reloaded from the store rather than taken from the saved object, so the
        // checks below see what was persisted. The same object is edited later for the circular
        // save.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(margin.getSuccessPkIds().get(0), "pa_fasindex");
        assertEquals("(J8A - J8B) / J8A", stored.getString("indexformula"));
        // The argument collection keeps each argument as a row whose fbasedataid points at an
        // indicator. The expected list follows the order given in indexformulaargs.
        assertEquals(List.of(98171L, 98172L), stored.getDynamicObjectCollection("indexformulaargs").stream()
                .map(row -> row.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));

        // This indicator has no formula fields at all, so the save must fail with only the
        // empty-formula message.
        OperationResult empty = save("{number: 'J8D', name: '费用率', category: '1'}");
        assertFalse(empty.isSuccess());
        assertEquals(List.of("“计算公式”不能为空"), ModelRows.messages(empty));

        // J8E names J8C as its argument, so J8C now has a dependant. Pointing J8C at J8E below
        // closes the loop J8C → J8E → J8C.
        assertTrue(save("{number: 'J8E', name: '毛利率%', category: '1', formula: '毛利率 * 100', indexformula: 'J8C * 100', indexformulaargs: ['J8C']}").isSuccess());
        stored.set("formula", "毛利率% / 100");
        stored.set("indexformula", "J8E / 100");
        // The old arguments are cleared so that J8E is the only one left; otherwise the original
        // two keys would stay next to it.
        stored.getDynamicObjectCollection("indexformulaargs").clear();
        stored.getDynamicObjectCollection("indexformulaargs").addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(
                QueryServiceHelper.queryOne("pa_fasindex", "id", new QFilter[] {new QFilter("number", "=", "J8E")}).get("id"), "pa_fasindex"));
        OperationResult circular = OperationServiceHelper.executeOperate("save", "pa_fasindex", new DynamicObject[] {stored}, OperateOption.create());
        assertFalse(circular.isSuccess());
        assertEquals(List.of("复合指标“毛利率”存在循环依赖。"), ModelRows.messages(circular));
        // The formula is read straight from the store to show that the refused save left J8C as it
        // was first saved.
        assertEquals("(J8A - J8B) / J8A", QueryServiceHelper.queryOne("pa_fasindex", "indexformula",
                new QFilter[] {new QFilter("number", "=", "J8C")}).getString("indexformula"));
    }

    /** An indicator that a composite indicator uses can't be deleted; the composite one can. */
    @Test
    void refusesToDeleteAReferencedIndicator() {
        OperationResult ratio = save("{number: 'J8F', name: '成本率', category: '1', formula: '费用 / 2', indexformula: 'J8G / 2', indexformulaargs: [98173]}");
        assertTrue(ratio.isSuccess(), () -> ModelRows.messages(ratio).toString());

        // 98173 is an argument of J8F, so deleting it is refused while J8F exists. The message
        // names the referenced indicator as name(number).
        OperationResult refused = delete(98173L);
        assertFalse(refused.isSuccess());
        assertEquals(List.of("已引用指标 费用(J8G) 不能被删除"), ModelRows.messages(refused));

        // Deleting the composite indicator first removes the reference, and after that the same
        // row can be deleted.
        assertTrue(delete(ratio.getSuccessPkIds().get(0)).isSuccess());
        assertTrue(delete(98173L).isSuccess());
        assertFalse(QueryServiceHelper.exists("pa_fasindex", new QFilter[] {new QFilter("id", "=", 98173L)}));
    }

    private static OperationResult save(String json) {
        // OrderedField keeps the keys in the order they are written, so fill receives the fields
        // in that order.
        JSONObject row = JSON.parseObject(json, Feature.OrderedField);
        // Every indicator saved through this helper belongs to analysis system 98130, replacing
        // any system given in the literal.
        row.put("system", 98130);
        DynamicObject index = BusinessDataServiceHelper.newDynamicObject("pa_fasindex");
        ConsoleValues.fill(index, row);
        return OperationServiceHelper.executeOperate("save", "pa_fasindex", new DynamicObject[] {index}, OperateOption.create());
    }

    /**
     * The key is typed as Object so both entries from getSuccessPkIds and long literals can be
     * passed. The row is loaded in full and handed to the operation.
     */
    private static OperationResult delete(Object pk) {
        return OperationServiceHelper.executeOperate("delete", "pa_fasindex",
                new DynamicObject[] {BusinessDataServiceHelper.loadSingle(pk, "pa_fasindex")}, OperateOption.create());
    }
}
