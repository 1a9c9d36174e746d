/*
 * Walks the elements of one BSON embedded document or array inside a reply buffer, on behalf of
 * one column of a MongoDBReader. Cursors for deeper levels are chained through parent. readElement
 * moves the next cursor in the chain into the element it just read, through navigate. advance
 * steps that inner cursor first and moves this one only when the inner cursor has nothing left. A
 * cursor can also follow a previous cursor whose current element holds its data. count is the
 * current element index, and path is the dotted name used to find nested fields through a
 * FlatProjection.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.MongoColumn;
import com.ellefen.cloud.adapter.mongodb.MongoDBReader;
import com.ellefen.cloud.error.AdapterException;

import java.io.UnsupportedEncodingException;

public class DocumentCursor {
    public static String REVISION = "$Revision: #9 $";
    private byte[] buffer;
    private int offset;
    private int end;
    /**
     * positions[0] is the current element's type-byte offset and positions[1] its value offset,
     * both set by readElement; setBuffer reads [1] as a value start and [2] as its length.
     */
    private int[] positions = new int[3];
    private boolean atEnd;
    public FlatProjection reader;
    private String path;
    private String subPath;
    /**
     * The array position this cursor is limited to, or -1 for every element; set by parseIndex.
     */
    private int fieldIndex = -1;
    /**
     * Index of the current element: -1 before the first readElement, and one past the last once
     * advance reaches the end.
     */
    private int count;
    private FieldName nameBuffer;
    private FieldName cacheBuffer;
    private String fullName;
    /**
     * Set whenever the current element changes, so the next locate rebuilds the reader's name
     * hash.
     */
    private boolean dirty;
    private DocumentCursor parent = null;
    private MongoDBReader owner;
    MongoColumn field;
    /**
     * The cursor whose current element holds this cursor's data; reset sets it, and setBuffer
     * builds path from it.
     */
    private DocumentCursor previous;

    public DocumentCursor(MongoDBReader owner) {
        this.owner = owner;
    }

    public MongoColumn getField() {
        return field;
    }

    /**
     * Takes the normalized table path segment right after the field's own segments as an array
     * index. For example, the normalized path "a.2.b" with the field "a" gives 2; a path that is
     * too short or a non-numeric segment gives -1.
     */
    protected int parseIndex(MongoColumn field) {
        String[] normPathParts = field.getTable().getNormalizedPath().split("\\.");
        String[] fieldPathParts = field.getFullName().split("\\.");

        if (normPathParts.length <= fieldPathParts.length) {
            return -1;
        }
        try {
            int index = Integer.parseInt(normPathParts[fieldPathParts.length]);

            return index;
        }catch(NumberFormatException nfe) {
        }
        return -1;
    }

    public void reset(byte[] buffer, int[] positions, MongoColumn field, DocumentCursor previous) {
        this.field = field;
        String prefix = previous.getPath();
        this.previous = previous;
        String[] fieldPathParts = field.getFullName().split("\\.");
        String[] prefixParts = prefix.split("\\.");
        StringBuilder sb = new StringBuilder();

        // Skips the previous path's segments plus one more and joins the rest. For example, the
        // prefix "a" with the field "a.x.b.c" gives "b.c".
        for(int i = prefixParts.length + 1; i < fieldPathParts.length; i++) {
            sb.append(fieldPathParts[i]);
            if(i < fieldPathParts.length - 1)
                sb.append('.');
        }
        subPath = sb.toString();
        fieldIndex = parseIndex(field);
        // setBuffer builds path from previous and subPath, so both must be assigned before this
        // call.
        setBuffer(buffer, positions);
    }

    public void resetToField(byte[] buffer, int[] positions, MongoColumn field) {
        this.field = field;
        this.path = field.getFullName();
        setBuffer(buffer, positions);
        count = -1;
        this.fieldIndex = parseIndex(field);
    }

    public void resetBuffer(byte[] buffer, int[] positions) {
        this.field = null;
        this.path = "";
        setBuffer(buffer, positions);
    }

    protected void setBuffer(byte[] buffer, int[] positions) {
        // With a previous cursor, path becomes the previous path, its current index and subPath,
        // for example "a.3.b.c".
        if(previous != null)
            this.path = previous.getPath() + "." + previous.getCount() + "." + subPath;
        // Null positions mean the element is absent: the cursor is emptied and marked at its end,
        // so hasNext returns false.
        if(null == positions) {
            this.buffer = null;
            this.end = 0;
            this.offset = 0;
            this.atEnd = true;
        }else {
            this.buffer = buffer;
            this.offset = positions[1];
            // end is where the value ends; the 4 bytes skipped are the embedded document's int32
            // length, which leaves offset on the first element.
            this.end = this.offset + positions[2];
            this.offset += 4;
        }
        this.count = -1;
    }

    public void navigate(byte[] buffer, DocumentCursor descendant)
    throws AdapterException {
        String descendantPath = descendant.getPath() + "." + descendant.getCount();
        FieldName pathHash = new FieldName();
        pathHash.setValue(descendantPath);

        if(null != reader) {
            reader.setBuffer(buffer);
            MongoColumn parentColumn = field.getParentColumn();
            // When this cursor's column sits inside an array element, the descendant's current
            // element is itself the value to walk.
            if(null != parentColumn && parentColumn.isArrayElement()) {
                this.setBuffer(buffer, descendant.getPositions());
                return;
            }
            // Removes the descendant's field name and its dot, then the next segment. For example,
            // the field "a.x.b.c" under the descendant "a" yields "b.c".
            String descendantFieldPath = field.getFullName().substring(descendant.getField().getFullName().length()+1);
            int firstDot = descendantFieldPath.indexOf('.');
            String subFieldPath = descendantFieldPath.substring(firstDot + 1);

            setBuffer(buffer,
                    reader.locate(descendant.getPositions(),
                            pathHash,
                    descendantPath,
                    subFieldPath));
        }else {
            // Before this cursor has a reader, the descendant resolves the field from its own
            // current element.
            setBuffer(buffer, descendant.locate(field));
        }
    }

    public boolean hasNext() {
        if(null != parent) { //if current is sub cursor, test if it has next first
            if(parent.hasNext()) {
                    return true;
            }else if(owner.parent != null && !owner.getFieldName().equals(owner.parent.getFieldName())) {
                return false;
            }
        }
        // More than one byte must remain, because the last byte of an embedded document is its
        // terminating zero.
        return null != buffer && end - offset > 1;
    }

    public boolean advance()
    throws AdapterException {
        alignToParent(); //if parent cursor has been advanced, align cursor to parent or super nested parent.
        if(null != parent && parent.hasNext() && parent.advance()) {
                return true;
        }
        boolean found = false;

        //if the parent cursors are all aligned, continue with its own buffer
        while(!found) {
            if(!hasNext()) {
                break;
            }else if(fieldIndex != -1 && count != -1 && (count+1) > fieldIndex) {
                offset = end-1;
                break;
            }
            else if(readElement())
                return true;
        }

        // count ends one past the last element read, and dirty forces locate to rebuild its name
        // hash.
        atEnd = true;
        count++;
        dirty = true;
        return false;
    }

    protected void alignToParent() throws AdapterException {
        // Moves the previous cursor forward until it reaches its fieldIndex, moving this cursor
        // into each element it passes.
        if(previous != null && previous.fieldIndex != -1) {
            while(previous.fieldIndex > previous.count) {
                previous.readElement();
                navigate(previous.buffer, previous);
            }
        }
        if(parent == null && fieldIndex != -1) {
            // Stops one short of fieldIndex so that the next readElement lands on it. For example,
            // fieldIndex 2 starting from count -1 reads elements 0 and 1. An array with fewer
            // elements stops at its end.
            while(fieldIndex > count + 1 && hasNext()) {
                readElement();
            }
        }
    }

    protected boolean readElement() throws AdapterException {
        positions[0] = offset;
        // A BSON element is a type byte, a zero-terminated name, then a value whose size valueSize
        // computes from the type.
        byte dataType = buffer[offset++];
        while(0 != buffer[offset++]) ;
        positions[1] = offset;
        offset += FlatProjection.valueSize(dataType, buffer, offset);
        count++;
        atEnd = false;
        dirty = true;
        
        if(null == reader)
            reader = new FlatProjection();
        // reader is rewrapped on each element so that later locate calls search inside that
        // element.
        reader.wrap(buffer, positions);

        if(null == parent) {
            return true;
        }else {
            // With an inner cursor, this element counts only if the inner cursor finds an element
            // in it; otherwise advance keeps reading.
            parent.navigate(buffer, this);
            if(parent.advance()) {
                return true;
            }
        }
        return false;
    }

    public int[] locate(MongoColumn field) throws AdapterException {
        if(atEnd)
            return null;
        // For an array-element column, the innermost cursor's current element is the value itself.
        if(field.isArrayElement()) {
            if(null != parent) {
                return parent.locate(field);
            }
            return positions;
        }
        byte dataType = buffer[positions[0]];
        // Only an embedded document (BSON type 3) or an array (type 4) can hold a named field.
        if(3 != dataType && 4 != dataType) {
            return null;
        }
        String fieldPath = field.getFullName();
        String[] fieldPathParts = fieldPath.split("\\.");
        String[] cursorPathParts = path.split("\\.");
        StringBuilder sb = new StringBuilder();
        int i;
        
        // Same derivation as in reset, but relative to this cursor's own path.
        for(i = cursorPathParts.length + 1; i < fieldPathParts.length; i++) {
            sb.append(fieldPathParts[i]);
            if(i < fieldPathParts.length - 1)
                sb.append('.');
        }
        String subFieldPath = sb.toString();
        
        // If the field lies under an inner cursor's path, that cursor resolves it.
        if(null != parent && (path + "." + count + "." +subFieldPath).startsWith(parent.getPath())) {
            return parent.locate(field);
        }

        if(null == reader)
            reader = new FlatProjection();
        
        // The name hash is rebuilt only after the current element has changed; repeated lookups in
        // one element reuse it.
        if(dirty) {
            reader.wrap(buffer, positions);
            if(null == nameBuffer)
                nameBuffer = new FieldName();
            if(field.isArrayElement()) {
                fullName = path + "." + count;
            }else
                fullName = path; 

            byte[] fullNameBytes = null;
            try {
                fullNameBytes = fullName.getBytes("UTF-8");
            } catch(UnsupportedEncodingException e) {
            }
            nameBuffer.set(fullNameBytes, 0, fullNameBytes.length);
            reader.setNameHash(nameBuffer, positions);
            if(null == cacheBuffer)
                cacheBuffer = new FieldName();
            dirty = false;
        }
        return reader.locate(positions, nameBuffer, fullName, subFieldPath);
    }
    
    /**
     * Like locate, but the sub-path is given directly and there is no delegation for array
     * elements or inner cursors.
     */
    public int[] locateByName(String subFieldPath) throws AdapterException {
        if(atEnd)
            return null;
        byte dataType = buffer[positions[0]];
        if(3 != dataType && 4 != dataType) {
            return null;
        }
        
        if(null == reader)
            reader = new FlatProjection();
        
        if(dirty) {
            reader.wrap(buffer, positions);
            if(null == nameBuffer)
                nameBuffer = new FieldName();
            fullName = path; 

            byte[] fullNameBytes = null;
            try {
                fullNameBytes = fullName.getBytes("UTF-8");
            } catch(UnsupportedEncodingException e) {
            }
            nameBuffer.set(fullNameBytes, 0, fullNameBytes.length);
            reader.setNameHash(nameBuffer, positions);
            if(null == cacheBuffer)
                cacheBuffer = new FieldName();
            dirty = false;
        }
        return reader.locate(positions, nameBuffer, fullName, subFieldPath);
    }

    public int[] getPositions() {
        return positions;
    }

    public DocumentCursor getRoot() {
        // Follows parent to the last cursor in the chain.
        if(null == parent)
            return this;
        return parent.getRoot();
    }

    public int getCount() {
        return count;
    }

    public String getIndexPath() {
        if(null != parent) {
            // Lists the outermost index first. For example, count 2 with a parent count of 0 gives
            // "2,0".
            return count + ","+parent.getIndexPath();
        } else {
            return Integer.toString(count);
        }
    }

    /**
     * Same as getIndexPath, but leaves out the innermost cursor's count.
     */
    public String getChildIndexPath() {
        if(null == parent) {
            return "";
        }
        if(parent.hasParent()) {
            return count + "," + parent.getChildIndexPath();
        }else {
            return Integer.toString(count);
        }
    }
    
    public boolean hasParent() {
        return null != parent; 
    }
    
    public String getPath() {
        return path;
    }

    public int getDepth() {
        // Counts the cursors from this one to the end of the chain; a lone cursor has depth 1.
        if(null == parent)
            return 1;
        return 1 + parent.getDepth();
    }
    
    public void setParent(DocumentCursor cursor) {
        // A new parent is attached at the far end of the chain, so it becomes the innermost
        // cursor.
        if(null == parent) {
            parent = cursor;
        }else
            parent.setParent(cursor);
    }
    
    /**
     * Writes counts from this cursor inward, starting at indexes[offset]. The array needs room
     * for getDepth() entries from offset on.
     */
    public void fillIndexes(int[] indexes, int offset) {
        indexes[offset] = count;
        if(null != parent)
            parent.fillIndexes(indexes, offset + 1);
    }
    
    public int[] getPositionsAt(int offset) {
        // Offset 0 is this cursor and each step goes one cursor further along parent; an offset
        // past the chain's end gives null.
        if(0 == offset) {
            return getPositions();
        }else if(null != parent)
            return parent.getPositionsAt(offset-1);
        return null;    
    }
}
