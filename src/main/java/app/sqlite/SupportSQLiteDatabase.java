package app.sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

/**
 * A database abstraction over SQLite which provides a sub-set of the SQLiteDatabase API.
 */
public interface SupportSQLiteDatabase extends Closeable {

    /**
     * Compiles an SQL statement into a reusable pre-compiled statement object.
     *
     * @param sql The SQL statement to pre-compile.
     *
     * @return A pre-compiled SQL statement object.
     */
    SQLiteStatement compileStatement(String sql);

    /**
     * As in SQLiteDatabase, each beginTransaction is matched by endTransaction, with
     * setTransactionSuccessful called in between when the work should be kept.
     */
    void beginTransaction();

    void endTransaction();

    void setTransactionSuccessful();

    boolean isReadOnly();

    boolean isOpen();

    String getPath();

    /**
     * Runs the given SQL query and returns a Cursor on the result set.
     *
     * @param sql the SQL query.
     */
    Cursor query(String sql);

    /**
     * Runs the given query and returns a cursor on the result set.
     *
     * @param query The query to be executed.
     */
    Cursor rawQuery(SupportSQLiteQuery query);

    void executeSql(String sql);

    /**
     * Runs the given query and returns a cursor on the result set.
     *
     * @param query The query to be executed.
     *
     * @param cancellationSignal A signal to cancel the operation in progress, or null if none.
     */
    Cursor rawQueryWithCancel(SupportSQLiteQuery query, CancellationSignal cancellationSignal);

    /**
     * Executes an SQL statement with the given bind arguments.
     *
     * @param sql the sql statement to be executed.
     *
     * @param bindArgs the args bound to the statement.
     */
    void executeSqlWithArgs(String sql, Object[] bindArgs);

    /**
     * As in SQLiteDatabase, each pair holds an attached database name and its file path.
     */
    List<Pair<String, String>> getAttachedDbs();
}
