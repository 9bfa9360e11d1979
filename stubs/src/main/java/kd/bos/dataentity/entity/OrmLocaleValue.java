// Stand-in for the Kingdee Cosmic platform: the value of a multi-language text field of a DynamicObject.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String text) {
        super(text);
    }
}
