// Stand-in for the platform: opens transaction scopes over the in-memory entity store.
package kd.bos.db.tx;

public class TX {

    /** A transaction scope that snapshots the entity store (restored by markRollback). */
    public static TXHandle required() {
        return new TXHandle();
    }
}
