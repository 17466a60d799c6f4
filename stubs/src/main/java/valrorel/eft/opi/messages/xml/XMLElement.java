// Stand-in for the payment host's XML node (one type for documents and elements), over JDOM2: written from the PointUS core's calls.
package valrorel.eft.opi.messages.xml;

import java.util.AbstractList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Wraps either a JDOM document or a JDOM element. Wrappers hold no state of their own (except a
 * document's root wrapper) and are equal when they wrap the same node, so re-wrapping is safe.
 * Element methods called on a document act on its root element.
 */
public class XMLElement {
	final Document document;
	final Element element;
	private XMLElement root;

	XMLElement(Document document) {
		this.document = document;
		this.element = null;
	}

	XMLElement(Element element) {
		this.document = null;
		this.element = element;
	}

	/* ---- document ---- */

	/** The document's root, the same object given to setRootElement; for an element, its document's root (or null). */
	public XMLElement getRootElement() {
		Document d = document();
		if (d == null || !d.hasRootElement()) {
			return null;
		}
		if (document == null) {
			return new XMLElement(d.getRootElement());
		}
		if (root == null || root.element != d.getRootElement()) {
			root = new XMLElement(d.getRootElement());
		}
		return root;
	}

	public void setRootElement(XMLElement rootElement) {
		if (document == null) {
			throw new IllegalStateException("not a document: " + element.getName());
		}
		document.setRootElement(rootElement.node());
		root = rootElement;
	}

	/** A document property; an element reads the properties of the document it is in (null when in none). */
	public Object getProperty(String name) {
		Document d = document();
		return d == null ? null : d.getProperty(name);
	}

	/** Sets a document property; an element sets it on the document it is in. */
	public void setProperty(String name, Object value) {
		Document d = document();
		if (d == null) {
			throw new IllegalStateException("element not in a document: " + element.getName());
		}
		d.setProperty(name, value);
	}

	/* ---- element ---- */

	public String getName() {
		return node().getName();
	}

	/** The text content; "" when there is none. */
	public String getText() {
		return node().getText();
	}

	public void setText(String text) {
		node().setText(text == null ? "" : text);
	}

	/** The first child with that name (in no namespace); null when there is none. */
	public XMLElement getChild(String name) {
		Element child = node().getChild(name);
		return child == null ? null : new XMLElement(child);
	}

	/** The children, as a live list: removing or adding changes this element. */
	public List<XMLElement> getChildren() {
		return new Children(node().getChildren());
	}

	/** The children with that name (in no namespace), as a live list. */
	public List<XMLElement> getChildren(String name) {
		return new Children(node().getChildren(name));
	}

	public void addChild(XMLElement child) {
		node().addContent(child.node());
	}

	/** The element's namespace; null when it is in none. */
	public XMLNamespace getNamespace() {
		Namespace ns = node().getNamespace();
		return ns == Namespace.NO_NAMESPACE ? null : new XMLNamespace(ns);
	}

	/** Moves the element (not its children) into namespace; null means no namespace. */
	public void setNamespace(XMLNamespace namespace) {
		node().setNamespace(namespace == null ? Namespace.NO_NAMESPACE : namespace.namespace);
	}

	/** A deep, detached copy. */
	@Override
	public XMLElement clone() {
		return document != null ? new XMLElement(document.clone()) : new XMLElement(element.clone());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XMLElement && ((XMLElement) o).document == document && ((XMLElement) o).element == element;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(document != null ? document : element);
	}

	/** This document, or the document this element is in (null when in none). */
	private Document document() {
		return document != null ? document : element.getDocument();
	}

	private Element node() {
		if (element != null) {
			return element;
		}
		if (!document.hasRootElement()) {
			throw new IllegalStateException("document has no root element");
		}
		return document.getRootElement();
	}

	/** A live view of a JDOM child list, wrapping on the way out and unwrapping on the way in. */
	private static final class Children extends AbstractList<XMLElement> {
		private final List<Element> list;

		Children(List<Element> list) {
			this.list = list;
		}

		@Override
		public XMLElement get(int index) {
			return new XMLElement(list.get(index));
		}

		@Override
		public int size() {
			return list.size();
		}

		@Override
		public XMLElement set(int index, XMLElement e) {
			return new XMLElement(list.set(index, e.node()));
		}

		@Override
		public void add(int index, XMLElement e) {
			list.add(index, e.node());
		}

		@Override
		public XMLElement remove(int index) {
			return new XMLElement(list.remove(index));
		}
	}
}
