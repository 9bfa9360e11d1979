/*
 * A combo-box default for a multi-function field, tagged COMBO, holding the selected value and an
 * ordered map whose insertion order is kept by LinkedHashMap.
 */
package kd.macc.faf.designer.field;

import java.util.LinkedHashMap;

import kd.macc.faf.enums.MultiFuncFieldSelectEnum;

public class DefaultCombo extends DefaultField {
    private static final long serialVersionUID = 7483963840085460086L;
    private String value;
    private LinkedHashMap<String, String> comboEnumMap;

    public DefaultCombo(String value, LinkedHashMap<String, String> comboEnumMap) {
        super(MultiFuncFieldSelectEnum.COMBO);
        this.value = value;
        this.comboEnumMap = comboEnumMap;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LinkedHashMap<String, String> getComboEnumMap() {
        return comboEnumMap;
    }

    /**
     * Replaces the whole map held by this default, the one getComboEnumMap returns.
     */
    public void setItemMapList(LinkedHashMap<String, String> comboEnumMap) {
        this.comboEnumMap = comboEnumMap;
    }
}
