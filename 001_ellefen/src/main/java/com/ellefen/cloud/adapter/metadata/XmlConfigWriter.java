/*
 * Wraps a StAX writer and indents output by tracking element depth. startDocument must be called
 * first, since it creates the writer; each startElement is paired with endElement or
 * endIndentedElement, and attributes must follow a start or empty element before any other output.
 * endDocument finishes, flushes and closes the writer.
 */
package com.ellefen.cloud.adapter.metadata;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.adapter.ErrorFactory;

/**
 * Stax writer for generating simple XML config documents
 */
public abstract class XmlConfigWriter {

	static String revision = "$Revision: #3 $"; //$NON-NLS-1$
	private XMLStreamWriter writer;
	
	/**
	 * Entry n is a line break and n tabs, so depth may range from 0 to 7; a start or empty element
	 * at depth 8 would index past the array.
	 */
	private static final String[] INDENTS = new String[]{
		"\n",
		"\n\t",
		"\n\t\t",
		"\n\t\t\t",
		"\n\t\t\t\t",
		"\n\t\t\t\t\t",
		"\n\t\t\t\t\t\t",
		"\n\t\t\t\t\t\t\t",
	};
	
	private int depth;
	protected final ErrorFactory parent;

	public XmlConfigWriter(ErrorFactory parent){
		this.parent = parent;
	}

	public void startDocument(OutputStream outputStream) throws XMLStreamException {
		writer = AdapterSupport.newXmlOutputFactory().createXMLStreamWriter(outputStream, "UTF-8");
		writer.writeStartDocument();
	}

	public void writeNamespace(String prefix, String namespaceUri) throws XMLStreamException {
		writer.writeNamespace(prefix, namespaceUri);
	}

	public void startElement(String elementName) throws XMLStreamException {
		writer.writeCharacters(INDENTS[depth]);
		writer.writeStartElement(elementName);
		depth++;
	}

	public void endElement() throws XMLStreamException {
		// Ends inline with no line break, which suits elements holding text.
		depth--;
		writer.writeEndElement();
	}

	/**
	 * Writes a line break and indentation before the end tag
	 */
	public void endIndentedElement() throws XMLStreamException {
		// Depth drops before indenting so the end tag lines up with its start tag; e.g. after one
		// startElement depth is 1, falls to 0, and the tag gets a bare line break.
		--depth;
		writer.writeCharacters(INDENTS[depth]);
		writer.writeEndElement();
	}

	public void writeEmptyElement(String elementName) throws XMLStreamException {
		// Depth stays unchanged since an empty element has no end tag.
		writer.writeCharacters(INDENTS[depth]);
		writer.writeEmptyElement(elementName);
	}

	public void writeAttribute(String localName, String value)
			throws XMLStreamException {
		writer.writeAttribute(localName, value);
	}

	public void writeQualifiedAttribute(String prefix, String namespaceUri,
			String localName, String value) throws XMLStreamException {
		writer.writeAttribute(prefix, namespaceUri, localName, value);
	}

	public void writeIntAttribute(String localName, int value)
			throws XMLStreamException {
		writer.writeAttribute(localName, Integer.toString(value));
	}

	public void writeBooleanAttribute(String localName, boolean value)
			throws XMLStreamException {
		String boolVal = (value) ? "true" : "false";
		writer.writeAttribute(localName, boolVal);
	}

	public void writeText(String text) throws XMLStreamException {
		writer.writeCharacters(text);
	}
	
	public void endDocument() throws XMLStreamException {
		writer.writeEndDocument();
		writer.flush();
		// Closing the StAX writer leaves outputStream open, so the caller still owns and closes
		// it.
		writer.close();
	}
}
