package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.metadata.ColumnSet;
import com.ellefen.cloud.adapter.metadata.NativeColumn;
import com.ellefen.cloud.adapter.mongodb.schemainfo.DocumentTable;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonTypeCode;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonTypeConverter;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.FieldName;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.sql.types.SqlTypeInfo;

import java.nio.charset.StandardCharsets;

/**
 * One field of a collection as the SQL engine sees it: the column a native column reference
 * resolves to. It is built from the field's schema definition (a schema tool column), and keeps
 * the dotted path of the field in the documents, so "address.city" is the field city of the
 * embedded document address. A field that holds arrays is expanded into rows through the child
 * table that holds its elements.
 */
public class MongoColumn implements NativeColumn {

	private final CollectionInfo collection;
	private final MongoColumn parentColumn;
	private final String name;
	private final String simpleName;
	private final String fullName;
	private final BsonTypeCode type;
	private final MongoDbType nativeType;
	private final int nativeSize;
	private final int actualSize;
	private final int sqlType;
	private final boolean key;
	private final boolean identity;
	private final boolean derived;
	private final boolean arrayElement;
	private final boolean linkField;
	private final boolean excluded;
	private CollectionInfo childColumns;

	/** The name of the enclosing field, or null for a top-level field. */
	public final String parentName;

	/** The dotted path of the field, as the bytes a document lookup compares. */
	public final FieldName path;

	MongoColumn(CollectionInfo collection, MongoColumn parentColumn, Column definition) {
		this.collection = collection;
		this.parentColumn = parentColumn;
		this.name = definition.getMappedName();
		this.simpleName = definition.getSimpleName();
		this.fullName = definition.getNativeName();
		this.parentName = (null == parentColumn) ? null : parentColumn.fullName;
		byte[] bytes = fullName.getBytes(StandardCharsets.UTF_8);
		this.path = new FieldName(bytes, 0, bytes.length);

		String typeName = BsonTypeConverter.getTypeName((byte) definition.getNativeType());
		this.type = BsonType.fromBsonName(typeName).getBsonTypeCode();
		this.sqlType = definition.getSqlTypeCode();
		// The definition holds the JDBC code; the type table holds the host's (BIGINT 25, binary 61).
		this.nativeType = MongoDbType.findByNameAndSqlType(typeName, SqlTypeInfo.fromJdbcType(sqlType));
		this.nativeSize = definition.getPrecision();
		this.actualSize = (null == definition.getMappedLength()) ? nativeSize : definition.getMappedLength().intValue();
		this.key = definition.isPrimaryKey();
		this.identity = definition.isRowid();
		this.derived = definition.isDerived();
		this.linkField = definition.hasForeignKey();
		this.excluded = !definition.isVisible();
		this.arrayElement = (definition instanceof DocumentTable) && ((DocumentTable) definition).isArrayElement();
	}

	void setChildColumns(CollectionInfo childColumns) {
		this.childColumns = childColumns;
	}

	public String getName() {
		return name;
	}

	public String getSimpleName() {
		return simpleName;
	}

	/** The dotted path of the field, e.g. "address.city". */
	public String getFullName() {
		return fullName;
	}

	public String getPath() {
		return fullName;
	}

	public String getPathName() {
		return fullName;
	}

	public String getAliasPath() {
		return fullName;
	}

	/** The name the generated expressions give this column's value. */
	public String getAlias() {
		return name;
	}

	/** The flattened column name, which joins the path parts with the separator. */
	public String getFlatName() {
		return name;
	}

	/**
	 * The path of the nearest enclosing array field, whose elements the rows of this column's
	 * table are; null for a field that lies in no array.
	 */
	public String getParentPath() {
		for (MongoColumn parent = parentColumn; null != parent; parent = parent.getParent()) {
			if (parent.isArray()) {
				return parent.getFullName();
			}
		}
		return null;
	}

	public FieldName getKey() {
		return path;
	}

	public MongoColumn getParent() {
		return parentColumn;
	}

	public MongoColumn getParentColumn() {
		return parentColumn;
	}

	public CollectionInfo getCollection() {
		return collection;
	}

	public CollectionInfo getTable() {
		return collection;
	}

	/** The table holding the elements of an array field; no columns for other fields. */
	public ColumnSet getChildColumns() {
		return (null == childColumns) ? NO_COLUMNS : childColumns;
	}

	private static final ColumnSet NO_COLUMNS = new ColumnSet() {
		@Override
		public int getColumnCount() {
			return 0;
		}

		@Override
		public NativeColumn getColumn(int index) {
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}
	};

	public BsonTypeCode getType() {
		return type;
	}

	public BsonTypeCode getValueType() {
		return type;
	}

	public SqlTypeInfo getTypeInfo() {
		return new SqlTypeInfo(sqlType, BsonTypeCode.ARRAY == type);
	}

	public boolean isArray() {
		return BsonTypeCode.ARRAY == type;
	}

	/** True for embedded documents and arrays, whose values are documents. */
	public boolean isComplex() {
		return BsonTypeCode.ARRAY == type || BsonTypeCode.OBJECT == type;
	}

	public boolean isSingleValued() {
		return BsonTypeCode.ARRAY != type;
	}

	/** True for an array field whose elements are read as the rows of a child table. */
	public boolean isNested() {
		return null != childColumns;
	}

	/** True for a field of a child table that lies below the array the table unwinds. */
	public boolean isUnnested() {
		return collection.isUnwound() && null != parentColumn;
	}

	/** True for the array field a child table unwinds. */
	public boolean isUnwound() {
		return collection.isUnwound() && isArray();
	}

	/** The path of the array a child table unwinds, or null. */
	public String getUnwindField() {
		return isUnwound() ? fullName : null;
	}

	public boolean isKey() {
		return key;
	}

	public boolean isIdentity() {
		return identity;
	}

	/** True for a column the schema tool generated, such as a child table's generated id. */
	public boolean isDerived() {
		return derived;
	}

	public boolean isVirtual() {
		return derived;
	}

	/** True for the foreign key column that links a child table to its parent. */
	public boolean isLinkField() {
		return linkField;
	}

	/** True for a column the schema definition hides. */
	public boolean isExcluded() {
		return excluded;
	}

	/** True for a field found as an element of an array. */
	public boolean isArrayElement() {
		return arrayElement;
	}

	/** The handler that reads this column's values. */
	ValueMapper getHandler() {
		return nativeType.converter;
	}

	@Override
	public int getTypeIndex() {
		return nativeType.typeId;
	}

	@Override
	public int getNativeSize() {
		return nativeSize;
	}

	@Override
	public int getActualSize() {
		return actualSize;
	}

	@Override
	public int getSqlType() {
		return sqlType;
	}

	@Override
	public int getScale() {
		return (null == nativeType.scale) ? 0 : nativeType.scale.intValue();
	}
}
