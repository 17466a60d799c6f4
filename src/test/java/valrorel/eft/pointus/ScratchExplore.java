package valrorel.eft.pointus;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScratchExplore {
	@TempDir
	Path dir;

	void show(CoreRig rig, String cmd, List<String> lines) throws Exception {
		Thread.sleep(300);
		System.out.println("=== " + cmd);
		lines.forEach(l -> System.out.println("H " + l));
		rig.terminal.sinceMark().forEach(l -> System.out.println("T " + l));
		rig.terminal.mark();
	}

	void step(CoreRig rig, String cmd, String... answers) throws Exception {
		long t = System.currentTimeMillis();
		List<String> l = rig.run(cmd, answers);
		show(rig, cmd + " (" + (System.currentTimeMillis() - t) + " ms)", l);
	}

	@Test
	void explore() throws Exception {
		try (CoreRig rig = new CoreRig(dir.toFile(), java.nio.file.Files.readAllLines(Path.of("/tmp/scratch/settings.txt")).toArray(new String[0]))) {
			rig.host.await("READY .*");
			rig.terminal.mark();
			long t = System.currentTimeMillis();
			rig.pair();
			show(rig, "pair " + (System.currentTimeMillis() - t), rig.host.sinceMark());
			for (String s : java.nio.file.Files.readAllLines(Path.of("/tmp/scratch/steps.txt"))) {
				String[] p = s.split("~");
				if (p[0].startsWith("C:")) { rig.customer(p[0].substring(2)); continue; }
				if (p[0].startsWith("S:")) { Thread.sleep(Long.parseLong(p[0].substring(2))); show(rig, "sleep", List.of()); continue; }
				String[] a = new String[p.length - 1];
				System.arraycopy(p, 1, a, 0, a.length);
				step(rig, p[0], a);
			}
			System.out.println("=== files");
			for (java.io.File f : dir.toFile().listFiles()) System.out.println(f.getName());
		}
	}
}
