package kd.macc.faf.mservice;

import kd.bos.mservice.result.ServiceResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.form.ConsoleValues;

/** The rows the period tests share (organizations, periods, dimensions, two models), stored once a JVM, and the service calls. */
final class PeriodRows {

    static final long SYSTEM = 95051L;
    static final long MODEL_BD = 95091L;
    static final long MODEL_PA = 95092L;
    static final long ORG_N = 95011L;
    static final long ORG_S = 95012L;
    static final long DIM_ORG = 95061L;
    static final long DIM_BD = 95062L;
    static final long DIM_PA = 95063L;

    /**
     * Read and written only inside the synchronized load.
     */
    private static boolean loaded;

    private PeriodRows() {
    }

    /**
     * The bd_period of that year (2041, 2042) and number (13: 2041's adjustment period; 2042's, on its December's last
     * day, has the id of number 0).
     */
    static long bd(int year, int number) {
        // For example, bd(2041, 2) = 95071000000 + 204102 = 95071204102. Numbers stay distinct
        // within a year only from 0 to 99.
        return 95071_0000_00L + year * 100L + number;
    }

    static synchronized void load() {
        // synchronized with the flag, so test classes that run at the same time still load
        // period-rows.json only once per JVM.
        if (!loaded) {
            ConsoleValues.load(PeriodRows.class, "period-rows.json");
            loaded = true;
        }
    }

    /** What a call of FAF's service answers (a ServiceResult's data), as the platform dispatches it. */
    @SuppressWarnings("unchecked")
    static <T> T call(String service, String method, Object... args) {
        Object result = DispatchServiceHelper.invokeBizService("macc", "faf", service, method, args);
        // A ServiceResult is unwrapped to its data, and any other answer is returned as it is. The
        // unchecked cast fails only where the caller uses the value.
        return (T) (result instanceof ServiceResult ? ((ServiceResult<?>) result).getData() : result);
    }

    /** The period control record of that model, organization and period. */
    static long lock(long model, long org, long period) {
        // Expects exactly one record for the model, organization and period. The first test checks
        // that creating a record twice does not add a second one.
        return QueryServiceHelper.queryOne("pa_accperiodlock", "id", new QFilter[] {new QFilter("analysismodel", "=", model),
            new QFilter("choseorg", "=", org), new QFilter("period", "=", period)}).getLong("id");
    }
}
