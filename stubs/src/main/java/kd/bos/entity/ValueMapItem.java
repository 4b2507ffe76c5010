// Stand-in for the platform: one item (value and caption) of a combo field.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    /**
     * The imageKey argument is ignored in this stub, unlike the platform's ValueMapItem, which
     * keeps it for getImageKey.
     */
    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
