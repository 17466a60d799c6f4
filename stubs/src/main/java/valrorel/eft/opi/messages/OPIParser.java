// Stand-in for the payment host's OPI parser, signature encoding only: written from the PointUS core's calls.
package valrorel.eft.opi.messages;

import java.awt.Point;

public final class OPIParser {
	private OPIParser() {
	}

	/** Encodes points as OPISession.decodeSignature reads them; x and y are clamped to 0..511, null or (-1,-1) is a pen-up. */
	public static String encodeSignature(Point[] points) {
		if (points == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(points.length * 3);
		for (Point p : points) {
			if (p == null || (p.x == -1 && p.y == -1)) {
				sb.append(OPISession.PEN_UP);
				continue;
			}
			int bits = (clamp(p.x) << 9) | clamp(p.y);
			sb.append(OPISession.ALPHABET.charAt(bits >> 12)).append(OPISession.ALPHABET.charAt((bits >> 6) & 0x3F))
					.append(OPISession.ALPHABET.charAt(bits & 0x3F));
		}
		return sb.toString();
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(511, v));
	}
}
