/*
 * A bindable program that can run as an insert, returning a long, or as an update or delete,
 * returning an int.
 */
package app.sqlite;

public interface SQLiteStatement extends SupportSQLiteProgram {

    long executeInsert();

    int executeUpdateDelete();
}
