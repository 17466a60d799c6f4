// Stand-in for the payment host's display text registry: written from the PointUS core's calls.
package valrorel.eft.common.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;

public final class Text {
	private static final EPSLogger log = EPSLogger.getEPSLogger(Text.class);
	private static final Pattern TOKEN = Pattern.compile("TXT_[A-Z0-9_]+");
	private static final Map<String, String> texts = new ConcurrentHashMap<>();

	private Text() {
	}

	/** Adds the texts of Lang<DisplayLanguage>_<core>.properties, from the instance folder or else the class path. */
	public static void add(String core, EPSProperties props) {
		String language = props == null ? "EN" : props.getProperty("DisplayLanguage", "EN");
		String name = "Lang" + language + "_" + core + ".properties";
		File file = new File(EFTLink.INSTANCE_ROOT(), name);
		try (InputStream in = file.isFile() ? new FileInputStream(file) : Text.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				log.warn("text file not found: " + name);
				return;
			}
			Properties p = new Properties();
			p.load(in);
			for (String key : p.stringPropertyNames()) {
				texts.put(key, p.getProperty(key));
			}
		} catch (IOException e) {
			log.error("failed to read " + name, e);
		}
	}

	/** Replaces every TXT_ token in s by its text; unknown tokens stay as they are. */
	public static String translate(String s) {
		if (s == null) {
			return null;
		}
		Matcher m = TOKEN.matcher(s);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(texts.getOrDefault(m.group(), m.group())));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
