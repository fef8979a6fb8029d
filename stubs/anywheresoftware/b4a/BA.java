// Stand-in for B4A's core class, which can't be had: only what NinjaPython uses.
package anywheresoftware.b4a;

import android.app.Application;

public class BA {
	// Set by the host (in tests, Robolectric's application)
	public static Application applicationContext;

	public static void Log(String Message) {
		android.util.Log.i("B4A", Message);
	}

	public @interface Version { float value(); }
	public @interface ShortName { String value(); }
	public @interface Author { String value(); }
}
