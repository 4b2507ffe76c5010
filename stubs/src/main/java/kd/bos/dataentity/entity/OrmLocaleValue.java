// Stand-in for the platform: the multi-language value of a stored text field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String localeValue) {
        super(localeValue);
    }
}
