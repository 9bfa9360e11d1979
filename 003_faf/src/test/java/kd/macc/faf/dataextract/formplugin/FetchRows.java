package kd.macc.faf.dataextract.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.algo.AlgoXJobs;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.form.HostView;
import kd.bos.standin.schedule.BackgroundThreads;
import kd.bos.standin.schedule.PoolThreads;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.system.ModelRows;
import kd.macc.faf.util.FAFTableUtil;

/** The model J3M (tables pa_j3sales, pa_j3sales_d), its voucher scheme and three vouchers, stored once a JVM. */
final class FetchRows {

    static final long MODEL = 93041L;
    /**
     * Read and set only inside the synchronized load.
     */
    private static boolean loaded;

    private FetchRows() {
    }

    static synchronized void load() {
        if (loaded) {
            return;
        }
        ConsoleValues.load(FetchRows.class, "fetch-rows.json");
        // Fails here, once, rather than in every test that fetches into the missing tables.
        if (!FAFTableUtil.createOrDropTable(MODEL, FAFWorkTaskTypeEnum.Create_Table_Task, "j3sales", "J3收入", false)) {
            throw new IllegalStateException("the tables of J3M weren't made");
        }
        // Set only after both steps succeed, so a load that threw starts over on the next call.
        loaded = true;
    }

    /** The data-sync form with J3M, both orgs and the three periods chosen, and its fetch started. */
    static HostView fetch() {
        return fetch("J3SYS", "J3M", "J3O1,J3O2", "J3-01,J3-02,J3-03");
    }

    /** The data-sync form with a system, model, orgs and periods chosen (numbers), and its fetch started. */
    static HostView fetch(String system, String model, String orgs, String periods) {
        HostView form = ModelRows.open("pa_dataextracting", null);
        form.set("analysis_system", system, -1);
        form.set("analysismodel", model, -1);
        form.set("org", orgs, -1);
        // Period numbers, comma-separated; the date-model fetch sets range_startdate and
        // range_enddate instead.
        form.set("accountperiod", periods, -1);
        form.invokeOperation("fetchdata");
        return form;
    }

    /** Waits for the task engine, the background threads and AlgoX, as the console does after a command. */
    static void await() {
        // Waiting for AlgoX both first and last means jobs started while the threads were being
        // awaited are waited for too.
        AlgoXJobs.awaitIdle();
        BackgroundThreads.awaitIdle();
        PoolThreads.awaitQuiet();
        AlgoXJobs.awaitIdle();
    }

    /** The detail rows' amounts (none: 0), largest first, each "线上" (the scheme's default channel) or marked. */
    static String details() {
        List<String> amounts = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pa_j3sales_d", "j3amount, j3channel", null)) {
            BigDecimal amount = row.getBigDecimal("j3amount");
            // A missing amount counts as 0; a channel other than "线上" adds a "?", which the sort
            // strips before parsing.
            amounts.add(plain(amount == null ? BigDecimal.ZERO : amount) + ("线上".equals(row.getString("j3channel")) ? "" : "?"));
        }
        // Sorted by numeric value, not as text, so 100 comes before 70.
        amounts.sort(Comparator.comparing((String text) -> new BigDecimal(text.replace("?", ""))).reversed());
        return String.join(" ", amounts);
    }

    /** The summary rows: "org period amount ytd", ordered. */
    static String summary() {
        StringBuilder text = new StringBuilder();
        DynamicObjectCollection rows = QueryServiceHelper.query("pa_j3sales",
                "j3org.number org, j3period.number period, j3amount, j3ytd", null, "org, period");
        for (DynamicObject row : rows) {
            text.append(row.getString("org")).append(' ').append(row.getString("period")).append(' ')
                    .append(plain(row.getBigDecimal("j3amount"))).append(' ').append(plain(row.getBigDecimal("j3ytd"))).append('\n');
        }
        return text.toString();
    }

    /** The sums of the summary's amount and year-to-date amount: "amount ytd". */
    static String totals() {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal ytd = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("pa_j3sales", "j3amount, j3ytd", null)) {
            // Every summary row needs both amounts here: BigDecimal.add of null throws a
            // NullPointerException.
            amount = amount.add(row.getBigDecimal("j3amount"));
            ytd = ytd.add(row.getBigDecimal("j3ytd"));
        }
        return plain(amount) + " " + plain(ytd);
    }

    static String plain(BigDecimal value) {
        // stripTrailingZeros turns 100.0000 into 1E+2, and toPlainString prints that as "100".
        return value == null ? "null" : value.stripTrailingZeros().toPlainString();
    }
}
