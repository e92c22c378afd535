/*
 * Creates and versions the local SQLite database "myAds" that holds banner and interstitial ad
 * rows; an upgrade drops both tables and rebuilds them.
 */
package app.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AdDatabaseHelper extends SQLiteOpenHelper 
{
    public AdDatabaseHelper(Context context) { super (context, "myAds", null, 1); }

    @Override
    public final void onCreate(SQLiteDatabase database) 
	{
        database.execSQL("CREATE TABLE IF NOT EXISTS myBanner (id NUMERIC, pn TEXT, imgUrl TEXT, pn_ TEXT,pn_check TEXT);");
        database.execSQL("CREATE TABLE IF NOT EXISTS myInterstitial (id NUMERIC, pn TEXT, imgUrl TEXT, pn_ TEXT,pn_check TEXT, title TEXT,content TEXT, btnOK TEXT, btnCancel TEXT);");
    }
    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
	{ 
		try 
		{
        	// An upgrade discards every stored ad row instead of migrating it; onCreate then
        	// recreates the empty tables, and any failure here is swallowed.
        	database.execSQL("DROP TABLE IF EXISTS myBanner");
        	database.execSQL("DROP TABLE IF EXISTS myInterstitial");
        	onCreate(database);
		}
		catch (Exception e)  {}
		
	}
}
