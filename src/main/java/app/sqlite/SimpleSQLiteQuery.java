/*
 * Holds SQL text plus optional positional arguments and binds them into a SupportSQLiteProgram.
 * bind hands the stored array to bindAll, which walks it in order and has bindValue pick the typed
 * bind method for each element. bindAll is public, so other callers can bind an arbitrary array
 * the same way.
 */
package app.sqlite;

/** A simple query wrapper that can be used as an argument for the SupportSQLiteDatabase.rawQuery methods. */
public final class SimpleSQLiteQuery implements SupportSQLiteQuery {

    private final String sql;
    private final Object[] bindArgs;

    public SimpleSQLiteQuery(String query) {
        // With no arguments, bindArgs stays null and bind does nothing.
        this(query, null);
    }

    public SimpleSQLiteQuery(String query, Object[] bindArgs) {
        this.sql = query;
        // The array is kept as given, so changes the caller makes before bind show up in what gets
        // bound.
        this.bindArgs = bindArgs;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void bind(SupportSQLiteProgram statement) {
        bindAll(statement, bindArgs);
    }

    public static void bindAll(SupportSQLiteProgram program, Object[] args) {
        if (args == null) {
            return;
        }
        // Arguments {"x", 5} bind "x" at index 1 and 5 at index 2.
        for (int index = 0, size=args.length; index < size; ++index) {
            Object arg = args[index];

            // bindArgs is 0-based while the index of binding arguments starts from 1
            int bindIndex = index + 1;
            bindValue(program, bindIndex, arg);
        }
    }

    private static void bindValue(SupportSQLiteProgram program, int index, Object arg) {
        if (arg == null) {
            program.bindNull(index);
        } else if (arg instanceof byte[]) {
            program.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Float) {
            // A Float widens to double, so 1.1f binds as 1.100000023841858 rather than 1.1.
            program.bindDouble(index, (Float) arg);
        } else if (arg instanceof Double) {
            program.bindDouble(index, (Double) arg);
        } else if (arg instanceof Long) {
            program.bindLong(index, (Long) arg);
        } else if (arg instanceof Integer) {
            // Integer, Short and Byte all widen to long and share bindLong.
            program.bindLong(index, (Integer) arg);
        } else if (arg instanceof Short) {
            program.bindLong(index, (Short) arg);
        } else if (arg instanceof Byte) {
            program.bindLong(index, (Byte) arg);
        } else if (arg instanceof String) {
            program.bindString(index, (String) arg);
        } else if (arg instanceof Boolean) {
            // Booleans are bound as 1 or 0.
            Boolean bool = (Boolean) arg;
            program.bindLong(index, bool ? 1 : 0);
        } else {
            // Any other type, such as Character or BigDecimal, throws partway through bindAll,
            // leaving earlier indexes already bound.
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index
                    + " Supported types: null, byte[], float, double, long, int, short, byte, string");
        }
    }
}
