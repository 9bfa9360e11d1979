package kd.macc.faf.fas;

import kd.bos.standin.form.ConsoleValues;
import kd.macc.faf.helper.FAFTableDataHelper;

/** The rows the indicator tests share (index-base.json, index-rows.json), stored once a JVM: the model's table is made before its rows. */
public final class IndexRows {

    public static final long MODEL = 98260L;
    public static final long DIM_ORG = 98241L;
    public static final long DIM_PERIOD = 98242L;
    public static final long PERIOD_5203 = 98223L;
    public static final long MARGIN = 98273L;

    /**
     * Read and set only inside the synchronized load, so one thread loads the files and the rest
     * wait.
     */
    private static boolean loaded;

    private IndexRows() {
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        ConsoleValues.load(IndexRows.class, "index-base.json");
        FAFTableDataHelper.checkAndRebuildEntity(MODEL);
        ConsoleValues.load(IndexRows.class, "index-rows.json");
        // Set only after all three steps; if one throws, the next call starts over from
        // index-base.json.
        loaded = true;
    }
}
