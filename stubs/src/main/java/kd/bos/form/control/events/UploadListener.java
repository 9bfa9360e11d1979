// Stand-in for the Kingdee Cosmic platform: listener of file uploads.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent e) {
    }

    default void afterUpload(UploadEvent e) {
    }
}
