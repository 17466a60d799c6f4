package valrorel.eft.pointus;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestInstance.Lifecycle;
import org.junit.jupiter.api.io.TempDir;

/** Tests against one rig, paired once for the class in a temporary instance folder, with the settings ("key=value") the class gives. */
@TestInstance(Lifecycle.PER_CLASS)
abstract class PairedRigTest {

	private final String[] settings;
	/** The rig's instance folder. */
	Path dir;
	CoreRig rig;

	PairedRigTest(String... settings) {
		this.settings = settings;
	}

	@BeforeAll
	void pair(@TempDir Path dir) throws Exception {
		this.dir = dir;
		rig = CoreRig.paired(dir.toFile(), settings);
	}

	@AfterAll
	void close() throws Exception {
		// rig is null if pairing failed.
		if (rig != null) {
			rig.close();
		}
	}
}
