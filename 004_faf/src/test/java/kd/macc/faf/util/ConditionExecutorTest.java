package kd.macc.faf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A measure's value by conditions (as the sync scheme's dialog returns them) worked out on the rows of vouchers. */
class ConditionExecutorTest {

    /** Two items: over 100 on the cash account takes a tenth of the debit; the bank account (or a credit) takes debit plus credit. */
    private static final String CONDITIONS = "{\"items\": ["
            + "{\"condition\": {\"filterCondition\": {\"filterRow\": ["
            + "  {\"fieldName\": \"debitlocal\", \"compareType\": \"10\", \"value\": [{\"value\": \"100\"}], \"logic\": \"0\"},"
            + "  {\"fieldName\": \"account.number\", \"compareType\": \"67\", \"value\": [{\"value\": \"j9_1001\"}]}]}},"
            + " \"formula\": {\"expression\": \"debitlocal*0.1\"}},"
            + "{\"condition\": {\"filterCondition\": {\"filterRow\": ["
            + "  {\"fieldName\": \"account.number\", \"compareType\": \"17\", \"value\": [{\"value\": \"j9_1002\"}], \"logic\": \"1\"},"
            + "  {\"fieldName\": \"creditlocal\", \"compareType\": \"10\", \"value\": [{\"value\": \"0\"}]}]}},"
            + " \"formula\": {\"expression\": \"debitlocal+creditlocal\"}}]}";

    @Test
    void takesTheFormulaOfTheFirstConditionThatHolds() {
        DynamicObject cash = account("j9_1001");
        DynamicObject bank = account("j9_1002");
        DynamicObject other = account("j9_6001");
        // 150 on cash is over 100, so the first item gives 150 * 0.1 = 15.
        voucher("J9-1", cash, 150, 0);
        // 80 on cash is not over 100, is not the bank account and has no credit, so no item holds
        // and the value is null.
        voucher("J9-2", cash, 80, 0);
        // Bank account: the second item gives 300 + 0 = 300.
        voucher("J9-3", bank, 300, 0);
        // A credit of 40 meets the second item's credit condition: 0 + 40 = 40.
        voucher("J9-4", other, 0, 40);
        // Neither item holds, so the value is null.
        voucher("J9-5", other, 500, 0);

        CalculateCondition condition = new CalculateCondition("gl_voucher", CONDITIONS);
        // Fields from both items, each named once with the entries prefix, though debitlocal
        // appears in a condition and in both formulas.
        Set<String> fields = condition.parseProperty();
        assertEquals(Set.of("entries.debitlocal", "entries.creditlocal", "entries.account.number"), fields);

        Map<String, Object> values = new HashMap<>();
        // Only the parsed fields and billno are queried, so the parsed set must be enough for the
        // executor to work out every item.
        DataSet rows = QueryServiceHelper.queryDataSet("j9", "gl_voucher", "billno," + String.join(",", fields),
                new QFilter[] {new QFilter("billno", "like", "J9-%")}, "billno");
        for (Row row : rows) {
            // Items are tried in order; the first whose condition holds gives the value, and a
            // null result is still put, which makes the size 5.
            values.put(row.getString("billno"), ConditionExecutor.exeMeasureCondition(row, condition));
        }
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) values.get("J9-1")));
        assertNull(values.get("J9-2"));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) values.get("J9-3")));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) values.get("J9-4")));
        assertNull(values.get("J9-5"));
        assertEquals(5, values.size());
    }

    @Test
    void formulaReadsAFieldWhoseNameEndsAnotherField() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ai_bizvoucher");
        bill.set("billno", "J9B-1");
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("amount", new BigDecimal("100"));
        // localamount ends with amount; the formula must read each field whole, so
        // localamount/amount = 700/100 = 7.
        entry.set("localamount", new BigDecimal("700"));
        SaveServiceHelper.save(new DynamicObject[] {bill});

        CalculateCondition condition = new CalculateCondition("ai_bizvoucher", "{\"items\": [{\"condition\": {\"filterCondition\": {\"filterRow\": ["
                + "{\"fieldName\": \"amount\", \"compareType\": \"10\", \"value\": [{\"value\": \"0\"}]}]}},"
                + " \"formula\": {\"expression\": \"localamount/amount\"}}]}");
        DataSet rows = QueryServiceHelper.queryDataSet("j9", "ai_bizvoucher", String.join(",", condition.parseProperty()),
                new QFilter[] {new QFilter("billno", "=", "J9B-1")}, null);
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) ConditionExecutor.exeMeasureCondition(rows.next(), condition)));
    }

    @Test
    void dateEqualToADayTakesTheVouchersBookedThatDay() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // No account is needed, since the only condition is on the booked date.
        DynamicObject[] vouchers = {voucher("J9D-1", null, 150, 0), voucher("J9D-2", null, 80, 0)};
        vouchers[0].set("bookeddate", day.parse("2024-03-15"));
        vouchers[1].set("bookeddate", day.parse("2024-03-16"));
        // Saved again because the booked dates are set after voucher() has already saved each
        // voucher.
        SaveServiceHelper.save(vouchers);

        // An equals condition with a day value matches vouchers booked on that day, not those on
        // the next day.
        CalculateCondition condition = new CalculateCondition("gl_voucher", "{\"items\": [{\"condition\": {\"filterCondition\": {\"filterRow\": ["
                + "{\"fieldName\": \"bookeddate\", \"compareType\": \"67\", \"value\": [{\"value\": \"2024-03-15\"}]}]}},"
                + " \"formula\": {\"expression\": \"debitlocal\"}}]}");
        DataSet rows = QueryServiceHelper.queryDataSet("j9", "gl_voucher", String.join(",", condition.parseProperty()),
                new QFilter[] {new QFilter("billno", "like", "J9D-%")}, "billno");
        // The rows are ordered by billno, so the first row is J9D-1 (150) and the second is J9D-2,
        // which matches nothing.
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) ConditionExecutor.exeMeasureCondition(rows.next(), condition)));
        assertNull(ConditionExecutor.exeMeasureCondition(rows.next(), condition));
    }

    private static DynamicObject account(String number) {
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        account.set("number", number);
        account.set("name", number);
        SaveServiceHelper.save(new DynamicObject[] {account});
        return account;
    }

    /**
     * One entry per voucher; account may be null. The voucher is saved before it is returned.
     */
    private static DynamicObject voucher(String billno, DynamicObject account, int debit, int credit) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("billno", billno);
        DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
        entry.set("account", account);
        entry.set("debitlocal", BigDecimal.valueOf(debit));
        entry.set("creditlocal", BigDecimal.valueOf(credit));
        SaveServiceHelper.save(new DynamicObject[] {voucher});
        return voucher;
    }
}
