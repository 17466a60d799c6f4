// Stand-in for the payment host's EFTLink constants: written from the PointUS core's calls.
package valrorel.eft.common;

public final class EFTLink {
	public static final String VERSION = "1.0";

	private EFTLink() {
	}

	/** The instance folder: system property eftlink.root, else the working directory. */
	public static String INSTANCE_ROOT() {
		return System.getProperty("eftlink.root", System.getProperty("user.dir"));
	}

	public static int getMonetaryDP() {
		return 2;
	}
}
