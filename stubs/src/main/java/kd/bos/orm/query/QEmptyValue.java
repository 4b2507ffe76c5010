// Stand-in for the platform: the value of a filter that tests a field for "empty".
package kd.bos.orm.query;

import java.io.Serializable;

public class QEmptyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final QEmptyValue value = new QEmptyValue();

    @Override
    public String toString() {
        return "";
    }
}
