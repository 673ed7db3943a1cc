/*
 * Caches each Typeface loaded from assets/fonts/<name>.ttf by name, so each font file is created
 * once and shared. The lock on the map makes the check and insert happen together.
 */
package ir.pritevel.khaneyema;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class Typefaces {
	private static final Hashtable<String, Typeface> cache = new Hashtable<>();

	public static Typeface get(Context c, String name) {
		synchronized (cache) {
			if (!cache.containsKey(name)) {
				Typeface t = Typeface.createFromAsset(c.getAssets(), String.format("fonts/%s.ttf", name));
				cache.put(name, t);
			}
			return cache.get(name);
		}
	}
}
