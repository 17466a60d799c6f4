// Stand-in for the payment host's XML factory, over JDOM2: written from the PointUS core's calls.
package valrorel.eft.opi.messages.xml;

import java.io.IOException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

public final class XMLFactory {
	private XMLFactory() {
	}

	/** A new empty document. */
	public static XMLElement createXMLElement() {
		return new XMLElement(new Document());
	}

	/** A new element. */
	public static XMLElement createXMLElement(String name) {
		return new XMLElement(new Element(name));
	}

	/** Parses source into a document; DTDs are refused. */
	public static XMLElement createXMLElement(InputSource source) throws IOException, XMLException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		builder.setExpandEntities(false);
		try {
			return new XMLElement(builder.build(source));
		} catch (JDOMException e) {
			throw new XMLException("cannot parse XML: " + e.getMessage(), e);
		}
	}

	public static XMLOutputter createXMLOutputter() {
		return new XMLOutputter();
	}
}
