/*
 * Keeps lens framing presets in a SQLite table that stores caption, focal length, aspect string, a
 * visibility flag and a built-in flag. The constructor creates the table and reinserts the
 * built-in rows on every construction, carrying each row's visibility over by caption. Every
 * reader goes through getPresetsQuery ordered by upper-case caption. So getPresets,
 * getPresetsActive and getPresetIds return arrays that line up index by index while the table is
 * unchanged. Each reader returns null instead of an empty array when no rows match.
 */
package com.jalmefen.focalfinder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Database {

	Context context;

	/**
	 * Each entry is "caption;length;aspect", split on ';' in the constructor.
	 */
	private static String[] presets = {
	"50mm @ Full-Frame;50;3:2", 
	"50mm @ APS-C;75;3:2", 
	"100mm @ Full-Frame;100;3:2", 
	"100mm @ APS-C;150;3:2",
	"85mm @ Full-Frame;85;3:2",
	"250mm @ APS-C;375;3:2"
	};

	SQLiteDatabase db; 
	
	public Database(Context c) {
		context = c;
        db = context.openOrCreateDatabase("database", SQLiteDatabase.OPEN_READWRITE, null);
 
        try {
        	db.execSQL("CREATE TABLE IF NOT EXISTS presets (id INTEGER PRIMARY KEY AUTOINCREMENT,length INTEGER,aspect VARCHAR(8),caption VARCAHR (128),visible INTEGER DEFAULT 0,isPreset INTEGER)");
        	
        	// re-create the built-in presets, keeping the visibility chosen before
        	Preset[] sets = getPresetObjects(true);
        	// Runs after the visible presets have been read, and the reinserted rows get new ids.
        	db.execSQL("DELETE FROM presets WHERE isPreset=1"); 
        	
        	for (String preset : presets) {
        		ContentValues cv = new ContentValues();
        		String caption = preset.split(";")[0];
        		boolean visible = false;
        		// sets is null when no row is visible, leaving every built-in preset hidden. Any
        		// caption match means that preset was visible, because only visible rows were
        		// read.
        		if (sets != null)
	        		for (Preset s : sets) {
	    	    		if (s.caption.equals(caption)) {
	    	    			visible = true;
	    	    			break;
	    	    		}
	    	    	}
        		cv.put("visible", visible ? 1 : 0);
        		cv.put("caption", caption);
        		cv.put("isPreset", 1);
        		cv.put("length", Integer.parseInt(preset.split(";")[1]));
        		cv.put("aspect", preset.split(";")[2]);
        		db.insert("presets", null, cv);
        	}
        	
        } catch (Throwable t) {
        	// Any failure, such as a parse error, is only printed, and the presets after it are
        	// not inserted.
        	t.printStackTrace();
        }
	}

	public Cursor getPresetsQuery(String[] columns, boolean onlyVisible) {
		if (onlyVisible)
			return db.query("presets", columns, "visible = 1", null, "", "", "UPPER(caption)");
		// Empty group and having strings add no clause, and sorting by UPPER(caption) makes the
		// order case-insensitive.
		return db.query("presets", columns, "", null, "", "", "UPPER(caption)");
	}
	
	public String[] getPresets(boolean includeSpecs) {
		String[] result = null; 
		// The single projection entry names three columns, read back at indexes 0 to 2.
		Cursor c = getPresetsQuery(new String[]{"caption,aspect,length"}, false);
		if (c.moveToFirst()) {
			result = new String[c.getCount()];
			for (int i = 0; i < result.length; i++) {
				result[i] = c.getString(0);
				if (includeSpecs) {
					// Example: "50mm @ Full-Frame (3:2, 50 mm)".
					result[i] += " (" + c.getString(1) + ", " + c.getInt(2) + " mm)";
				}
				c.moveToNext();
			}
		}
		c.close();
		return result;
	}
	
	public boolean[] getPresetsActive() {
		boolean[] result = null; 
		Cursor c = getPresetsQuery(new String[]{"visible"}, false);		
		if (c.moveToFirst()) {
			result = new boolean[c.getCount()];
			for (int i = 0; i < result.length; i++) {
				result[i] = (c.getInt(0) == 1);
				c.moveToNext();
			}
		}
		c.close();
		return result;
	}
	
	public int[] getPresetIds() {
		int[] result = null; 
		Cursor c = getPresetsQuery(new String[]{"id"}, false);		
		if (c.moveToFirst()) {
			result = new int[c.getCount()];
			for (int i = 0; i < result.length; i++) {
				Log.d("id", "" + c.getInt(0));
				result[i] = c.getInt(0);
				c.moveToNext();
			}
		}
		c.close();
		return result;
	}
	
	public void setPresetVisible(int presetId, boolean visible) {
		ContentValues cv = new ContentValues();
		cv.put("visible", visible ? 1 : 0);
		// An id that matches no row changes nothing.
		db.update("presets", cv, "id = ?", new String[] { "" + presetId });
	}
	
	public static float getAspectFactor(String aspect) {
		float factor = 0;
		try {
			String[] a = aspect.split(":");
			float x = Integer.parseInt(a[0]);
			float y = Integer.parseInt(a[1]);
			// Example: "3:2" gives 1.5. Malformed input leaves the factor at 0, which makes
			// AspectView draw a zero-width frame.
			factor = x / y;
		} catch (Throwable t) {
			t.printStackTrace();
		}		
		return factor;
	}

	public Preset[] getPresetObjects(boolean onlyVisible) {
		Preset[] result = null;
		Cursor c = getPresetsQuery(new String[]{"id,caption,aspect,length"}, onlyVisible);
		if (c.moveToFirst()) {
			result = new Preset[c.getCount()];
			for (int i = 0; i < result.length; i++) {
				result[i] = new Preset(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3));
				c.moveToNext();
			}
		}
		c.close();
		return result;
	}

	public void removePreset(int presetId) {
		// A removed built-in preset is inserted again the next time the constructor runs.
		db.delete("presets", "id = ?", new String[] { "" + presetId });	
	}

	public void addPreset(String capt, String aspect, int length) {
		ContentValues cv = new ContentValues();
		cv.put("caption", capt);
		cv.put("aspect", aspect);
		cv.put("length", length);
		// isPreset 0 keeps the row out of the constructor's delete, and visible takes its default
		// of 0, so the new preset stays hidden until setPresetVisible is called.
		cv.put("isPreset", 0);
		db.insert("presets", null, cv);
	}
		
	/**
	 * Plain holder for one row, which AspectView reads directly.
	 */
	public static class Preset {
		int id;
		String caption;
		String aspect;
		int length;
		public Preset(int id, String caption, String aspect, int length) {
			this.id = id;
			this.caption = caption;
			this.aspect = aspect;
			this.length = length;
		}
		public float getAspectFactor() {
			return Database.getAspectFactor(aspect);
		}
	}
	
}
