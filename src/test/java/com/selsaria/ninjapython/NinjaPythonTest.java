/*
 * Tests NinjaPython under Robolectric, with B4A's context set to the test application. Before each
 * test, start gives it a fresh, initialized instance. Checks read either what Execute returns or
 * the "B4A" log lines that log() joins.
 */
package com.selsaria.ninjapython;

import static org.junit.Assert.*;

import anywheresoftware.b4a.BA;
import java.io.File;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NinjaPythonTest {
	NinjaPython python;
	String dir;

	@Before
	public void start() throws Exception {
		BA.applicationContext = RuntimeEnvironment.getApplication();
		dir = BA.applicationContext.getFilesDir().getPath();
		python = new NinjaPython();
		python.Initialize();
	}

	/**
	 * Joins the message of each entry logged under the "B4A" tag, one per line.
	 */
	String log() {
		String all = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("B4A")) all += item.msg + "\n";
		return all;
	}

	@Test
	public void installsOnceAndLoadsDynloadFromIt() throws Exception {
		assertTrue(log().contains("successfuly installed"));
		assertFalse(new File(dir, "python2.7.zip").exists());
		// A second instance must find the existing install rather than install again.
		new NinjaPython().Initialize();
		assertTrue(log().contains("installation found"));
		assertEquals(dir + "/lib-dynload", python.Execute("import _json, os\nprint(os.path.dirname(_json.__file__))").trim());
	}

	@Test
	public void executeKeepsVariablesAndReturnsOutputOrTraceback() {
		// An assignment prints nothing, so the result is empty, and x stays defined for the next
		// call.
		assertEquals("", python.Execute("import sys\nx = 2"));
		assertEquals("2\nerr\n", python.Execute("print(x)\nprint('err', file=sys.stderr)"));
		assertTrue(python.Execute("1 / 0").startsWith("Traceback"));
	}

	@Test
	public void addImportPath() throws Exception {
		Files.writeString(new File(dir, "mod.py").toPath(), "v = 7");
		assertEquals(0, python.AddImportPath(dir));
		assertEquals("7\n", python.Execute("import mod\nprint(mod.v)"));
	}

	@Test
	public void resetForgetsVariables() {
		python.Execute("x = 1");
		python.Reset();
		assertTrue(python.Execute("x").contains("NameError"));
	}

	@Test
	public void finalizeStopsAndLogsFollowSwitches() {
		python.LogInput(true);
		python.LogOutput(true);
		python.Execute("print(5)");
		python.Finalize();
		python.Reset();
		python.LogStatusMessages(false);
		python.Reset();
		// The first Reset after Finalize logs a start, but the second, with status messages off,
		// logs nothing.
		assertTrue(log().endsWith("print(5)\n5\n\n[NinjaPython] Python finalized\n[NinjaPython] Python started\n"));
	}
}
