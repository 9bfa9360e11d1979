// Stand-in for the Kingdee Cosmic platform: event args when an import starts.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InitImportDataEventArgs extends EventObject {

    private final List<Map<String, Object>> sourceDataList;
    private final Map<Integer, List<String>> cancelMessages = new TreeMap<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    /** Refuses the rows startRow..endRow (their "_dindex_") of the sheet, with the reason. */
    public void addCancelMessage(int startRow, int endRow, int sheetIndex, String message) {
        for (int row = startRow; row <= endRow; row++) {
            cancelMessages.computeIfAbsent(row, r -> new ArrayList<>()).add(message);
        }
    }

    /** The refused rows (by "_dindex_") and why. */
    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
