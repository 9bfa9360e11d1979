// Stand-in for the Kingdee Cosmic platform: the running import, as its plug-ins see it.
package kd.bos.form.plugin.impt;

public class ImportContext {

    private int progress;
    private String message;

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
}
