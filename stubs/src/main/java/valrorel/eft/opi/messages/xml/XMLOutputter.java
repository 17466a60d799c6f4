// Stand-in for the payment host's XML outputter, over JDOM2: written from the PointUS core's calls.
package valrorel.eft.opi.messages.xml;

import java.io.IOException;
import java.io.Writer;

import org.jdom2.output.Format;

public class XMLOutputter {
	public enum TextMode {
		NORMALIZE
	}

	private TextMode textMode;
	private String encoding = "UTF-8";

	XMLOutputter() {
	}

	public void setTextMode(TextMode textMode) {
		this.textMode = textMode;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/** Writes a document (with declaration) or an element (just the element), then flushes the writer. */
	public void output(XMLElement xml, Writer writer) throws IOException, XMLException {
		Format format = Format.getRawFormat().setEncoding(encoding);
		if (textMode == TextMode.NORMALIZE) {
			format.setTextMode(Format.TextMode.NORMALIZE);
		}
		org.jdom2.output.XMLOutputter out = new org.jdom2.output.XMLOutputter(format);
		if (xml.document != null) {
			out.output(xml.document, writer);
		} else {
			out.output(xml.element, writer);
		}
		writer.flush();
	}
}
