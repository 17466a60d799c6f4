// Stand-in for the payment host's XML exception: written from the PointUS core's calls.
package valrorel.eft.opi.messages.xml;

public class XMLException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
