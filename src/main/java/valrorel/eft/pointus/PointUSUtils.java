package valrorel.eft.pointus;

import java.util.List;
import java.util.Locale;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.EPSProduct;

/**
 * Assorted utility functions
 */
public final class PointUSUtils {

	private PointUSUtils() {
		// intentionally do nothing
	}

	/**
	 * Turn a PointUS card entry mode text into the equivalent EFTLink card entry mode.
	 * 
	 * @param cardEntryMode the PointUS card entry mode text
	 * @return the equivalent card entry mode, 0 if unknown
	 */
	public static int toEftlinkCardEntryMode(final String cardEntryMode) {

		// Null, empty and unrecognised texts all give 0.
		int eftLinkCardEntryMode = 0;

		if (!Utils.isNullOrEmpty(cardEntryMode)) {

			// Trim and Locale.ENGLISH upper-casing let " chip read " match regardless of the
			// default locale.
			final String upperCaseCardEntryMode = cardEntryMode.trim().toUpperCase(Locale.ENGLISH);

			switch (upperCaseCardEntryMode) {
			case "CHIP READ":
				eftLinkCardEntryMode = 3;
				break;
			case "CONTACTLESS":
				eftLinkCardEntryMode = 4;
				break;
			// FSWIPE and SWIPED both map to 2.
			case "FSWIPE":
				eftLinkCardEntryMode = 2;
				break;
			case "SWIPED":
				eftLinkCardEntryMode = 2;
				break;
			case "KEYED":
				eftLinkCardEntryMode = 1;
				break;
			default:
				eftLinkCardEntryMode = 0;
			}
		}

		return eftLinkCardEntryMode;
	}

	/**
	 * Helper function to determine if an {@link EPSProduct} has an associated discount.
	 * <p>
	 * Note the discount is unknown only that a discount has been applied.
	 * 
	 * @param product the product to check
	 * @return true if product has a discount, false otherwise.
	 */
	public static boolean hasDiscount(final EPSProduct product) {

		// Either value null gives false. Equal values give false, and compareTo ignores scale, so
		// 10.0 and 10.00 are equal. Original 10.00 with value 8.00 gives true.
		if (product != null && product.getValue() != null && product.getOriginalValue() != null) {
			return product.getOriginalValue().compareTo(product.getValue()) > 0;
		}
		return false;
	}

	/**
	 * Check if the given result codes  list contains the given valid result code
	 * @param resultCodes the result codes to check
	 * @param resultCodeToCheck the checked result code
	 * @return true if contains, false otherwise
	 */
	public static boolean containsResultCode(final List<String> resultCodes, int resultCodeToCheck) {
		
		if (resultCodes != null && !resultCodes.isEmpty()) {
			for (String resultCode : resultCodes) {
				try {
					
					// Non-numeric entries are skipped rather than failing the whole check. For
					// example " 5" with a space does not parse and never matches 5.
					final int resultCodeInt = Integer.parseInt(resultCode);
					
					if (resultCodeInt == resultCodeToCheck) {
						return true;
					}
					
				} catch (NumberFormatException e) {
					// do nothing
				}
			}
		}
		return false;
	}
}
