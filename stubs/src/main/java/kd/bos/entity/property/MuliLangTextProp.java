// Stand-in for the Kingdee Cosmic platform: a multi-language text field; its value is an OrmLocaleValue (a plain text is taken as the current language's text).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
        setPropertyType(OrmLocaleValue.class);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        if (value != null && !(value instanceof OrmLocaleValue)) {
            OrmLocaleValue text = new OrmLocaleValue();
            if (value instanceof LocaleString) {
                text.putAll((LocaleString) value);
            } else {
                text.setLocaleValue(value.toString());
            }
            value = text;
        }
        super.setValueFast(dataEntity, value);
    }
}
