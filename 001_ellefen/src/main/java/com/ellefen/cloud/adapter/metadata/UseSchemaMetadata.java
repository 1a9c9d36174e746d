package com.ellefen.cloud.adapter.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * reader for the element describing a schema a user may access
 */
public class UseSchemaMetadata extends XmlElementReader {
	static String revision = "$Revision: #1 $";  //$NON-NLS-1$

	private String password;
	private String mode;

	/** 
	 * Reads the UseSchema element from the config file
	 */
	final void readUseSchema(XMLStreamReader reader)
			throws XMLStreamException {
		name = reader.getAttributeValue(null, "name");
		mode = reader.getAttributeValue(null, "mode");
		// A missing mode attribute defaults to "clear".
		if( mode == null ){
			mode = "clear";
		}
		int event = reader.next();
		while (event != XMLStreamConstants.END_ELEMENT) {
			if (event == XMLStreamConstants.START_ELEMENT) {
				// Only Password children are allowed; if several appear, the last one's text is
				// kept.
				requireElement(reader, "Password");
				password = readText(reader);
			}
			event = reader.next();
		}
	}
}
