/*
 * Writes a version 1 Database configuration document of the kind MetadataConfig.load reads. It
 * holds one User, who defaults to the configured schema and may use it and PUBLIC, then the
 * configured Schema with optional ConfigOptions, SessionOptions and a SchemaView holding each
 * given schema's own XML, then a local PUBLIC Schema. writeConfig runs these steps in that fixed
 * order between startDocument and endDocument, and turns any XMLStreamException into an
 * AdapterException.
 */
package com.ellefen.cloud.adapter.metadata;

import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import com.ellefen.cloud.adapter.ErrorFactory;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.error.AdapterException;

/**
 * Writer for generating a simple schema file
 */
public class DatabaseConfigWriter extends XmlConfigWriter {
	
	static String revision = "$Revision: #2 $"; //$NON-NLS-1$

	public DatabaseConfigWriter(ErrorFactory parent) {
		super(parent);
	}
	
	public void writeConfig(String adapterTypeName, String userName, String schemaName,
			String optionsString, String configOption, List<Schema> arrayList, OutputStream outputStream)
			throws AdapterException {
		try {
			startDocument(outputStream);
			startElement("Database");
			writeNamespace(null, "http//vendor.example/cloud/config");
			// MetadataConfig.load rejects any version other than 1, so this value must stay in
			// step with it.
			writeIntAttribute("version", 1);
			writeUser(userName, schemaName);
			writeSchema(schemaName, adapterTypeName, optionsString, configOption, arrayList);
			writePublicSchema();
			endIndentedElement();
			endDocument();
		} catch (XMLStreamException e) {
			throw ErrorFactory.fromXmlException(e);
		}
	}


	private final void writeUser(String userName, String schemaName) throws XMLStreamException {
		startElement("User");
		writeAttribute("name", userName);
		writeAttribute("defaultSchema", schemaName);
		// Attributes written after writeEmptyElement attach to that empty element, so each
		// writeAttribute must directly follow its UseSchema call.
		writeEmptyElement("UseSchema");
		writeAttribute("name", schemaName);
		writeEmptyElement("UseSchema");
		writeAttribute("name", "PUBLIC");
		endIndentedElement();
	}

	private final void writePublicSchema() throws XMLStreamException {
		writeEmptyElement("Schema");
		writeAttribute("name", "PUBLIC");
		writeAttribute("type", "local");
	}


	private final void writeSchema(String schemaName, String adapterTypeName,
			String sessionOptions, String configOptions, List<Schema> viewDefinitions) throws XMLStreamException, AdapterException {
		startElement("Schema");
		writeAttribute("name", schemaName);
		writeAttribute("type", adapterTypeName);
		// A null or empty option string writes no element; ConfigOptions comes before SchemaView
		// because SchemaMetadata.readViews takes the uppercaseidentifiers setting from options
		// already read.
		if(configOptions != null && configOptions.length()>0){
			startElement("ConfigOptions");
			writeText(configOptions);
			// Plain endElement adds no whitespace after the option text, so the text reads back
			// unchanged.
			endElement();
		}
		if(sessionOptions != null && sessionOptions.length()>0){
			startElement("SessionOptions");
			writeText(sessionOptions);
			endElement();
		}
		if(viewDefinitions != null && viewDefinitions.size()>0){
			startElement("SchemaView");
			writeIntAttribute("version", 1);
			for (Schema schema : viewDefinitions) {
				schema.writeXml(this);
			}
			endIndentedElement();
		}
		endIndentedElement();
	}

}
