// Stand-in for the host platform's TXHandle: a transaction scope. The entity store has no
// transactions, so there is nothing to roll back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
