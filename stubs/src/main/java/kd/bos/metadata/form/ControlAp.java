// Stand-in for the platform: the design-time description of a form control.
package kd.bos.metadata.form;

public class ControlAp {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
