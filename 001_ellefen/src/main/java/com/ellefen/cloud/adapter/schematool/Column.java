/*
 * Models one column of a schema-tool table as an abstract node that subclasses specialize. It
 * carries the mapped SQL type and native type, key and foreign-key flags, array flags, and a
 * histogram of Bucket bins that addValue fills through the subclass's bucketIndex and
 * updateBucket. Child columns form a tree that is searched, hidden and flattened depth first.
 * readXml and writeXml move the same attributes to and from one Column element, and readExtraXml
 * and writeExtraXml are hooks for subclass data.
 */
package com.ellefen.cloud.adapter.schematool;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.adapter.metadata.XmlConfigWriter;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.sql.SqlTypes;
import com.ellefen.cloud.sql.store.IntegerCache;

public abstract class Column extends SchemaObject
{
	static  String revision = "$Revision: #7 $";
	
	//	- Default type info
	protected String  sqlType;
	/**
	 * Kept in step with sqlType: a null sqlType gives Types.VARCHAR, any other value gives
	 * SqlTypes.getTypeCode of it.
	 */
	protected int     sqlTypeCode;
	protected int     nativeType;
	protected int     precision;
	protected Integer mappedLength;	//	- May be null
	protected String  nativeTypeName;  

	private String  simpleName;
	protected boolean primaryKey;
	protected boolean rowid;
	protected String  fkTable;
	protected String  fkColumn;
	protected boolean normalizedArray;
	protected boolean arrayMember;

	/**
	 * Null until getMaxDisplayLength first runs; nothing in this class resets it.
	 */
	private Long maxDisplayLength;

	/**
	 * Null until setArraySize is called, or until copyProperties copies it with cached stats.
	 */
	protected Integer arraySize = null;
	
	// For array members the middle part of the native name is replaced with "#"
	public String getAbbreviatedName() {
		// Only array members that have a parent are abbreviated here; the result is stored in
		// abbreviatedName, so later calls return the stored value.
		if(arrayMember && getParent()!=null) {
			String natName = getNativeName();
			StringBuilder abbreviatedNatNameBuilder = new StringBuilder();
			try {
				// With limit 3 the last piece keeps any further dots: orders.items.price gives
				// orders.#.price, a.b.c.d gives a.#.c.d, and a name without dots gives
				// name.#.name.
				String[] tableArr = natName.split ("\\.", 3);
				abbreviatedNatNameBuilder.append(tableArr[0]);
				abbreviatedNatNameBuilder.append(".#.");
				abbreviatedNatNameBuilder.append(tableArr[tableArr.length-1]);
				abbreviatedName = abbreviatedNatNameBuilder.toString();
			}
			catch (Exception e) {} 
		}
		return abbreviatedName;
	}
	
	public void setAbbreviatedName(String name) {
		abbreviatedName = name;
	}
	
	private String abbreviatedName;
  
	public Integer getArraySize() { return arraySize; }
	public void setArraySize(int size) { arraySize = size; }

	protected int elementTotal = 0;
	protected int currentSize = 0;
	public int  getElementTotal() { return elementTotal; }
	public void setElementTotal(int elementTotal) { this.elementTotal = elementTotal; }

	public int  getCurrentSize() { return currentSize; }
	public void setCurrentSize(int currentSize) { this.currentSize = currentSize; }

	//	- Binning Info
	protected Bucket[] buckets;
	protected int      bucketCount;
	
	public Column(String name, String simpleName, int bins, boolean uppercase)
		throws AdapterException
		{
		super(name, uppercase);
		bucketCount = bins;
		// The array starts with bins empty slots; initBuckets must fill every slot, since addValue
		// and getMaxDisplayLength use each entry.
		buckets     = new Bucket[bucketCount];
		// initBuckets and toNativeType run inside this constructor, before any subclass field
		// initializer, so they can rely only on state set by the superclass and the lines above.
		initBuckets();
		sqlType     = "VARCHAR";
		sqlTypeCode = SqlTypes.getTypeCode(sqlType);
		nativeType  = toNativeType(this.sqlTypeCode);
		this.simpleName = simpleName;
		
		// nativeName was set by the superclass constructor, so the abbreviated name starts as the
		// full native name.
		abbreviatedName = nativeName;

  }
	public String getSimpleName() {
		return simpleName;
	}
	
	
	public boolean isNormalizedArray() {
		return normalizedArray;
	}
	public void setNormalizedArray(boolean normalizedArray) {
		this.normalizedArray = normalizedArray;
	}

