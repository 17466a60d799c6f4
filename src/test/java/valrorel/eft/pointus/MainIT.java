/*
 * Runs the built jar in a child process, using the java binary of the JVM running the test, and
 * checks what it prints: -v must give the project version and a build timestamp, and -x the usage
 * text.
 */
package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The packaged jar prints the version and build from its manifest, and the usage for anything else. */
class MainIT {

	private static String run(String argument) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Stderr is merged into stdout so that the usage text is captured wherever it is printed;
		// the jar must already be built under target.
		Process process = new ProcessBuilder(java, "-jar", "target/pointuscore.jar", argument).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor());
		return output;
	}

	@Test
	void printsVersionOrUsage() throws Exception {
		String version = run("-v").trim();
		// project.version must be passed in as a system property; its dots are escaped so that
		// they match only literal dots.
		assertTrue(version.matches("PointUSCore " + System.getProperty("project.version").replace(".", "\\.") + " \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"), version);
		assertTrue(run("-x").contains("Usage: PointUSCore"));
	}
}
