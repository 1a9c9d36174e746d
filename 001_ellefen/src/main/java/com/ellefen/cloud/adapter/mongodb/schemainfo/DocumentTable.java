package com.ellefen.cloud.adapter.mongodb.schemainfo;

import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.adapter.mongodb.BsonType;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonTypeConverter;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.FieldName;
import com.ellefen.cloud.adapter.schematool.Bucket;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.SchemaObject;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.sql.SqlTypes;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class DocumentTable extends com.ellefen.cloud.adapter.schematool.Column {
	
	static String revision = "$Revision: #14 $";
	
	protected HashMap<FieldName, DocumentTable> childMap;
	
	private DocumentTable parent;
	
	private boolean generated;
	
	private String normalBase;

	private boolean arrayElement;

	public DocumentTable(String nativeName, String simpleName, boolean upperCase) throws AdapterException {
		super(nativeName, simpleName, 21, upperCase);
	}

	@Override
	public void copyProperties(SchemaObject rhs, boolean includeChildren) {
		super.copyProperties(rhs, includeChildren);
		// rhs must be a DocumentTable, or the cast throws ClassCastException.
		generated = ((DocumentTable)rhs).generated;
	}

	@Override
	protected int bucketIndex(int qualifier) {
		// Masking with 0xff turns -1 into index 255, so negative qualifiers index the table
		// instead of throwing. 127 stays 127.
		return BsonTypeConverter.bucketIndexes[qualifier & 0xff];
	}

	@Override
	protected void initBuckets() {
		for (int i = 0; i < bucketCount; ++i) {
			buckets[i] = new com.ellefen.cloud.adapter.schematool.Bucket();
			buckets[i].setLabel(BsonTypeConverter.labelOf(BsonTypeConverter.bucketTypes[i]));
		}
	}

	/**
	 * Widen the bucket's sizes so that a value of the given type and length fits.
	 */
	@Override
	protected void updateBucket(int qualifier, com.ellefen.cloud.adapter.schematool.Bucket bucket, int nativeLen) {
		int first = 0;
		int upper = 0;
		switch (qualifier) {
		case -1:
			first = 11;
			upper = 0;
		break;
		case 1:
			first = 15 + 20 + 18;
			upper = 8;
		break;
		case 2:
			// For example, a native length of 10 widens the display length to 6.
			first = nativeLen - 4;
			upper = nativeLen;
		break;
		case 3:
			// For example, a native length of 10 gives a display length of 20.
			first = nativeLen << 1;
			upper = nativeLen;
		break;
		case 4:
			first = nativeLen << 1;
			upper = nativeLen;
		break;
		case 5:
		case 17:
			first = nativeLen << 1;
			upper = nativeLen;
		break;
		case 6:
			upper = 0;
			first = 0;
		break;
		case 7:
			first = 24;
			upper = 12;
		break;
		case 8:
			first = 5;
			upper = 1;
		break;
		case 9:
			first = 16 + 7;
			upper = 8;
		break;
		case 10:
			upper = 0;
			first = 0;
		break;
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			upper = 0;
			first = 0;
		break;
		case 16:
			first = 10;
			upper = 4;
		break;
		case 18:
			first = 19;
			upper = 8;
		break;
		case 127:
			first = 9 + 2;
			upper = 0;
		break;
		default:
		break;
		}

		// Sizes only ever grow, so the bucket keeps the largest display length and upper bound seen
		// so far.
		if (bucket.maxDisplayLength < first)
			bucket.maxDisplayLength = first;
		if (bucket.upperBound < upper)
			bucket.upperBound = upper;
	}

	/**
	 * Map an SQL type code to the MongoDb (MDB) native code.
	 * 
	 * @param typeCode
	 *            A standard JDBC type code.
	 * 
	 * @return The MDB-mapped type code.
	 */
	@Override
	protected int toNativeType(int typeCode) {
		int nativeType;
		switch (typeCode) {
		
		default:
			// Other types are converted to strings.
			nativeType = 2;
		break;
		case Types.BIGINT:
			nativeType = 18;
		break;
		case Types.LONGVARBINARY:
			nativeType = 5;
		break;
		case Types.VARBINARY:
			nativeType = 5;
		break;
		case Types.LONGVARCHAR:
			nativeType = 2;
		break;
		case Types.CHAR:
			nativeType = 2;
		break;
		case Types.INTEGER:
			nativeType = 16;
		break;
		case Types.DOUBLE:
			nativeType = 1;
		break;
		case Types.VARCHAR:
			nativeType = 2;
		break;
		case Types.BOOLEAN:
			nativeType = 8;
		break;
		case Types.DATE:
			nativeType = 9;
		break;
		case Types.TIMESTAMP:
			nativeType = 9;
		break;
		case Types.ARRAY:
			nativeType = 4;
		break;
		}
		return nativeType;
	}

	/**
	 * Recompute the SQL type from the bucket counts. Here we special-case
	 * single-typed columns.
	 */
	@Override
	public void reset() {
		int bucketTypeCount = 0;
		int mainIndex = 0;
		// First determine if we have a single type or not.
		for (int i = 0; i < buckets.length; ++i) {
			if (buckets[i].getCount() > 0) {
				++bucketTypeCount;
				mainIndex = i;
				// The scan stops at the second populated bucket. mainIndex is then read only when
				// exactly one bucket has values.
				if (bucketTypeCount > 1)
					break;
			}
		}
		// With no populated bucket at all, the else branch makes the column VARCHAR with a
		// precision of 8000.
		if (bucketTypeCount == 1) {
			String label = buckets[mainIndex].getLabel();
			nativeType = BsonTypeConverter.nativeTypeOf(label);
			BsonType bsonType = BsonType.fromBsonName(label);
			sqlTypeCode = bsonType.getSqlType(); 
			if (BsonType.DATE == bsonType) {
				sqlType = "TIMESTAMP";
				precision = mappedLength = bsonType.getPrecision();
			} else if (BsonType.OBJECT_ID == bsonType) {
				sqlType = SqlTypes.getTypeName(sqlTypeCode);
				precision = mappedLength = bsonType.getPrecision();
			} else if (Types.VARCHAR == sqlTypeCode) {
				// If we have a string type and the column length is
				// longer than 8000 characters, then always map it out
				// as a large object.
				if (8000L < getMaxDisplayLength()) {
					sqlTypeCode = Types.LONGVARCHAR;
					sqlType = "LONGVARCHAR";
					precision = mappedLength = 16777204;
				} else {
					sqlType = SqlTypes.getTypeName(sqlTypeCode);
					precision = mappedLength = new Integer(8000);
				}
			} else {
				sqlType = SqlTypes.getTypeName(sqlTypeCode);
				precision = mappedLength = bsonType.getPrecision();
			}
		} else {
			sqlType = "VARCHAR";
			sqlTypeCode = Types.VARCHAR;
			nativeType =  toNativeType(sqlTypeCode);
			precision = new Integer(8000);
			mappedLength = precision;
		}
	}

	@Override
	public void prepare() {
		if (null != childMap) {
			// The loop iterates over a copy of the values, so changes to childMap made during
			// addChild cannot disturb it.
			for (DocumentTable child : new ArrayList<DocumentTable>(childMap.values())) {
				// Each child's type is recomputed before its own children are prepared.
				child.reset();
				child.prepare();
				addChild(child);
			}
		}
	}
	
	/**
	 * Set the column that contains this one.
	 */
	@Override
	public void setParent(Column parentColumn) {
		parent = (DocumentTable) parentColumn;
	}

	@Override
	public DocumentTable getParent() {
		return parent;
	}
	
	public void setNormalBase(String s) {
		normalBase = s;
	}

	public HashMap<FieldName, DocumentTable> getChildMap() {
		// The map is created lazily, so this method never returns null.
		if (null == childMap)
			childMap = new HashMap<FieldName, DocumentTable>();
		return childMap;
	}

	public boolean isNested() {
		return arrayMember;
	}

	public boolean isOnlyKeyed() {
		// The result is true only when an array value was seen and every bucket except the one for
		// native type 4 is empty.
		if (!isNested())
			return false;
		for (int i = 0; i < bucketCount; ++i) {
			if (i != bucketIndex(4) && 0 < buckets[i].getCount()) {
				return false;
			}
		}
		return true;
	}

	public boolean hasValueColumns() {
		for (int i = 0; i < bucketCount; ++i) {
			// The buckets for native types 4 and 3 do not count as values.
			if (i != bucketIndex(4) && i != bucketIndex(3) && 0 < buckets[i].getCount()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void addValue(int typeCode, int length) {
		// Remember that an array value was seen
		if (4 == typeCode) {
			arrayMember = true;
		}
		super.addValue(typeCode, length);
	}

	@Override
	public boolean isRowid() {
		return rowid;
	}

	public boolean isGenerated() {
		return generated;
	}

	public void setGenerated(boolean generated) {
		this.generated = generated;
	}

	@Override
	public boolean isDerived() {
		return generated;
	}

	/**
	 * Marks a field found as an element of an array.
	 */
	public void setArrayElement(boolean arrayElement) {
		this.arrayElement = arrayElement;
	}

	/**
	 * True for a field found as an element of an array.
	 */
	public boolean isArrayElement() {
		return arrayElement;
	}
	
	private final Column createGeneratedId(MongoDbSession session, Table table) throws AdapterException {
		// This name is always upper case, whatever upperCase says. For example, "items" becomes
		// "ITEMS_GENERATED_ID".
		String simpleAndNativeName = this.getSimpleName().toUpperCase() + "_GENERATED_ID";
		DocumentTable generatedId =  (DocumentTable) session.getSchemaEntry(simpleAndNativeName, simpleAndNativeName);
		generatedId.setGenerated(true);
		generatedId.setMappedName(simpleAndNativeName);
		generatedId.setVisible(true);
		generatedId.setUseNativeName(false);
		// As the table's rowid, this column is the one collectTables later chooses as the FK
		// source for deeper tables.
		generatedId.setRowid(true);
		generatedId.setPrimaryKey(true);
		generatedId.reset();
		table.addColumn(generatedId);
		return generatedId;
	}

	@Override
	public ArrayList<Table> resolveTables(AdapterSupport adapter, Schema schema, Table table, List<Column> children, int depth) throws AdapterException {
		ArrayList<Table> resolvedTables = new ArrayList<Table>();
		collectTables(resolvedTables, depth, 0,  (MongoDbSession) adapter, schema, table, children, new Stack<Column>());
		return resolvedTables;
	}
	
	public void collectTables(ArrayList<Table> resolvedTables, int limit, int depth, MongoDbSession session, Schema schema, Table srcTable, List<Column> children, Stack<Column> containers) throws AdapterException {
		
		// The depth counts nesting levels. The first call arrives with 0, so this level is 1.
		++depth;
				
		// Set up the table name and an FK column.
		//
		// The inner table is computed from the source table name, and the path of this column
		String mappedInnerTableName = srcTable.getMappedName() + '_' + getSimpleName();
		if (upperCase)
			mappedInnerTableName = mappedInnerTableName.toUpperCase();
		
		// We associate this entity with the parent's rowid column.
		DocumentTable fkColumn = null;
		// Only the first rowid column is used.
		for (Column column : srcTable.getColumns()) {
			if (column.isRowid()) {
				fkColumn = (DocumentTable) session.getSchemaEntry(column.getNativeName(), column.getSimpleName());
				fkColumn.copyProperties(column, true /* Deep */);
				// A generated column is named through mapped names on both sides, because its
				// native name equals its mapped name.
				if (fkColumn.isGenerated())
					fkColumn.setForeignKey(schema.getNativeName() + '.' + srcTable.getMappedName(), column.getMappedName());
				else
					fkColumn.setForeignKey(schema.getNativeName() + '.' + srcTable.getNativeName(), column.getNativeName());
				break;
			}
		}
		// Without a rowid in the source table, no table is produced for this column.
		if (null == fkColumn)
			return;
		
		// For example, source table "ORDERS" gives "ORDERS_ID".
		fkColumn.setMappedName(srcTable.getMappedName() + "_ID");
		if (fkColumn.isGenerated())
			fkColumn.setNativeName(fkColumn.getMappedName(), false);
		fkColumn.setUseNativeName(false);
		fkColumn.setVisible(true);

		// Begin by finding the table to which we will be adding this column. We might
		// need to create it.
		Table dstTable = null;
		boolean dstTableExists = false;
		for (Table candidate : resolvedTables) {
			if (candidate.getMappedName().equals(mappedInnerTableName)) {
				dstTable = candidate;
				break;
			}
		}
		// Here, if we've got the prospective dstTable and there's an FK on fkColumn,
		// we look for a column carrying that FK. If there is one, the table already exists.
		if (null != dstTable) {
			List<Column> dstColumns = dstTable.getColumns();
			String fkTableName = fkColumn.getFkTable();
			String fkColumnName = fkColumn.getFkColumn();
			if (null != fkTableName && null != fkColumnName) {
				for (Column column : dstColumns) {
					if (fkTableName.equals(column.getFkTable()) && fkColumnName.equals(column.getFkColumn())) {
						dstTableExists = true;
						break;
					}
				}
			}
		}
		
		// If the container table exists, then go looking in its column list to find
		// the array column.
		Column arrayColumn = null;
		if (dstTableExists) {
			ArrayList<Column> dstColumns = dstTable.getColumns();
			String dstColumnSimpleName = (upperCase ? getSimpleName().toUpperCase() : getSimpleName());
			for (Column column : dstColumns) {
				if (dstColumnSimpleName.equals(column.getMappedName())) {
					arrayColumn = column;
					break;
				}
			}
			
		} else {
			// Otherwise, create the destination table.
			dstTable = new Table(srcTable.getNativeName(), schema, null, upperCase);
			dstTable.setMappedName(mappedInnerTableName);
			dstTable.setUseNativeName(false);
			dstTable.setNativeType(false);
			// Add the FK column.
			dstTable.addColumn(fkColumn);
			resolvedTables.add(dstTable);
			// Set up the array column from this column
			arrayColumn = session.getSchemaEntry(this.getNativeName(), this.getSimpleName());
			arrayColumn.copyProperties(this, false);
			if (upperCase)
				arrayColumn.setMappedName(this.getSimpleName().toUpperCase());
			else
				arrayColumn.setMappedName(this.getSimpleName());
			arrayColumn.setVisible(true);
			arrayColumn.setUseNativeName(false);
			// Walk the containers, and construct a column to point to each of them
			if (!containers.isEmpty()) {
				for (Column container : containers) {
					Column eColumn = session.getSchemaEntry(container.getNativeName(), container.getSimpleName());
					eColumn.copyProperties(container, false);
					if (upperCase)
						eColumn.setMappedName(dstTable.uniqueName(container.getSimpleName().toUpperCase() + "_NEST"));
					else
						eColumn.setMappedName(dstTable.uniqueName(container.getSimpleName() + "_NEST"));
					eColumn.setVisible(false);
					eColumn.setUseNativeName(false);
					// Containers of native type 4 are marked as normalized arrays.
					if (4 == container.getNativeType()) {
						eColumn.setNormalizedArray(true);
					}
					dstTable.addColumn(eColumn);
				}
			}
		}

		// If we're accounting for a normalized nested, then handle that stuff here.
		if (this.isOnlyKeyed()) {
			if (!dstTableExists) {
				
				// Add a "generated ID" 
				DocumentTable generatedId = (DocumentTable) createGeneratedId(session, dstTable);
				// And have it "point up" to me because I am containing the value I hold in src table's ID now.
				generatedId.setNormalBase(this.getNativeName());
				
				// The FK column is no longer the key of the destination table
				fkColumn.setPrimaryKey(false);
				fkColumn.setRowid(false);
				// Bind the array column to this column's counts, and hide it if
				// all of this column's children are containers.
				arrayColumn.bind(this);
				arrayColumn.reset();
				arrayColumn.setNormalizedArray(true);
				boolean hideTheArray = true;
				// The array column stays visible if any child holds values directly.
				for (Column column : getChildren()) {
					if (!column.hasChildren()) {
						hideTheArray = false;
						break;
					}
				}
				if (hideTheArray) {
					arrayColumn.setVisible(false);
				}
				dstTable.addColumn(arrayColumn);
			}
			
			// This loop walks the children argument, not getChildren().
			for (Column column : children) {	
				if (column.hasChildren()) {
					collectPrefixedColumns(resolvedTables, limit, depth, session, schema, dstTable, (DocumentTable) column, column.getChildren(), null, this, containers);
				}				
			}
			
			for (Column column : dstTable.getColumns()) {
				// Columns copied from "_id" lose their key role, leaving the generated ID as the
				// only key.
				if (column.getNativeName().equals("_id")) {
					column.setRowid(false);
					column.setPrimaryKey(false);
				}
			}
			this.setNormalizedArray(true);
			// This early return skips the normal-base, child and array-column steps below.
			return;
		} 
		
		// Point the FK column at the nearest enclosing array column.
		if (null != arrayColumn) {
			// The walk follows parent links up from the array column. If no column in the chain
			// has native type 4, the FK's normal base stays unset.
			for (Column container = arrayColumn; null != container; container = container.getParent()) {
				if (4 == container.getNativeType()) {
					fkColumn.setNormalBase(container.getNativeName());
					break;
				}
			}
		} else {
			fkColumn.setNormalBase(this.getNativeName());
		}
		
		// If the keyed part of this is empty, then we do not want it to be seen, since it
		// is not containing any types in the child objects.
		if (!this.hasValueColumns() && null != arrayColumn) {
			arrayColumn.setVisible(false);
		}
		// Add the child columns to the destination table
		collectChildren(resolvedTables, session, schema, dstTable, this /* parent */, children, limit, depth, containers);
		
		// Add the array column unless the table already has it, or it has none.
		if (null != arrayColumn && null == dstTable.findColumn(arrayColumn.getNativeName())) {
			dstTable.addColumn(arrayColumn);
		}
	}
	
	private final void collectChildren(ArrayList<Table> resolvedTables, MongoDbSession session, Schema schema, Table dstTable, DocumentTable parentColumn, List<Column> children, int limit, int depth, Stack<Column> containers) throws AdapterException {
		collectFlatColumns(resolvedTables, session, schema, dstTable, parentColumn, children, parentColumn.getNativeName(), limit, depth, containers);		
	}

	private final void collectFlatColumns(ArrayList<Table> resolvedTables, MongoDbSession session, Schema schema, Table dstTable, DocumentTable rootColumn, List<Column> children, String basePrefix, int limit, int depth, Stack<Column> containers) throws AdapterException {

		for (Column parentColumn : children) {
			
			// Special case the nested containers.
			if (parentColumn.hasChildren() && (-1 == limit || depth < limit)) {
				// This pushes the current column, not the child, so each container's _NEST column
				// refers to an enclosing column.
				containers.push(this);
				((DocumentTable)parentColumn).collectTables(resolvedTables, limit, depth,  session, schema, dstTable, parentColumn.getChildren(), containers);
				containers.pop();
				continue;
			}
			
			Column newColumn = session.getSchemaEntry(parentColumn.getNativeName(), parentColumn.getSimpleName());
			newColumn.copyProperties(parentColumn, true /* Deep */);
			newColumn.setVisible(true);
			newColumn.setUseNativeName(false);
			
			// So here we're figuring out the real fully qualified column name
			// which will be tacked onto the destination table
			// We pull the native name from the root column, because it has the most
			// realistic view of its position in the tree.
			String prefixString = rootColumn.getNativeName();
			String mappedName;
			if (prefixString.length() > basePrefix.length()) {
				// Return the substring after the prefix, and exclude the top
				// level JSON name. Massage .s into _s.
				mappedName = prefixString.substring(basePrefix.length() + 1).replace(".", "_");
				// Next, tack that onto the front of the simple name, with an
				// underscore.
				mappedName += "_" + parentColumn.getSimpleName();
			} else {
				// The root is the base itself, so only the simple name is used.
				mappedName = parentColumn.getSimpleName();
			}
			
			if (upperCase)
				newColumn.setMappedName(mappedName.toUpperCase());
			else
				newColumn.setMappedName(mappedName);
			
			// Finally, check to see if there's something of the same name in our destination table.

			// If so, then we don't re-add
			boolean shouldAdd = true;
			for (Column column : dstTable.getColumns()) {
				if (column.getMappedName().equals(newColumn.getMappedName())) {
					// A column is skipped only when both its mapped and simple names match an
					// existing column.
					if (column.getSimpleName().equals(newColumn.getSimpleName())) {
						shouldAdd = false;
						break;
					}
				}
			}
			
			if (shouldAdd)
				dstTable.addColumn(newColumn);
			
			if (parentColumn.hasChildren()) {
				collectFlatColumns(resolvedTables, session, schema, dstTable, (DocumentTable) parentColumn, parentColumn.getChildren(), basePrefix, limit, depth, containers);
			}
		}
	}

	/**
	 * Recursively collect and rename any children as the concatenation of the prefix and the
	 * path of each child below the parent column.
	 */
	private final void collectPrefixedColumns(ArrayList<Table> resolvedTables, int limit, int depth, MongoDbSession session, Schema schema, Table dstTable, DocumentTable parentColumn, List<Column> children, String prefix, DocumentTable ownerColumn, Stack<Column> containers) throws AdapterException {
		for (Column child : children) {
			
			// Special case the nested containers.
			if (child.hasChildren() && (limit == -1 || depth < limit)) {
				containers.push(this);
				((DocumentTable)child).collectTables(resolvedTables, limit, depth,  session, schema, dstTable, child.getChildren(), containers);
				containers.pop();
				continue;
			}
			
			// So here we're figuring out the real fully qualified column name
			// which will be tacked onto the destination table
			// We pull the native name from the parent column.
			String prefixString = parentColumn.getNativeName();
			// Requires the child's native name to begin with the parent's native name plus one
			// separator. For example, parent "a.b" and child "a.b.c" give "c".
			String childPathFromParent = child.getNativeName().substring(prefixString.length() + 1);
			String mappedName;
			if (upperCase)
				// Replace the .'s, or rather, since this is JSON, the path separators,
				// with underscores, then upper-case the entire string.
				mappedName = childPathFromParent.replace(".", "_").toUpperCase();
			else
				// If we're not upper-casing, then we leave it naturally cased.
				mappedName = childPathFromParent.replace(".", "_");
			if (null != prefix)
				mappedName = prefix + "_" + mappedName;
				
			// First, create the new column
			Column newColumn = session.getSchemaEntry(child.getNativeName(), child.getSimpleName());
			newColumn.copyProperties(child, false /* Deep */);
			newColumn.setUseNativeName(false);
			newColumn.setMappedName(mappedName);
			newColumn.setVisible(true);
			// Tell the column that it is a member of an array.
			newColumn.setArrayMember(true);
			((DocumentTable) newColumn).gatherCounts(ownerColumn);
			newColumn.reset();

			// If we've already got this column in the destination table,
			// then we don't add it.
			boolean shouldAdd = true;
			for (Column column : dstTable.getColumns()) {
				if (column.getMappedName().equals(newColumn.getMappedName())) {
					if (column.getSimpleName().equals(newColumn.getSimpleName())) {
						shouldAdd = false;
						break;
					}
				}
			}
			
			if (shouldAdd)
				dstTable.addColumn(newColumn);
			
			// Finally, it's time to recurse.
			if (!child.getChildren().isEmpty()) {
				// The recursion passes this mapped name as the prefix, so grandchild "a.b.c.d"
				// under prefix "C" becomes "C_D".
				collectPrefixedColumns(resolvedTables, limit, depth, session, schema, dstTable, (DocumentTable) child, child.getChildren(), mappedName, ownerColumn, containers);
			}
		}
	}
	
	/**
	 * Reset the counts of this column, then accumulate into it the counts of the
	 * matching columns beneath the given outer table.
	 */
	@Override
	public void gatherCounts(Column table) {
		
		// First of all, set every count to zero.
		for (int i = 0; i < bucketCount; ++i)
			getBucket(i).setCount(0);
		DocumentTable outerTable = (DocumentTable) table;
		for (Column child : outerTable.getChildren()) {
			// This value does not depend on the child, and neither does the split below.
			int nativeInnerTableLength = outerTable.getNativeName().length() + 1;
			// The offset skips the outer column's native name and its separator. For example, an
			// outer name "items" gives an offset of 6, so a native name "items.x.y" yields "x.y"
			// and splits into "x" and "y". Without a dot after the offset, nothing is gathered and
			// every count stays zero.
			String[] splitAt = this.getNativeName().substring(nativeInnerTableLength).split("\\.", 2);
			if (2 == splitAt.length) {
				for (Column subChild : child.getChildren()) {
					((DocumentTable) subChild).accumulateCounts(nativeInnerTableLength, splitAt[1], this);
				}
			}
		}
	}

	/**
	 * Accumulate counts into the outer table from the children of the
	 * DocumentColumn
	 * 
	 * @param nativeNameOffset
	 *            Precomputed offset of the native name of the outer table.
	 * 
	 * @param nativeFKColumnName
	 *            The native name of the column that will serve as the pseudo foreign
	 *            key on the table into which we are going to accumulate the column
	 *            counts.
	 * 
	 * @param table
	 *            Table into which statistics from this column will go.
	 */
	public void accumulateCounts(int nativeNameOffset, String nativeFKColumnName, Column table) {
		// Get the path to the FK in this entity
		String[] splitAt = this.getNativeName().substring(nativeNameOffset).split("\\.", 2);
		if (2 == splitAt.length) {
			// If the bit past the outer table points to the parent foreign key, then
			// add the counts to those in the destination table.
			if (splitAt[1].equals(nativeFKColumnName)) {
				for (int i = 0; i < bucketCount; ++i) {
					Bucket b = table.getBucket(i);
					b.setCount(b.getCount() + this.getBucket(i).getCount());
				}
				// A matching column contributes its own counts and is not descended into.
				return;
			}
			if (hasChildren()) {
				// If the FK is not pointing here, then dig down, assuming that there's something
				// beneath this column.
				for (Column child : super.children) {
					DocumentTable column = (DocumentTable) child;
					column.accumulateCounts(nativeNameOffset, nativeFKColumnName, table);
				}
			}
		}
	}
	
	/**
	 * Sum the counts of each type found in the children of table into the
	 * bucket array of this column.
	 * 
	 * @param table
	 *            The column whose children supply the counts.
	 */
	@Override
	public void bind(Column table) throws AdapterException {
		
		// Set 'em all to zero
		for (int i = 0; i < bucketCount; ++i)
			getBucket(i).setCount(0);

		// Accumulate bucket type counts from all objects within table
		// into this column.
		for (Column child : table.getChildren()) {
			for (int i = 0; i < bucketCount; ++i)
				getBucket(i).setCount(getBucket(i).getCount() + child.getBucket(i).getCount());
		}
		
	}
	
	@Override
	public void readExtraXml(XMLStreamReader reader) throws XMLStreamException {
		// An absent normalBase attribute leaves the field null. Since writeExtraXml omits false
		// and null values, they read back unchanged.
		generated = readBooleanAttribute(reader, null, "generated", false);
		normalBase = reader.getAttributeValue(null, "normalBase");
	}

	@Override
	public void writeExtraXml(com.ellefen.cloud.adapter.metadata.XmlConfigWriter writer) throws XMLStreamException {
		if (generated) {
			writer.writeBooleanAttribute("generated", true);
		}
		if (null != normalBase) {
			writer.writeAttribute("normalBase", normalBase);
		}
	}
	
}
