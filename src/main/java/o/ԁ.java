/*
 * Opens notification_registry.db at schema version 1 and creates both tables the first time it is
 * opened.
 */
package o;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of NotificationRegistry: topics in table TT, carrier records in table MT.
 */
public final class \u0501 extends SQLiteOpenHelper
{
    public \u0501(final Context context)
    {
        super(context, "notification_registry.db", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        // ID is the primary key, so a second topic with the same ID fails unless a conflict
        // strategy is used.
        db.execSQL("CREATE TABLE TT (ID TEXT PRIMARY KEY, NA TEXT, AO INTEGER, OO INTEGER)");
        db.execSQL("CREATE TABLE MT (MI TEXT PRIMARY KEY, TP TEXT, TT TEXT, SU TEXT, DA TEXT, DS INTEGER, TI INTEGER, ST INTEGER, FS INTEGER)");
    }

    /**
     * Empty, so raising the version number leaves the existing tables unchanged.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
    }
}
