// Stand-in for the Kingdee Cosmic platform: cache of form metadata.
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        throw new UnsupportedOperationException("stand-in: form metadata registry (" + formId + ")");
    }
}
