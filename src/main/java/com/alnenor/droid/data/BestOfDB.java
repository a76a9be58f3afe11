/*
 * Stores each node as a row that holds its nid, type and category beside its whole JSON text.
 * Queries narrow by one column in SQL and apply the remaining filters in Java on the parsed nodes.
 * The helper is created lazily by db(), which every public method goes through. The helper's
 * onCreate loads the bundled dump only when the database file is first created. Query results
 * always come back in nid order.
 */
package com.alnenor.droid.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.J;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * The nodes, in one SQLite table filled from the bundled dump (assets/dump.json) when the database
 * is created.
 */
public enum BestOfDB {
	INSTANCE;

	/**
	 * The asset is read only when bestof.db is first created. While the version stays 1 and
	 * onUpgrade does nothing, later changes to the asset are not reloaded.
	 */
	private static final String DUMP = "dump.json";

	private Context mContext;
	private SQLiteOpenHelper mHelper;

	private static final class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			super(context, "bestof.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// nid is the primary key, which insert relies on to replace duplicates.
			db.execSQL("CREATE TABLE nodes (nid INTEGER PRIMARY KEY, type TEXT, category_id INTEGER, json TEXT)");
			try (InputStream in = BarzApp.INSTANCE.getAssets().open(DUMP); Scanner s = new Scanner(in, "UTF-8")) {
				// The \A delimiter makes next() return the whole stream as one token.
				insert(db, BarzDrupalNode.fromJsonArray(s.useDelimiter("\\A").next()));
			} catch (IOException | JSONException e) {
				// The creation runs inside the helper's transaction, so this exception rolls it
				// back and the next open tries the dump again.
				throw new IllegalStateException("The bundled dump can't be read", e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * The database of the running Application: a new Application gets a new one.
	 */
	private synchronized SQLiteDatabase db() {
		// Compares by identity. When BarzApp.INSTANCE is a different object, the old helper is
		// closed and a new one is opened on the new context. The method is synchronized on the
		// enum, so concurrent first calls build only one helper.
		if (mHelper == null || mContext != BarzApp.INSTANCE) {
			if (mHelper != null) {
				mHelper.close();
			}
			mContext = BarzApp.INSTANCE;
			mHelper = new Helper(mContext);
		}
		// getWritableDatabase opens the file, creating it on first use, and the helper keeps the
		// open database between calls.
		return mHelper.getWritableDatabase();
	}

	private static void insert(SQLiteDatabase db, List<BarzDrupalNode> nodes) {
		for (BarzDrupalNode node : nodes) {
			ContentValues values = new ContentValues();
			values.put("nid", node.getNid());
			values.put("type", node.getType().name());
			values.put("category_id", node.getCategoryId());
			values.put("json", node.toJson().toString());
			// CONFLICT_REPLACE deletes any row with the same nid before inserting, so the last of
			// several duplicate nids wins.
			db.insertWithOnConflict("nodes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Saves fresh nodes, replacing the stored ones by nid.
	 */
	public void save(List<BarzDrupalNode> nodes) {
		insert(db(), nodes);
	}

	private List<BarzDrupalNode> query(String selection, String... args) {
		List<BarzDrupalNode> nodes = J.newArrayList();
		// Reads only the json column, ordered by nid. Try-with-resources closes the cursor even
		// when parsing throws.
		try (Cursor c = db().query("nodes", new String[] { "json" }, selection, args, null, null, "nid")) {
			while (c.moveToNext()) {
				nodes.add(new BarzDrupalNode(new JSONObject(c.getString(0))));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return nodes;
	}

	public BarzDrupalNode getNode(long nid) {
		List<BarzDrupalNode> nodes = query("nid = ?", String.valueOf(nid));
		// The primary key allows at most one row. Returns null when the nid is absent, for example
		// -1 from a missing extra.
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	public List<BarzDrupalNode> getNodesByTypeAndTags(RestStatic.BarzDataType type, String tags) {
		return getNodesByTypeAndTags(type, tags, null, null);
	}

	/**
	 * @param type null or ALL: any type
	 * @param tags comma-separated names ("%2C" stands for a comma inside a name); a node matches when
	 *            it carries one of them; null: no filter
	 * @param typesInc comma-separated types to keep, null: all
	 * @param typesExc comma-separated types to drop, null: none
	 */
	public List<BarzDrupalNode> getNodesByTypeAndTags(RestStatic.BarzDataType type, String tags, String typesInc, String typesExc) {
		// The SQL type filter compares against the enum name that insert stores. ALL, like null,
		// skips the filter.
		List<BarzDrupalNode> nodes = type == null || type == RestStatic.BarzDataType.ALL ? query(null)
				: query("type = ?", type.name());
		List<BarzDrupalNode> matching = J.newArrayList();
		for (BarzDrupalNode node : nodes) {
			if (hasOneOf(node, tags) && passes(node.getType().name(), typesInc, typesExc)) {
				matching.add(node);
			}
		}
		return matching;
	}

	/**
	 * @return the nodes of that category, filtered by the comma-separated type and category lists
	 */
	public List<BarzDrupalNode> getNodesByCategoryId(long categoryId, String typesInc, String typesExc, String catsInc, String catsExc) {
		List<BarzDrupalNode> matching = J.newArrayList();
		for (BarzDrupalNode node : query("category_id = ?", String.valueOf(categoryId))) {
			// The category filter compares the decimal text of the id; for example, catsInc
			// "12,40" keeps category 12.
			if (passes(node.getType().name(), typesInc, typesExc) && passes(String.valueOf(node.getCategoryId()), catsInc, catsExc)) {
				matching.add(node);
			}
		}
		return matching;
	}

	/**
	 * @return the nodes that trigger at the location
	 */
	public List<BarzDrupalNode> getTriggeringAt(Location location) {
		List<BarzDrupalNode> triggering = J.newArrayList();
		// Loads every stored node and tests each one in Java; distance is not filtered in SQL.
		for (BarzDrupalNode node : query(null)) {
			if (node.triggersAt(location)) {
				triggering.add(node);
			}
		}
		return triggering;
	}

	private static boolean hasOneOf(BarzDrupalNode node, String tags) {
		if (tags == null) {
			return true;
		}
		// For example, tags "Beer, Wine%2CSpirits" tests "Beer" and "Wine,Spirits". Each is
		// trimmed and compared case-insensitively against the node's own tags.
		for (String tag : tags.split(",")) {
			for (String own : node.getTags()) {
				if (own.equalsIgnoreCase(tag.replace("%2C", ",").trim())) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean passes(String value, String included, String excluded) {
		// Inclusion and exclusion both apply; for example, with included "BAR,GAME" and excluded
		// "GAME", only BAR passes.
		return (included == null || list(included).contains(value)) && (excluded == null || !list(excluded).contains(value));
	}

	private static List<String> list(String commaSeparated) {
		// Upper-cased with English rules and stripped of spaces, so "bar, game" becomes [BAR,
		// GAME]. Values compared against the list must therefore already be upper case, as the
		// type names and digit strings passed here are.
		return Arrays.asList(commaSeparated.toUpperCase(Locale.ENGLISH).replace(" ", "").split(","));
	}
}
