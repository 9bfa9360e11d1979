package kd.macc.faf.dataextract.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.form.HostView;

/** Fetching J3M's vouchers from the data-sync form: by the task engine, and by AlgoX when use_algox is on. */
class FAFDataExtractingFormPluginTest {

    @BeforeAll
    static void rows() {
        FetchRows.load();
    }

    /**
     * Detail rows from the vouchers (the amount by the scheme's condition: credits only; the channel by its default),
     * summed by dimensions, missing periods complemented, the year-to-date measure calculated; the form shows the run's total and counts.
     */
    @Test
    void fetchesDetailsSummariesComplementsAndTheYearToDateMeasure() {
        HostView form = FetchRows.fetch();
        FetchRows.await();
        form.afterCommand();

        assertEquals("取数已完成：", form.getModel().getValue("statusinfo"));
        assertEquals(" 数据量共 4 条， 成功 4 0", form.getModel().getValue("executioninfo") + " "
                + form.getModel().getValue("successcout") + " " + form.getModel().getValue("failcount"));
        assertEquals("100 70 40 0", FetchRows.details());
        assertEquals("J3O1 J3-01 100 100\nJ3O1 J3-02 0 100\nJ3O1 J3-03 40 140\n"
                + "J3O2 J3-02 70 70\nJ3O2 J3-03 0 70\n", FetchRows.summary());
        assertEquals("210 480", FetchRows.totals());
        form.close();
    }

    /** With the app parameter use_algox on, the fetch runs as AlgoX jobs (data sync, then summary) to the same totals. */
    @Test
    void fetchesThroughAlgoXToTheSameTotals() {
        useAlgoX(true);
        try {
            HostView form = FetchRows.fetch();
            FetchRows.await();
            form.afterCommand();

            assertEquals("取数已完成", form.getModel().getValue("statusinfo"));
            assertEquals("100 70 40 0", FetchRows.details());
            assertEquals("210 480", FetchRows.totals());
            form.close();
        } finally {
            useAlgoX(false);
        }
    }

    private static void useAlgoX(boolean on) {
        DynamicObject parameter = BusinessDataServiceHelper.newDynamicObject("bos_app_parameter");
        parameter.set("number", "use_algox");
        parameter.set("app", "faf");
        parameter.set("value", String.valueOf(on));
        SaveServiceHelper.save(new DynamicObject[] {parameter});
    }
}
