// Stand-in for the Kingdee Cosmic platform: the running import, as its plug-ins see it.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

public class ImportContext {

    private int progress;
    private String message;
    private final List<Object> savedIds = new ArrayList<>();

    /** Reports progress (0..100) and a message to the user. */
    public void feedbackProgress(int progress, String detail, String message) {
        this.progress = progress;
        this.message = message;
    }

    public int getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }

    /** The ids of the bills saved so far. */
    public List<Object> getSavedIds() {
        return savedIds;
    }
}
