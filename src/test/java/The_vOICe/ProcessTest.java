/*
 * Runs the program as a separate JVM for each run, since Exit ends the process, and reads back
 * what it printed. run builds the command line from system properties, a generated camera picture
 * and the test class path, then waits up to 60 seconds for the program to end by itself.
 * settingsComeBackAfterExit runs twice in one home, so the second run must read the settings the
 * first run saved. snapshotErrorsAreReported covers two failure paths: no file API, and a card
 * folder that can't be written.
 */
package The_vOICe;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Jobs 37 and 38 and the file API's errors: each run is a process of its own, as Exit ends it. */
public class ProcessTest {

	/** Runs Phone.main with these steps; returns its output after it ended by itself. */
	static String run(String home, boolean fileApi, String... steps) throws Exception {
		new File(home).mkdirs();
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-Dfile.encoding=ISO-8859-1");
		command.add("-Djava.awt.headless=true");
		command.add("-Drms=file");
		command.add("-Duser.home=" + new File(home).getAbsolutePath());
		command.add("-Dcapture.video=" + Phone.picture("process.png", 200, 150, VisualSoundTest.line(true)).getAbsolutePath());
		if (!fileApi) command.add("-Dfile.api=none");
		command.add("-cp");
		// The surefire property is preferred when set, so the child gets the test run's full class
		// path.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// Without the file API, every colon-separated class path entry that names microemu-jsr-75
		// is cut out, together with the file.api=none property above.
		command.add(fileApi ? classPath : classPath.replaceAll("[^:]*microemu-jsr-75[^:]*", ""));
		command.add("The_vOICe.Phone");
		for (String step : steps) command.add(step);
		File log = new File(home, "out.txt");
		// Standard error is merged into out.txt, so error messages are checked along with normal
		// output.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		assertTrue("the program ends", process.waitFor(60, TimeUnit.SECONDS));
		String out = new String(Files.readAllBytes(log.toPath()), "ISO-8859-1");
		assertTrue(out, out.contains("The vOICe finished"));
		return out;
	}

	@Test
	public void settingsComeBackAfterExit() throws Exception {
		String home = "target/settings-home";
		// The home is wiped first so the first run starts from default settings.
		new ProcessBuilder("rm", "-rf", home).start().waitFor();
		run(home, true, "command=Volume...", "choose= 4", "command=Contrast...", "choose= 1", "command=View rotation...",
				"choose=-90", "command=Channels...", "choose=Stereo", "await=Playing 16000 frames, 16000 Hz, 2 ch",
				"command=Textual menus", "command=Exit");
		String out = run(home, true, "await=Playing 16000 frames, 16000 Hz, 2 ch", "command=Volume...", "screen=",
				"command=Cancel", "command=Contrast...", "screen=", "command=Cancel", "command=View rotation...", "screen=",
				"command=Cancel", "command=Exit");
		// The star in a screen dump marks the chosen item, so each saved choice must come back
		// selected.
		assertTrue(out, out.contains("screen  1| 2| 3|*4"));
		assertTrue(out, out.contains("screen *1| 2| 3"));
		assertTrue(out, out.contains("screen *-90|   0| +90"));
	}

	@Test
	public void snapshotErrorsAreReported() throws Exception {
		run("target/nofile-home", false, "tap=55x2", "await=File I/O not supported", "command=Exit");

		// a file root that can't be written: the error is shown and the program goes on
		File card = new File("target/proc-home/.microemulator/filesystem/card");
		card.getParentFile().mkdirs();
		// An existing link would make createSymbolicLink fail on a second run.
		Files.deleteIfExists(card.toPath());
		Files.createSymbolicLink(card.toPath(), new File("/proc/self").toPath());
		String out = run("target/proc-home", true, "tap=55x2", "await=I/O: ", "frames=2", "command=Exit");
		// The failure here must be an I/O error, not the missing-API message of the first run.
		assertFalse(out, out.contains("File I/O not supported"));
	}
}
