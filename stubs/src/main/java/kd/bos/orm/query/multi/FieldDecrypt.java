// Stand-in for the platform: decrypts the stored value of an encrypted field (stored in plain text here).
package kd.bos.orm.query.multi;

import kd.bos.dataentity.metadata.ISimpleProperty;

public final class FieldDecrypt {

    private FieldDecrypt() {
    }

    public static FieldDecrypt get(ISimpleProperty property) {
        return new FieldDecrypt();
    }

    public Object convert(Object value) {
        return value;
    }
}
