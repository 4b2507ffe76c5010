// Stand-in for the platform: a transaction scope; marking it for rollback restores the entity store.
package kd.bos.db.tx;

import kd.bos.orm.ORM;

public class TXHandle implements AutoCloseable {

    private final Object snapshot;
    private boolean rollback;

    TXHandle() {
        this.snapshot = ORM.snapshot();
    }

    /** Restores the entity store as it was when the transaction began. */
    public void markRollback() {
        if (!rollback) {
            rollback = true;
            ORM.restore(snapshot);
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
