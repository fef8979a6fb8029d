package com.selsaria.ninjapython;

import anywheresoftware.b4a.BA;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

// Tries the library as a B4A app does: mvn -q test -Dtest=NinjaPythonExample -Dscript=path/to/file.py
@RunWith(RobolectricTestRunner.class)
public class NinjaPythonExample {
	@Test
	public void run() throws Exception {
		// B4A's part: the app's context, and its log on the console
		BA.applicationContext = RuntimeEnvironment.getApplication();
		ShadowLog.stream = System.out;
		// The app's part
		File script = new File(System.getProperty("script")).getAbsoluteFile();
		NinjaPython python = new NinjaPython();
		python.Initialize();
		python.LogInput(true);
		python.LogOutput(true);
		python.AddImportPath(script.getParent());
		System.out.println(python.Execute(Files.readString(script.toPath())));
		python.Finalize();
	}
}
