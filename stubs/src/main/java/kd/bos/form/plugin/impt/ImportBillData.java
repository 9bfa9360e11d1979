// Stand-in for the Kingdee Cosmic platform: one imported bill.
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportBillData {

    private final Map<String, Object> data;

    public ImportBillData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
