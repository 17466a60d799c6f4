// Stand-in for the payment host's EPSLogger, handing on to java.util.logging: written from the PointUS core's calls.
package valrorel.eft.common.log;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class EPSLogger {
	private static final Set<String> maskedTags = ConcurrentHashMap.newKeySet();
	private static volatile Pattern mask;

	private final Logger logger;

	private EPSLogger(Class<?> cls) {
		logger = Logger.getLogger(cls.getName());
	}

	public static EPSLogger getEPSLogger(Class<?> cls) {
		return new EPSLogger(cls);
	}

	/** From now on the content of every <tag>…</tag> in a logged message is shown as ****. */
	public static synchronized void addContentMask(String tag) {
		if (maskedTags.add(tag)) {
			String tags = maskedTags.stream().map(Pattern::quote).collect(Collectors.joining("|"));
			mask = Pattern.compile("<(" + tags + ")(\\s[^>]*)?>.*?</\\1>", Pattern.DOTALL);
		}
	}

	public void debug(String msg) {
		log(Level.FINE, msg, null);
	}

	public void debug(String msg, Throwable t) {
		log(Level.FINE, msg, t);
	}

	public void info(String msg) {
		log(Level.INFO, msg, null);
	}

	public void warn(String msg) {
		log(Level.WARNING, msg, null);
	}

	public void warn(String msg, Throwable t) {
		log(Level.WARNING, msg, t);
	}

	public void error(String msg) {
		log(Level.SEVERE, msg, null);
	}

	public void error(String msg, Throwable t) {
		log(Level.SEVERE, msg, t);
	}

	/** Logs bytes sent or received, as ISO-8859-1 text. */
	public void comms(String msg, byte[] data) {
		if (logger.isLoggable(Level.FINE)) {
			log(Level.FINE, msg + (data == null ? "" : new String(data, StandardCharsets.ISO_8859_1)), null);
		}
	}

	private void log(Level level, String msg, Throwable t) {
		if (!logger.isLoggable(level)) {
			return;
		}
		Pattern p = mask;
		if (p != null && msg != null) {
			msg = p.matcher(msg).replaceAll("<$1$2>****</$1>");
		}
		logger.logp(level, logger.getName(), null, msg, t);
	}
}
