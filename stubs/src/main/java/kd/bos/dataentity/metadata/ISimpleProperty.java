// Stand-in for the platform: a property holding a plain value.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    /** Whether the column holds an encrypted value; no field of the stand-in is encrypted. */
    default boolean isEncrypt() {
        return false;
    }
}
