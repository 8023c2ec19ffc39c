// Stand-in for SQLCipher (served, but its native library cannot load on the JVM): the open helper.
// It runs an android.database.sqlite.SQLiteOpenHelper over the same file name and version, and
// hands onCreate/onUpgrade on to the subclass with the handle wrapped. The password is taken and
// not used.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final Delegate delegate;
    private SQLiteDatabase wrapped;

    public SQLiteOpenHelper(Context context, String name,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        this.delegate = new Delegate(context, name, factory, version, this);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return wrap(delegate.getWritableDatabase());
    }

    /** One wrapper per open handle, so repeated calls hand back the same object. */
    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || wrapped.unwrap() != db) {
            wrapped = new SQLiteDatabase(db);
        }
        return wrapped;
    }

    private static final class Delegate extends android.database.sqlite.SQLiteOpenHelper {

        private final SQLiteOpenHelper owner;

        Delegate(Context context, String name,
                android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version,
                SQLiteOpenHelper owner) {
            super(context, name, factory, version);
            this.owner = owner;
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            owner.onCreate(owner.wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion,
                int newVersion) {
            owner.onUpgrade(owner.wrap(db), oldVersion, newVersion);
        }
    }
}
