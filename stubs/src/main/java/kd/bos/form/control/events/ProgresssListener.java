// Stand-in for the Kingdee Cosmic platform: listener of progress bar ticks.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent e);
}
