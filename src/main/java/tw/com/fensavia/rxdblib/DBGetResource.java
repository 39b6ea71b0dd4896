package tw.com.fensavia.rxdblib;

import android.util.Log;

/**
 * Finds a resource id by name in the app's R class, so this library needs no R of its own.
 */
public class DBGetResource {
	private static final String TAG = "DBGetResource";

	/**
	 * Reads the field name of <package>.R$<type>; 0 when there is none.
	 */
	public static int getResourceIdByName(String packageName, String className, String name) {
		try {
			// For packageName "a.b", className "id" and name "x" this reads static field
			// a.b.R$id.x, hence getInt(null).
			return Class.forName(packageName + ".R$" + className).getField(name).getInt(null);
		} catch (Exception e) {
			Log.e(TAG, "no resource " + className + "/" + name, e);
			return 0;
		}
	}
}
