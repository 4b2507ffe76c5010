// Stand-in for the platform: a text in several languages; the stand-in holds the text of the current language.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {

    private static final long serialVersionUID = 1L;

    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
