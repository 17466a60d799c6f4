// Stand-in for the payment host's OPI session (what getSession() returns) and its static helpers: written from the PointUS core's calls.
package valrorel.eft.opi.messages;

import java.awt.Point;
import java.util.Locale;

public class OPISession {
	/*
	 * Signature codec ("3ba"): each point is 3 characters of the base64url alphabet below, 6 bits each,
	 * 18 bits = x (9 bits, 0..511) then y (9 bits, 0..511); a pen-up (stroke break) is "~~~" = Point(-1,-1).
	 */
	static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
	static final String PEN_UP = "~~~";

	private boolean background;
	private String requestSubType;

	/** CREDIT 1, DEBIT 2, GIFT 8, digits as the number, else 0. */
	public static int parseCardCategory(String category) {
		if (category == null) {
			return 0;
		}
		String c = category.trim().toUpperCase(Locale.ROOT);
		switch (c) {
		case "CREDIT": return 1;
		case "DEBIT": return 2;
		case "GIFT": return 8;
		default: return c.matches("\\d{1,9}") ? Integer.parseInt(c) : 0;
		}
	}

	/** The points of an encoded signature (see the codec above); null when it is not in that form. */
	public static Point[] decodeSignature(String encoded) {
		if (encoded == null) {
			return null;
		}
		String s = encoded.replaceAll("\\s", "");
		if (s.length() % 3 != 0) {
			return null;
		}
		Point[] points = new Point[s.length() / 3];
		for (int i = 0; i < points.length; i++) {
			String group = s.substring(3 * i, 3 * i + 3);
			if (group.equals(PEN_UP)) {
				points[i] = new Point(-1, -1);
				continue;
			}
			int bits = 0;
			for (char ch : group.toCharArray()) {
				int v = ALPHABET.indexOf(ch);
				if (v < 0) {
					return null;
				}
				bits = (bits << 6) | v;
			}
			points[i] = new Point(bits >> 9, bits & 0x1FF);
		}
		return points;
	}

	public boolean isBackground() {
		return background;
	}

	/** A preselected admin action (e.g. "REGISTER"), or null. */
	public String getRequestSubType() {
		return requestSubType;
	}

	public void setRequestSubType(String requestSubType) {
		this.requestSubType = requestSubType;
	}
}
