// Stand-in for the payment host's FormattedXML (XML bytes and their encoding): written from the PointUS core's calls.
package valrorel.eft.opi;

import java.io.StringReader;
import java.nio.charset.Charset;

import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class FormattedXML {
	private final byte[] bytes;
	private final String encoding;

	public FormattedXML(byte[] data, String encoding) {
		this.bytes = data;
		this.encoding = encoding;
	}

	public FormattedXML(byte[] data) {
		this(data, "ISO-8859-1");
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getText() {
		return new String(bytes, Charset.forName(encoding));
	}

	/** The XML indented for reading; the input itself when it does not parse. */
	public static String prettyPrint(String xml) {
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder.setExpandEntities(false);
			return new XMLOutputter(Format.getPrettyFormat()).outputString(builder.build(new StringReader(xml)));
		} catch (Exception e) {
			return xml;
		}
	}
}
