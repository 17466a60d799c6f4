// Stand-in for the payment host's display text registry: written from the PointUS core's calls.
package valrorel.eft.common.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.EPSProperties;

public final class Text {
	private static final Pattern TOKEN = Pattern.compile("TXT_[A-Z0-9_]+");
	private static final Map<String, String> texts = new ConcurrentHashMap<>();

	private Text() {
	}

	/** Adds the texts of Lang<DisplayLanguage>_<core>.properties, from the instance folder or else the class path. */
	public static void add(String core, EPSProperties props) {
		String language = props == null ? "EN" : props.getProperty("DisplayLanguage", "EN");
		String name = "Lang" + language + "_" + core + ".properties";
		// the same lookup as the settings: the instance folder, else the class path
		EPSProperties p = Utils.setConfigProperties(name, null, null);
		for (String key : p.stringPropertyNames()) {
			texts.put(key, p.getProperty(key));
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
