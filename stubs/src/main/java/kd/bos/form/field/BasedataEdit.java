// Stand-in for the platform: the edit control of a base-data field, bound to its property.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class BasedataEdit extends Control {

    private IDataEntityProperty property;

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }
}
