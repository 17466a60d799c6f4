package valrorel.eft.pointus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.host.ConsoleHost;
import stubs.point.PointTerminal;
import valrorel.eft.interfaces.EPSProperties;

/**
 * Runs the core as the program joins it: a ConsoleHost (operator lines in, host lines out) loads a PointUSCore
 * that talks to an in-process PointTerminal (customer lines in, screen lines out) on free loopback ports,
 * in an instance folder of its own. Settings are given as host properties.
 */
public class CoreRig implements AutoCloseable {

	public final File folder;
	public final Lines host = new Lines();
	public final Lines terminal = new Lines();
	public final int port;
	public final int secondaryPort;
	private final PipedWriter operator = new PipedWriter();
	private final PipedWriter customer = new PipedWriter();
	private final PointTerminal point;
	private final ConsoleHost console;
	/**
	 * Captured at field initialisation, before the constructor sets eftlink.root, so that close()
	 * restores the earlier value.
	 */
	private final String oldRoot = System.getProperty("eftlink.root");

	public CoreRig(File folder, String... settings) throws Exception {
		this.folder = folder;
		// This is a JVM-wide property. Rigs that run at the same time share it, and the last one
		// set wins.
		System.setProperty("eftlink.root", folder.getPath());
		// Binding to port 0 makes the system pick two free ports. They are released again for the
		// terminal to bind.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			port = a.getLocalPort();
			secondaryPort = b.getLocalPort();
		}
		// The terminal is started before the host, since the host is given its ports.
		point = new PointTerminal(port, secondaryPort, new PipedReader(customer), terminal.stream());
		point.start();
		console = new ConsoleHost(new PipedReader(operator), host.stream());
		console.start(new String[0], hostProperties(settings));
		// console.run() blocks on operator lines until the pipe closes, so it runs on its own
		// thread. As a daemon thread, it cannot keep the JVM alive. A failure becomes a host line,
		// so a pending await reports it.
		Thread runner = new Thread(() -> {
			try {
				console.run();
			} catch (Exception e) {
				host.add("HOST FAILED " + e);
			}
		});
		runner.setDaemon(true);
		runner.start();
	}

	/** A rig in the folder, paired already. */
	public static CoreRig paired(File folder, String... settings) throws Exception {
		CoreRig rig = new CoreRig(folder, settings);
		rig.pair();
		return rig;
	}

	/** The host properties that join a host to this rig's terminal, with the settings ("key=value") added. */
	public EPSProperties hostProperties(String... settings) {
		EPSProperties properties = new EPSProperties();
		properties.setProperty("TerminalIP", "127.0.0.1");
		properties.setProperty("PortNumber", "" + port);
		properties.setProperty("SecondaryPortNumber", "" + secondaryPort);
		properties.setProperty("ResponseTimeout", "3");
		properties.setProperty("RetrySendDeviceCommandDelay", "100");
		properties.setProperty("LargeMessageLatency", "50");
		for (String setting : settings) {
			// The setting is split at its first '=', so a value may contain '='. A setting without
			// '=' throws. Settings are applied after the defaults above, so they override them.
			properties.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		}
		return properties;
	}

	/** Types an operator line (a command, or the answer to a dialog of the running command). */
	public void type(String line) throws IOException {
		// The reader is on another thread; flush wakes it.
		operator.write(line + "\n");
		operator.flush();
	}

	/** Types a command and returns the host lines up to and including its RESULT line. */
	public List<String> run(String command, String... answers) throws Exception {
		// The mark is taken before typing, so the RESULT cannot be missed and no older RESULT can
		// match.
		host.mark();
		type(command);
		// Answers are typed before any dialog asks; they wait in the pipe until read.
		for (String answer : answers) {
			type(answer);
		}
		// The core's answer to an abort is not the command's result.
		host.await("RESULT: (?!abort sent).*");
		return host.sinceMark();
	}

	/** Marks the terminal, types the customer's lines at it, then runs the command with the operator's answers. */
	public List<String> runWithCustomer(List<String> customerLines, String command, String... answers) throws Exception {
		// Marked before the customer's lines are typed, so terminal awaits after this call see the
		// whole command.
		terminal.mark();
		for (String line : customerLines) {
			customer(line);
		}
		return run(command, answers);
	}

	/** The same with one customer line. */
	public List<String> runWithCustomer(String customerLine, String command, String... answers) throws Exception {
		return runWithCustomer(List.of(customerLine), command, answers);
	}

	/** Types a customer line at the terminal (kept for its next question). */
	public void customer(String line) throws IOException {
		// The line waits in the pipe until the terminal reads it.
		customer.write(line + "\n");
		customer.flush();
	}

	/** Pairs through the admin menu: the customer types the entry code the POS displays. */
	public void pair() throws Exception {
		host.mark();
		type("admin REGISTER");
		// The entry code shown to the operator is typed at the terminal, as a customer would.
		customer(host.await("DISPLAY: Entry code (\\S+)").group(1));
		host.await("RESULT: admin done");
	}

	/** The transaction counter saved in the instance folder. */
	public long savedCounter() throws IOException {
		Properties saved = new Properties();
		// This is the same file and COUNTER key as in CounterManagerTest; the value is trimmed
		// before parsing.
		try (InputStream in = new FileInputStream(new File(folder, "pointus.runtime.dat.counter"))) {
			saved.load(in);
		}
		return Long.parseLong(saved.getProperty("COUNTER").trim());
	}

	/** The core the console host loaded, for the tests that call it directly. */
	public PointUSCore core() throws ReflectiveOperationException {
		// ConsoleHost gives no access to its core, so the private field is read.
		Field core = ConsoleHost.class.getDeclaredField("core");
		core.setAccessible(true);
		return (PointUSCore) core.get(console);
	}

	@Override
	public void close() throws Exception {
		// Closing the operator pipe ends the console's input. The terminal goes next, and the root
		// is restored last.
		operator.close();
		point.close();
		if (oldRoot == null) {
			System.clearProperty("eftlink.root");
		} else {
			System.setProperty("eftlink.root", oldRoot);
		}
	}

	/** The lines a console printed, kept in order and awaited by pattern. */
	public static class Lines {
		private final List<String> all = new ArrayList<>();
		private final BlockingQueue<String> fresh = new LinkedBlockingQueue<>();
		private int mark;

		/**
		 * Synchronized with mark(), so that no line lands between taking the size and clearing the
		 * queue.
		 */
		synchronized void add(String line) {
			all.add(line);
			fresh.add(line);
		}

		PrintStream stream() {
			return new PrintStream(new OutputStream() {
				private final StringBuilder line = new StringBuilder();

				@Override
				public void write(int b) {
					// Each byte is one ISO-8859-1 char. A trailing line without '\n' is never
					// added, and a '\r' is kept in the line.
					if (b == '\n') {
						add(line.toString());
						line.setLength(0);
					} else {
						line.append((char) b);
					}
				}
			}, true, StandardCharsets.ISO_8859_1);
		}

		public synchronized void mark() {
			mark = all.size();
			// The queue only feeds await and is cleared, so awaits see only later lines. The list
			// keeps everything for sinceMark.
			fresh.clear();
		}

		public synchronized List<String> sinceMark() {
			// Returned as a copy, so later lines don't change it.
			return new ArrayList<>(all.subList(mark, all.size()));
		}

		/** Waits up to 30 s for a new line matching the whole pattern. */
		public Matcher await(String regex) throws InterruptedException {
			Pattern pattern = Pattern.compile(regex);
			long end = System.currentTimeMillis() + 30000;
			for (;;) {
				// Math.max keeps the timeout positive once the 30 s are spent. Lines that don't
				// match are consumed, so a later await cannot match them.
				String line = fresh.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
				if (line == null) {
					throw new AssertionError("no line like " + regex + " in " + sinceMark());
				}
				Matcher matcher = pattern.matcher(line);
				if (matcher.matches()) {
					return matcher;
				}
			}
		}
	}
}
