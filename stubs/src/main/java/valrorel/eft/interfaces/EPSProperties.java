// Stand-in for the payment host's EPSProperties: written from the PointUS core's calls.
package valrorel.eft.interfaces;

import java.util.Properties;
import java.util.TreeMap;

public class EPSProperties extends Properties {
	private static final long serialVersionUID = 1L;

	public boolean getBoolean(String key, boolean def) {
		String v = getProperty(key);
		if (v != null) {
			v = v.trim();
			if (v.equalsIgnoreCase("true")) {
				return true;
			}
			if (v.equalsIgnoreCase("false")) {
				return false;
			}
		}
		return def;
	}

	public int getInteger(String key, int def) {
		try {
			String v = getProperty(key);
			return v == null ? def : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public long getLong(String key, long def) {
		try {
			String v = getProperty(key);
			return v == null ? def : Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	@Override
	public synchronized String toString() {
		return new TreeMap<>(this).toString();
	}
}
