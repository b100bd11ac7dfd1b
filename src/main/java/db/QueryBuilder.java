package db;

/**
 * Queries of the app's local history of marks (table mark_history), with their values as
 * parameters.
 */
public class QueryBuilder {

    /** A query: its SQL and the values of its parameters. */
    public static class MarkQuery {
        public final String sql;
        public final Object[] args;

        MarkQuery(String sql, Object... args) {
            this.sql = sql;
            this.args = args;
        }

        /**
         * The changes of an object's reminder and attention mark, newest first. Columns: id, code,
         * time (seconds), the changed values ("key=value" lines, as MarkStorage keeps them), the
         * ids of the objects they concern ("<id>" each, closed by '>').
         */
        public static MarkQuery build(int objectId, int reminderCode, int attentionOnCode) {
            return new MarkQuery("SELECT id, code, time, value, ids FROM " + MessageDatabase.TABLE
                    + " WHERE code IN (?, ?) AND ids LIKE ? ORDER BY time DESC, id DESC",
                    reminderCode, attentionOnCode, "%<" + objectId + ">%");
        }
    }
}
