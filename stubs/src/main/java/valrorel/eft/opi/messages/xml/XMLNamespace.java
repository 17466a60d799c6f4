// Stand-in for the payment host's XML namespace (the type XMLElement.getNamespace() returns): written from the PointUS core's calls.
package valrorel.eft.opi.messages.xml;

import org.jdom2.Namespace;

public class XMLNamespace {
	final Namespace namespace;

	XMLNamespace(Namespace namespace) {
		this.namespace = namespace;
	}

	/** "" for a default namespace. */
	public String getPrefix() {
		return namespace.getPrefix();
	}
}
