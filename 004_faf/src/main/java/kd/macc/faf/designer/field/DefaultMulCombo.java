/*
 * Reuses the combo's value and map, then overwrites the COMBO tag set by the parent constructor
 * with MULCOMBO.
 */
package kd.macc.faf.designer.field;

import java.util.LinkedHashMap;

import kd.macc.faf.enums.MultiFuncFieldSelectEnum;

public class DefaultMulCombo extends DefaultCombo {
    public DefaultMulCombo(String value, LinkedHashMap<String, String> comboEnumMap) {
        super(value, comboEnumMap);
        setType(MultiFuncFieldSelectEnum.MULCOMBO);
    }
}
