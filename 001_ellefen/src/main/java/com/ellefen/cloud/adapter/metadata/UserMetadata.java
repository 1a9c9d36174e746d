/*
 * Reads one User element: its name and defaultSchema attributes, then each child, which must be a
 * UseSchema element, into an array kept in document order. MetadataConfig copies the default
 * schema and this array from the first user when it adds the requested default user.
 */
package com.ellefen.cloud.adapter.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * User description in the config document
 */
public class UserMetadata extends XmlElementReader {
	
	static String revision = "$Revision: #2 $";  //$NON-NLS-1$

	private String defaultSchema;
	private UseSchemaMetadata[] useSchemas;

	/** 
	 * Reads the user element from the config file
	 */
	final void readUser(XMLStreamReader reader) throws XMLStreamException
	{
		name = reader.getAttributeValue(null, "name");
		defaultSchema = reader.getAttributeValue(null, "defaultSchema");
		ArrayList<UseSchemaMetadata> schemaList = new ArrayList<UseSchemaMetadata>();
		// The loop ends at the User end tag because readUseSchema consumes each child through its
		// own end tag.
		int event = reader.next();
		while (event != XMLStreamConstants.END_ELEMENT) {
			if (event == XMLStreamConstants.START_ELEMENT) {
				// Fill in schema elements.
				requireElement(reader, "UseSchema");
				UseSchemaMetadata schema = new UseSchemaMetadata();
				schema.readUseSchema(reader);
				schemaList.add(schema);
			}
			event = reader.next();
		}
		useSchemas = new UseSchemaMetadata[schemaList.size()];
		schemaList.toArray(useSchemas);
	}

	public UseSchemaMetadata[] getUseSchemas() {
		return useSchemas;
	}

	public void setUseSchemas(UseSchemaMetadata[] useSchemas) {
		this.useSchemas = useSchemas;
	}

	public void setDefaultSchema(String defaultSchema) {
		this.defaultSchema = defaultSchema;
	}

	public String getDefaultSchema() {
		// Without a defaultSchema attribute, the first UseSchema's name is used; e.g. UseSchema
		// SALES then PUBLIC gives SALES.
		if (defaultSchema != null) {
			return defaultSchema;
		}
		if (useSchemas.length > 0) {
			return useSchemas[0].getName();
		}
		return null;
	}
}
