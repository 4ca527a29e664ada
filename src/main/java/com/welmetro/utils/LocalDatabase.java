/*
 * Keeps votes in a local SQLite database until they are posted. putVote appends rows,
 * getLocalVotes reads all rows or the next batch after the last posted id, and setCompletedVoteId
 * records that id and prunes old rows. Every method locks dbLock, so calls from different threads
 * run one at a time.
 */
package com.welmetro.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welmetro.XqbApp;
import com.welmetro.text.Poster;

import java.util.ArrayList;

public class LocalDatabase {

	/**
	 * Key of the row in the content table that holds the last id passed to setCompletedVoteId.
	 */
	private static int ID_POSTED_VOTES = 1; // id of posted vote in db
	
	private static LocalDatabase dataBase = null;
	
	private Object dbLock = null;
	private DatabaseHelper dbHelper = null;
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, int version) {
			super(context, "vote.db3", null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Vote ids autoincrement, so they grow in insert order, and getLocalVotes can page
			// through votes by id.
			db.execSQL("create table votes(id integer primary key autoincrement, article_id int, score int, extra char(32));");
			db.execSQL("create table content(id integer primary key, value char(96));");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}
	
	private LocalDatabase() {
		dbLock = new Object();
		dbHelper = new DatabaseHelper(XqbApp.mContext, 1);
	}

	public static LocalDatabase getInstance() {
		if (dataBase == null) {
			dataBase = new LocalDatabase();
		}
		return dataBase;
	}
	
	public void putVote(int articleId, int score, String extra) {
		synchronized (dbLock) {
			try {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.execSQL(
					"insert into votes(article_id,score,extra) values (?,?,?)", 
					new Object[] {articleId,score,extra});
				Log.d("Vote", 
					String.format("put vote successfully for: %d, %+d", articleId, score));
			} catch (Exception e) {
				Log.e("DB", 
					String.format("insert vote record temporary: %s", e.toString()));				
			}
		} // end synchronized for db
	}
	
	/**
	 * voteId replaces any earlier value, then rows more than 1000 ids below it are deleted; for
	 * example, 1500 removes ids under 500. A failed delete is only logged and still returns true.
	 */
	public boolean setCompletedVoteId(int voteId) {
		boolean ret = false;
		synchronized (dbLock) {
			try {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.execSQL(String.format("replace into content values(%d, %d)", ID_POSTED_VOTES, voteId));
				try {
					db.execSQL(String.format("delete from votes where id<%d", voteId - 1000));
				} catch (Exception ex) {
					Log.w("DB", 
							String.format("delete old poste vote fails: %s", ex.toString()));
				}
				ret = true;
			} catch (Exception e) {
				Log.e("DB", 
					String.format("update posted vote id in content fails: %s", e.toString()));
			}
		}
		return ret;
	}
	
	// query votes from database
	public ArrayList<Poster.Vote> getLocalVotes(boolean isAllVote) {
		// When isAllVote is false, this reads the stored id (0 if there is none or the read fails)
		// and returns up to 6 rows with larger ids; a stored 42 gives ids from 43. Any query error
		// returns null.
		ArrayList<Poster.Vote> votes = null;
		synchronized (dbLock) {
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				String sql;
				if (! isAllVote) {
					int voteId_start = 0;
					try {
						Cursor cr = db.rawQuery(
								String.format("select value from content where id=%d", ID_POSTED_VOTES), null);
						if (cr.getCount() == 0) {
							voteId_start = 0;
						} else {
							cr.moveToFirst();
							voteId_start = cr.getInt(0);
						}
						cr.close();
					} catch (Exception ex) {
						Log.w("DB", 
								String.format("query number of posted vote fails: %s", ex.toString()));
					}
					sql = String.format("select id, article_id, score, extra from votes where id>%d order by id limit 6",
							voteId_start);
				} else {
					sql = "select id, article_id, score, extra from votes ";
				}
				Log.d("DB", sql);
				Cursor cr = db.rawQuery(sql, null);
				votes = new ArrayList<Poster.Vote>(cr.getCount());
				while (cr.moveToNext()) {
					// The constructor takes the row id last, not in the query's column order.
					votes.add(new Poster.Vote(cr.getInt(1), cr.getInt(2), cr.getString(3), cr.getInt(0)));
				}
				cr.close();
			} catch (Exception e) {
				Log.w("DB", 
					String.format("query votes fails: %s", e.toString()));
				votes = null;
			}			
		} // end synchronized for db
		return votes;
	}
	
}
