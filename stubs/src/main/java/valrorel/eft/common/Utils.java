// Stand-in for the payment host's Utils helpers: written from the PointUS core's calls.
package valrorel.eft.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;

public final class Utils {
	private static final EPSLogger log = EPSLogger.getEPSLogger(Utils.class);

	private Utils() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNullOrEmpty(byte[] b) {
		return b == null || b.length == 0;
	}

	/** Loads file (instance folder, else class path), then applies key=value init parameters, then the host's properties. */
	public static EPSProperties setConfigProperties(String file, String[] initParameters, EPSProperties hostProperties) {
		EPSProperties props = new EPSProperties();
		try (InputStream in = open(file)) {
			if (in != null) {
				props.load(in);
			} else {
				log.warn("configuration file not found: " + file);
			}
		} catch (IOException e) {
			log.error("failed to read " + file, e);
		}
		if (initParameters != null) {
			for (String parameter : initParameters) {
				int eq = parameter == null ? -1 : parameter.indexOf('=');
				if (eq > 0) {
					props.setProperty(parameter.substring(0, eq).trim(), parameter.substring(eq + 1).trim());
				}
			}
		}
		if (hostProperties != null) {
			props.putAll(hostProperties);
		}
		return props;
	}

	/** Opens name from the instance folder if it exists there, else from the class path; null when neither has it. */
	private static InputStream open(String name) throws IOException {
		File file = new File(EFTLink.INSTANCE_ROOT(), name);
		if (file.isFile()) {
			return new FileInputStream(file);
		}
		return Utils.class.getClassLoader().getResourceAsStream(name);
	}

	public static String decodeDeviceRequestAction(int action, int inputId) {
		String name;
		switch (action) {
		case 3: name = "CONFIRM"; break;
		case 4: name = "MENU"; break;
		case 5: name = "TEXT INPUT"; break;
		case 6: name = "NUMERIC INPUT"; break;
		case 20: name = "VALIDATE CARD"; break;
		case 30: name = "PRINT"; break;
		case 40: name = "DISPLAY"; break;
		case 42: name = "CUSTOMER QUESTION"; break;
		case 44: name = "CAPTURE"; break;
		default: name = "UNKNOWN"; break;
		}
		return action + " " + name + (inputId >= 0 ? " input " + inputId : "");
	}
}
