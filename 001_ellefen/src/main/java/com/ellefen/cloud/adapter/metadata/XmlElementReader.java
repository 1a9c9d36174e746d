package com.ellefen.cloud.adapter.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Abstract base class for StAX based XML file deserialization
 */
public abstract class XmlElementReader {
	static String revision = "$Revision: #6 $"; //$NON-NLS-1$

	/**
	 * Set by subclass readers from the element's name attribute; null until one of them runs.
	 */
	protected String name;
	
	public String getName() {
		return name;
	}

	/**
	 * Reads a boolean attribute, returning the default if the attribute doesn't exist
	 */
	protected static boolean readBooleanAttribute(XMLStreamReader reader, String namespaceUri, String name, boolean defaultVal)
		throws XMLStreamException
	{
		String stringVal = reader.getAttributeValue(namespaceUri, name);
		if( null == stringVal ){
			return defaultVal;
		} else {
			return Boolean.parseBoolean(stringVal);
		}
	}

	/**
	 * Reads an integer attribute, returning the default if the attribute doesn't exist
	 */
	public static int readIntAttribute(XMLStreamReader reader, String namespaceUri, String localName, int defaultVal)
			throws XMLStreamException {
		String stringVal = reader.getAttributeValue(namespaceUri, localName);
		if (null == stringVal) {
			return defaultVal;
		} else {
			// A present but non-numeric value throws NumberFormatException instead of falling back
			// to the default.
			return Integer.parseInt(stringVal);
		}
	}

	protected static void requireElement(XMLStreamReader reader, String elementName)
			throws XMLStreamException {
		// A null namespace means only the local name is checked, and the reader must sit on a
		// START_ELEMENT.
		reader.require(XMLStreamConstants.START_ELEMENT, null, elementName);
	}

	/**
	 * Reads all the text inside an element, including any coalescing of
	 * consecutive character event callbacks.
	 * 
	 * Returns null when there is no text in an element
	 */
	protected static String readText(XMLStreamReader reader)
			throws XMLStreamException {
		// Call with the reader on the start tag; on return it sits on an end tag. A single text
		// chunk is returned without building a StringBuilder.
		int event = reader.next();
		String text = null;
		StringBuilder accumulatedString = null;
		while (event != XMLStreamConstants.END_ELEMENT) {
			if (event == XMLStreamConstants.CHARACTERS) {
				if( null != text ){
					if( null == accumulatedString ){
						accumulatedString = new StringBuilder();
					}
					accumulatedString.append(text);
				}
				text = reader.getText();
			}
			event = reader.next();
		}
		if( null != accumulatedString ){
			accumulatedString.append(text);
			text = accumulatedString.toString();
		}
		return text;
	}
}
