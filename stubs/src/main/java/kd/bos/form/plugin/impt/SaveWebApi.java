// Stand-in for the Kingdee Cosmic platform: the save step of an import, holding the bills waiting to be saved.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

public class SaveWebApi {

    private final List<ImportBillData> pending = new ArrayList<>();

    public List<ImportBillData> getPending() {
        return pending;
    }

    /** Drops the bills waiting to be saved. */
    public void clear() {
        pending.clear();
    }
}
