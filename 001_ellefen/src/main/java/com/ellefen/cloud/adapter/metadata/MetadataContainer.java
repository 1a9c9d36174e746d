package com.ellefen.cloud.adapter.metadata;

import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.error.AdapterException;

/**
 * Base class entities that contain one or more sub-items. As the native metadata of a data source
 * its items are the schemas, and the type getters describe the native types, by 1-based id.
 */
public abstract class MetadataContainer extends XmlElementReader {
	static String revision = "$Revision: #9 $"; //$NON-NLS-1$

	private NamedMetadata[] items = new NamedMetadata[0];
	private Boolean enabled = false;
	private SchemaMetadata metaDataFactory;

	protected MetadataContainer() {
	}

	/**
	 * A container for the native metadata of the given schema definition, which may be null.
	 */
	protected MetadataContainer(SchemaMetadata metaDataFactory) {
		this.metaDataFactory = metaDataFactory;
	}

	public SchemaMetadata getMetaDataFactory() {
		return metaDataFactory;
	}
	
	public int getCount() {
		// Valid getItem indices run from 0 to getCount() - 1; any other index throws
		// ArrayIndexOutOfBoundsException.
		return items.length;
	}

	public NamedMetadata getItem(int index) {
		return items[index];
	}

	public void setSchemas(ArrayList<NamedMetadata> schemas) {
		items = schemas.toArray(new NamedMetadata[schemas.size()]);
	}

	/**
	 * The item with the given name, or null.
	 */
	public NamedMetadata findSchema(String name) {
		for (NamedMetadata item : items) {
			if (null != item.getName() && item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Writes the native metadata file. The base holds no file format and writes nothing.
	 */
	public void write(OutputStream os) throws AdapterException {
	}

	protected void writeNamespaces(XMLStreamWriter w) throws XMLStreamException {
	}

	/**
	 * A new, empty item of this container.
	 */
	protected NamedMetadata createSchema() {
		return null;
	}

	/**
	 * Builds the native metadata from the data source of a session.
	 */
	protected void createNativeMetaData(AdapterSupport connection) throws AdapterException {
	}

	protected void initializeNativeMetaData(AdapterSupport connection, boolean keepEmptyTables) throws AdapterException {
	}

	/**
	 * Applies the schema definitions of the configuration to the items.
	 */
	protected void applyConfigRules(ArrayList<Schema> schemaDefs) throws AdapterException {
	}

	public int getValueTypeCount() {
		return 0;
	}

	public String getValueTypeName(int ordinal) {
		return null;
	}

	public int getTypeCount() {
		return 0;
	}

	public int getTypeId(int ordinal) {
		return ordinal + 1;
	}

	public String getTypeName(int typeId) {
		return null;
	}

	public int getSqlType(int typeId) {
		return 0;
	}

	public Integer getPrecision(int typeId) {
		return null;
	}

	public Integer getNullable(int typeId) {
		return null;
	}

	public String getCreateParams(int typeId) {
		return null;
	}

	public Boolean getCaseSensitive(int typeId) {
		return null;
	}

	public Boolean getUnsigned(int typeId) {
		return null;
	}

	public Boolean getFixedPrecScale(int typeId) {
		return null;
	}

	public Boolean getAutoIncrement(int typeId) {
		return null;
	}

	public String getLocalTypeName(int typeId) {
		return null;
	}

	public Integer getMinimumScale(int typeId) {
		return null;
	}

	public Integer getMaximumScale(int typeId) {
		return null;
	}

	public Integer getRadix(int typeId) {
		return null;
	}

	public Integer getBaseKind(int typeId) {
		return null;
	}

	public Integer getColumnSize(NativeColumn column) {
		return null;
	}

	public Integer getDecimalDigits(NativeColumn column) {
		return null;
	}

	public int getNativeFormat() {
		return 0;
	}

	public String getIdColumnName() {
		return null;
	}

	public String getNativeFilePath() {
		return null;
	}

	public String getBuildId() {
		return null;
	}
}
