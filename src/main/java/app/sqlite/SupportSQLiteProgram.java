/*
 * Binds values to 1-based parameter positions of a compiled statement; SimpleSQLiteQuery routes
 * each argument type to one of these five methods.
 */
package app.sqlite;

import java.io.Closeable;

public interface SupportSQLiteProgram extends Closeable {

    void bindBlob(int index, byte[] value);

    void bindDouble(int i, double v);

    void bindLong(int i, long v);

    void bindNull(int i);

    void bindString(int index, String value);
}