	public void setArrayMember(boolean arrayMember) {
		this.arrayMember = arrayMember;
	}

	public boolean isArrayMember() {
		return arrayMember;
	}

	public int getPrecision() {
		return precision;
	}

	/**
	 * Largest bucket display length, or 0 when there are no buckets. For lengths 3, 7 and 5 it is
	 * 7. The value is computed once and cached, so later addValue calls do not change it.
	 */
	public long getMaxDisplayLength()
	{
		if(null == maxDisplayLength) {
			long max=0;
			for(Bucket b : buckets) {
				long t = b.getMaxDisplayLength();
				if(t > max) max = t;
			}
			maxDisplayLength = new Long(max);
		}
		return maxDisplayLength.longValue();
	}

	
	public Integer getMappedLength() {
		return mappedLength;
	}
	public void setMappedLength(int mappedLen) {
		// Stored boxed, so getMappedLength returns non-null from now on.
		this.mappedLength = IntegerCache.valueOf(mappedLen);
	}

	public int    getBucketCount()
  {
    return bucketCount;
  }

	public Bucket getBucket(int index)
  {
    return buckets[index];
  }

	public void   setSqlType(String mappedSqlType)
		throws AdapterException
	{ 
		this.sqlType = mappedSqlType;
		// A null type falls back to VARCHAR without consulting SqlTypes.
		this.sqlTypeCode = null == mappedSqlType ? Types.VARCHAR : SqlTypes.getTypeCode(this.sqlType);
	}

	public String getSqlType()
  {
    return sqlType;
  }

	public int    getSqlTypeCode()
	{
		return sqlTypeCode;
	}
	
	public int    getNativeType()
  {
    return nativeType;
  }

	public boolean isPrimaryKey()
	{
		return primaryKey;
	}
	
	public void    setPrimaryKey(boolean value)
	{
		primaryKey = value;
	}

	public boolean isRowid()
	{
		return rowid;
	}
	
	public void    setRowid(boolean value)
	{
		rowid = value;
	}

	public boolean hasForeignKey()
	{
		return     (null != fkTable) 
				&& (0    != fkTable.length())
				&& (null != fkColumn) 
				&& (0    != fkColumn.length());
	}

	public String getFkTable()
	{
		return fkTable;
	}

	public String getFkColumn()
	{
		return fkColumn;
	}
	
	public void setForeignKey(String table, String column)
	{
		fkTable  = table;
		fkColumn = column;
	}


	/**
	 * o must be a Column. With includecachedStats the histogram, element total and array size come
	 * along too; currentSize and the cached display length are not copied.
	 */
	public void copyProperties(SchemaObject o, boolean includecachedStats)
	{
		Column c    = (Column) o;
		sqlType     = c.sqlType;
		sqlTypeCode = c.sqlTypeCode;
		if(includecachedStats)	
		{
			// The buckets array is shared, not copied, so later addValue calls on either column
			// update the same Bucket objects.
			shareBuckets(c);
			elementTotal = c.elementTotal;
			arraySize	= c.arraySize;
		}		
		nativeType 	  = c.nativeType;
		precision    = c.precision;
		mappedLength = c.mappedLength;
		nativeTypeName = c.nativeTypeName;
		simpleName = c.simpleName;

		rowid        = c.rowid;		
		primaryKey   = c.primaryKey;
		fkTable      = c.fkTable;
		fkColumn     = c.fkColumn;		
		arrayMember	 = c.arrayMember;
		normalizedArray	 = c.normalizedArray;
		// Takes the source's parent as this column's parent.
		if(c.getParent() != null) 	setParent(c.getParent());
		// copyFrom takes the mapped name and the visibility flags; nativeName stays this column's
		// own.
		super.copyFrom(o);
	}

