package kd.macc.faf.verification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;

/** The "value by conditions" dialog of a sync scheme's measure, with its condition and formula editors, on the voucher's fields. */
class GetValByConditionFormPluginTest {

    @Test
    void returnsTheConditionAndFormulaBuiltOnTheEntityFields() {
        Host host = Host.get();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pa_valbycondition");
        parameter.setCustomParam("entitynumber", "gl_voucher");
        parameter.setCustomParam("treenodes", GetValByConditionFormPlugin.fieldNode("gl_voucher", true));
        HostView dialog = host.open(parameter, null);

        // OK with no rows is refused before any row is checked.
        dialog.click("btnok");
        assertEquals("[tip] 请录入取值条件", last(host));

        // A row must exist before its condition and formula cells can open their editors.
        dialog.invokeOperation("newentry");
        dialog.click("conditiondesc");
        HostView condition = host.current();
        assertEquals("faf_expression", condition.getEntityId());
        condition.set("ffiltergrid", "debitlocal > 100 and account.number = 1001", -1);
        condition.click("btnok");
        assertTrue(condition.isClosed());

        dialog.click("formuladesc");
        HostView formula = host.current();
        assertEquals("pa_formula", formula.getEntityId());
        formula.click("tv_fields", "debitlocal");
        formula.click("btnmultiplication");
        // A trailing operator leaves the formula unfinished; here it is reported as an error, not
        // a tip, and the editor stays open.
        formula.click("btnok");
        assertEquals("[error] 表达式错误", last(host));
        assertFalse(formula.isClosed());
        // Setting the expression replaces what the clicks built.
        formula.set("fexpression", "debitlocal*0.1", -1);
        formula.click("btnok");
        assertTrue(formula.isClosed());

        // A condition and a formula are not enough: each row also needs its value type, named by
        // its row number.
        dialog.click("btnok");
        assertEquals("[tip] 第1行，请录入取值方式", last(host));
        dialog.set("selecttype", "1", -1);
        dialog.click("btnok");

        assertTrue(dialog.isClosed());
        CRValByConditions returned = SerializationUtils.fromJsonString((String) dialog.returnedData(), CRValByConditions.class);
        // The description joins the condition and the formula with a colon, both written with
        // field captions.
        assertEquals("分录.借方金额 大于 100 并且 分录.科目.编码 等于 1001: 分录.借方金额*0.1", returned.getDescription());
        CRValByCondition item = returned.getItems().get(0);
        List<SimpleFilterRow> rows = item.getCondition().getFilterCondition().getFilterRow();
        // The filter rows keep the grid's field names, in the order they were typed.
        assertEquals(List.of("debitlocal", "account.number"), rows.stream().map(SimpleFilterRow::getFieldName).collect(Collectors.toList()));
        assertEquals("debitlocal*0.1", item.getFormula().getExpression());
    }

    private static String last(Host host) {
        List<String> printed = host.printed();
        return printed.get(printed.size() - 1);
    }
}