	public void shareBuckets(Column c)
	{
		// Both columns hold the same array reference after this call.
		buckets = c.buckets;
	}

	//	- Abstracts
	protected abstract void initBuckets();
	protected abstract int  bucketIndex(int typeCode);
	protected abstract int  toNativeType(int cloudType);
	public    abstract void reset();

	/**
	 * bucketIndex must return an index below bucketCount, or the array access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void addValue(int typeCode, int length)
  {
    Bucket b = buckets[bucketIndex(typeCode)];
    // The count is raised before updateBucket runs, so updateBucket sees the new count.
    b.count++;
    updateBucket(typeCode, b, length);
  }

	protected abstract void  updateBucket(int typeCode, Bucket bucket, int length);
	
	public abstract Column getParent();
	public abstract void setParent(Column c);

	public void readXml(XMLStreamReader r)
    throws XMLStreamException, AdapterException
	{
		// A missing visible attribute counts as true, which matches the constructor default.
		super.visible = readBooleanAttribute(r, null, "visible",     true);
			
		sqlType           = r.getAttributeValue(null, "mappedSqlType"  );
		// A missing mappedSqlType leaves sqlType null with code VARCHAR, and writeXml then omits
		// the attribute.
		sqlTypeCode = null == sqlType ? Types.VARCHAR : SqlTypes.getTypeCode(this.sqlType);

		String ml = r.getAttributeValue(null, "mappedLength");
		try { 
			// Integer.parseInt throws NumberFormatException for a missing or non-numeric value, so
			// mappedLength then keeps its earlier value.
			mappedLength = Integer.parseInt(ml); 
		}
		catch(NumberFormatException x) {}
		
		nativeTypeName = r.getAttributeValue(null, "mappedNativeTypeName");
		parentField = r.getAttributeValue(null, "parentField");

		rowid    = readBooleanAttribute(r, null, "rowid", false);
		primaryKey    = readBooleanAttribute(r, null, "primaryKeyCol", false);
		fkTable    = r.getAttributeValue(null, "fkTable");
		fkColumn   = r.getAttributeValue(null, "fkColumn");
		normalizedArray    = readBooleanAttribute(r, null, "isNormalizedArray", false);
		arrayMember    = readBooleanAttribute(r, null, "isArrayMember", false);
		
		// The reader still sits on the Column start tag here, so subclasses can read further
		// attributes.
		readExtraXml(r);
		// skip any nested elements up to the end of this column element
		int event = r.next();
		while(event != XMLStreamConstants.END_ELEMENT)
		{
			if(event == XMLStreamConstants.START_ELEMENT)
			{
				boolean done = false;
				// For Column, A, B/, /A, /Column: A sets depth 1, B raises it to 2, its end lowers
				// it to 1, the end of A reaches 0, and the outer loop then stops at the end of
				// Column.
				int depth    = 1;
				while(! done)
				{
					int ev = r.next();
					if(ev == XMLStreamConstants.START_ELEMENT) depth++;
					if(ev == XMLStreamConstants.END_ELEMENT)
					{
						depth--;
						if(0 == depth) done = true;
					}
				}
			}
			// The loop leaves the reader on this column's end tag, so the caller's next call moves
			// past it.
			event = r.next();
		}
	}

	public void writeXml(XmlConfigWriter w)
		throws XMLStreamException
	{
		// Containers open an element that endIndentedElement closes below; other columns are
		// written as one empty element.
		if(isContainer())
		{
			w.startElement("Column");
		}
		else
		{
			w.writeEmptyElement("Column");
		}
		if(null != super.mappedName) w.writeAttribute("mappedName", super.mappedName);
		w.writeAttribute("nativeName", super.nativeName);
		if(null != simpleName) w.writeAttribute("simpleName", simpleName);
		w.writeBooleanAttribute("visible",   super.visible);
		
		if(null != nativeTypeName) w.writeAttribute("mappedNativeTypeName", this.nativeTypeName);
		
		if(null != sqlType)
      w.writeAttribute("mappedSqlType", sqlType);
		
		
		if(null != mappedLength)
			w.writeIntAttribute("mappedLength", mappedLength.intValue());
		// rowid and primaryKeyCol are written only when true, since readXml defaults both to
		// false.
		if(rowid)
			w.writeBooleanAttribute("rowid", rowid);

		if(primaryKey)
			w.writeBooleanAttribute("primaryKeyCol", primaryKey);
		
		// The foreign key is written only when both parts are set, so readXml gets both or
		// neither.
		if(null != fkTable && null != fkColumn)
		{
		  w.writeAttribute("fkTable",  fkTable);
		  w.writeAttribute("fkColumn", fkColumn);
		}
		
		if(true == normalizedArray)
			w.writeBooleanAttribute("isNormalizedArray", true);
		
		if(true == arrayMember)
			w.writeBooleanAttribute("isArrayMember", true);
		Column parent = getParent();
		// A live parent's native name takes precedence over a parentField value read from XML.
		if(parent!=null) {
			w.writeAttribute("parentField", parent.getNativeName());
		}
		else if(parentField!=null) {
			w.writeAttribute("parentField", parentField);
		}

		
		writeExtraXml(w);
		
		if(isContainer())
		{
			w.endIndentedElement();
		}
	}

	public void writeExtraXml(XmlConfigWriter w)
  	throws XMLStreamException
  {
	}
	
	public void        readExtraXml(XMLStreamReader x)
		throws XMLStreamException
	{
	}
	
	public boolean isContainer()
	{
		return false;
	}	

	public boolean      hasChildren()
	{
		// Unlike getChildren, this does not allocate a list.
		return (children != null) ? ! children.isEmpty() : false;
	}
	public ArrayList<Column> getChildren()
	{
		// Never returns null, which lets callers test isEmpty directly.
		if(null == children) 
			children = new ArrayList<Column>();
		return children;
	}

	public void      prepare() { }
	protected ArrayList<Column> children;

	//	- Tree
	public void   addChild(Column child)
	{
		if(null == children) 
			children = new ArrayList<Column>();
		children.add(child);
	}

	public Column findChild(String name)
	{
		return findChild(name, true);
	}

	/**
	 * Depth-first preorder: each child is matched before its own subtree, and a whole subtree is
	 * searched before the next sibling.
	 */
	public Column findChild(String name, boolean useNativeName)
	{
		if (children==null) return null;
		for (Column c : children) {
			if(useNativeName) {
				if(c.getNativeName().equals(name))
					return c;
			} else {
				if(c.getMappedName().equals(name))
					return c;
			}
			Column cc = c.findChild(name, useNativeName);
			if(cc!=null)	return cc;
		}
		return null;
	}

	/**
	 * Hides every descendant at any depth; this column's own visibility is left as it is.
	 */
	public void hideChildren() 
	{

		if(null == children) return;
		for (Column c : children) {
			c.setVisible(false);
			c.hideChildren();
		}
	}
	
	 /**
	  * Holds the parentField attribute read from XML; writeXml uses it only when getParent returns
	  * null.
	  */
	 private String  parentField;

	 /**
	  * Schema.normalize calls this with the column's children and a depth, and adds the returned
	  * tables to the schema.
	  */
	 public abstract ArrayList<Table> resolveTables(AdapterSupport adapter, Schema schema, Table parent, List<Column> children, int depth ) throws AdapterException;
	 
	 public abstract void bind(Column col) throws AdapterException;

	 /**
	  * Does nothing by default; subclasses may override it.
	  */
	 public void   gatherCounts(Column child) {}

	 /**
	  * True for columns the tool generated rather than found in the documents.
	  */
	 public abstract boolean isDerived();

}
