/*
 * Turns the documents returned by a `WireProtocolClient` into rows, and expands array fields into
 * extra rows through a `DocumentCursor`. The constructor builds a tree of readers, one child per
 * nested query. Each child shares the same wire client and is linked back through `parent`.
 * `initialize` must run before `next`: it chooses the column whose array is expanded
 * (`matched`/`column`) and initializes every child with a rowset of 1. `next` first tries to
 * advance the current array cursor; only when that fails does it move to a new document. For the
 * top-level reader this means fetching from the wire, with new batches requested when the counted
 * batch runs out. Child readers never call the wire in `next`; they resolve their arrays against
 * the parent's current positions and borrow its id prefix for the lead and tail text.
 */
package com.ellefen.cloud.adapter.mongodb;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.ellefen.cloud.adapter.Row;
import com.ellefen.cloud.adapter.metadata.ColumnSet;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonTypeCode;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonTypeConverter;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.FieldName;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.FlatProjection;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.DocumentCursor;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireProtocolClient;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.error.ErrorCatalog;
import com.ellefen.util.LogUtil;

/**
 * Reader that also serves as the `Row` handed to callers; `getChild` exposes the nested readers as
 * child rows.
 */
public class MongoDBReader extends AbstractReader implements Row {
    private static String revision = "$Revision: #20 $";

    private Logger logger = null;
    private StringBuilder logBuffer;

    /**
     * One child reader per nested query, in the query's own order; `getChild(i)` returns
     * `readers[i]`.
     */
    private MongoDBReader[] readers;

    private com.ellefen.cloud.adapter.query.Query query;

    /**
     * Set when `getMore` returns no documents, or when a nested reader reaches its row limit;
     * `reset` uses it to skip killing a cursor that is already closed.
     */
    private boolean finished;
    /**
     * Zero-based index of the current document, -1 before the first `next`; compared with
     * `nextRowIndex` to decide when more data must be fetched.
     */
    private int rowIndex = -1;
    /**
     * `rowIndex` at which the current batch is used up. `initialize` seeds it with the rowset
     * size; each fetch then adds 1 (when `hasMore`) or the count from `getMore`. Example: rowset
     * 10 makes the 11th document (`rowIndex` 10) trigger a fetch, and a `getMore` of 5 moves the
     * limit to 15.
     */
    private int nextRowIndex;
    /**
     * True when a source projection was passed in, which only happens for child readers; nested
     * readers expand arrays relative to the parent's current indexes and never close the wire
     * cursor.
     */
    private boolean nested;

    WireProtocolClient wire;
    /**
     * Key path and its column, resolved lazily from key columns, identity columns, or the `ID_KEY`
     * fallback; once set it is reused for every later document.
     */
    private FieldName keyPath;
    private MongoColumn keyField;
    /**
     * Fallback key path used when no usable key or identity column exists and the query is not
     * aggregated.
     */
    static final byte[] ID_BYTES = new byte[]{0x5f, 0x69, 0x64}; // _id
    static final FieldName ID_KEY = new FieldName(ID_BYTES, 0, ID_BYTES.length);

    // Response Field Key names
    private static final byte[] OK_BYTES = new byte[]{0x6f, 0x6b}; // ok
    /**
     * `ok` and `result` must both be present in a command reply for it to be treated as row data;
     * `errmsg` and `code` are read only to build a log message.
     */
    public static final FieldName OK_KEY = new FieldName(OK_BYTES, 0, OK_BYTES.length);
    private static final byte[] RESULT_BYTES = new byte[]{0x72, 0x65, 0x73, 0x75, 0x6c, 0x74}; // result
    private static final FieldName RESULT_KEY = new FieldName(RESULT_BYTES, 0, RESULT_BYTES.length);

    private static final byte[] ERRMSG_BYTES = new byte[]{0x65, 0x72, 0x72, 0x6d, 0x73, 0x67}; // errmsg
    public static final FieldName ERRMSG_KEY = new FieldName(ERRMSG_BYTES, 0, ERRMSG_BYTES.length);

    private static final byte[] CODE_BYTES = new byte[]{0x63, 0x6f, 0x64, 0x65}; // code
    public static final FieldName CODE_KEY = new FieldName(CODE_BYTES, 0, CODE_BYTES.length);

    /**
     * Null until first computed. After that it is either `""` or an opening fragment of the form
     * `{id:{type:"…",value:"…"},elements:[`, which `buildElementRow` and `buildRowEnd` close with
     * an index path and `]}`.
     */
    private String idPrefix;
    /**
     * Statistics object shared through the wire client; `rowsRead` grows by one on most paths that
     * emit a row.
     */
    private Counters stats;

    /**
     * Reader this one is nested in, or null at the top; used for id prefix inheritance and for the
     * array positions that child arrays are resolved against.
     */
    public MongoDBReader parent;

    /**
     * Rows emitted since the last `initialize` or `reset`; limits a nested non-array single-valued
     * column to one row.
     */
    private int emittedCount;

    //
    // Constructor
    //

    /**
     * Constructs a <code>MongoDBReader</code> object
     *
     * @param connection the connection executing the requests
     * @param wire       the <code>WireProtocolClient</code> for handling communication
     *                   with MongoD instances
     * @param query      the query being executed
     */
    public MongoDBReader(MongoDbSession connection,
                                  WireProtocolClient wire,
                                  com.ellefen.cloud.adapter.query.Query query) {
        this(connection, wire, query, null, null);
    }

    /**
     * Constructs a <code>MongoDBReader</code> object
     *
     * @param connection the connection executing the requests
     * @param wire       the <code>WireProtocolClient</code> for handling communication
     *                   with MongoD instances
     * @param query      the query being executed
     * @param source     the data serialized into a binary format
     * @param parent     the reader this reader is nested in, or null
     */
    public MongoDBReader(MongoDbSession connection,
                                  WireProtocolClient wire,
                                  com.ellefen.cloud.adapter.query.Query query,
                                  FlatProjection source,
                                  MongoDBReader parent) {
        super(connection, query, false, source);
        // Only child readers receive a source, so a non-null source alone marks the reader as
        // nested.
        nested = (null != source);
        this.wire = wire;
        this.query = query;
        this.stats = wire.getStatistics();

        // The log buffer is only allocated when the session has a logger, so `logReaderState` must
        // only be called behind a logger check.
        if (connection.getSessionLogger() != null) {
            logger = connection.getSessionLogger();
            logBuffer = new StringBuilder();
        }

        // Each child constructor recursively builds its own children, so the whole nested query
        // tree exists once this loop ends. Each child is handed the source held by the base class
        // after its constructor.
        int len = query.getNestedQueryCount();
        readers = new MongoDBReader[len];
        for (int i = 0; i < len; i++) {
            com.ellefen.cloud.adapter.query.Query next = query.getNestedQuery(i);
            readers[i] = new MongoDBReader(connection, wire, next, super.source, this);
        }
        // Only the top-level query logs the reader tree, since its `appendTo` already recurses
        // into every child.
        if ((logger != null) && (logger.isLoggable(Level.FINER)) && (!query.isChild())) {
            logReaderState();
            logger.logp(Level.FINER, logger.getName(), "reader", "Reader contains " + len + " nested readers.");
            logger.logp(Level.FINER, logger.getName(), "reader", "Query contains " + query.getReferenceCount() + " nested references");
        }
        super.useCommand = wire.useCommand;
        // Aggregation is used only in command mode and when the topology version is at least
        // 20600; for example, 20400 gives false and 20600 gives true.
        super.aggregated = ((super.useCommand) && (connection.getTopology().getVersion() >= 20600));
        this.parent = parent;
    }

    final void setCurrentField(MongoColumn sourceField) {
        super.column = sourceField;
    }

    /**
     * Prepares the reader for a fresh pass; `rowset` becomes the first batch boundary compared
     * against `rowIndex` in `next`.
     */
    public void initialize(int rowset) throws AdapterException {
        this.emittedCount = 0;
        this.rowIndex = -1;
        this.nextRowIndex = rowset;
        MongoColumn sourceField = null;
        super.matched = false;
        super.column = null;
        String parentPath = null;
        int len = super.columns.length;
        for (int i = 0; i < len; i++) {
            sourceField = super.columns[i];
            // A nested child-table column becomes the expansion column when the query is not
            // aggregated; the loop continues afterwards, so the last such column wins.
            if ((sourceField.isNested()) && (((CollectionInfo) sourceField.getChildColumns()).isChildTable()) && (!super.aggregated)) {
                super.matched = true;
                setCurrentField(sourceField);
            } else if (sourceField.isKey()) {
                ColumnSet fields = sourceField.getChildColumns();
                int flen = fields.getColumnCount();
                for (int j = 0; j < flen; j++) {
                    MongoColumn keyField = (MongoColumn) fields.getColumn(j);
                    if (keyField.isLinkField()) {
                        sourceField = keyField;
                        break;
                    }
                }
            }
        }
        // The parent path comes from the last column visited, or from the link field substituted
        // for it.
        if ((null == parentPath) && (sourceField != null)) {
            parentPath = sourceField.getParentPath();
        }
        // If no child-table column was chosen, the table column named by that parent path becomes
        // the expansion column.
        if ((null != parentPath) && (!super.matched)) {
            super.matched = true;
            super.column = super.table.findColumn(parentPath);
        }
        len = readers.length;
        // With a rowset of 1, a child's second top-level step reaches `nextRowIndex` and finishes.
        // Each child therefore resolves one set of arrays per `initialize`, and then only advances
        // its cursor.
        for (int i = 0; i < len; i++) {
            readers[i].initialize(1);
        }
        prepareRow();
        this.finished = false;
    }

    private final void logReaderState() {
        this.logBuffer.setLength(0);
        appendTo(this.logBuffer);
        this.logger.logp(Level.FINER, this.logger.getName(), "reader", this.logBuffer.toString());
    }

    /**
     * Produces `RESULT(table:columns` followed by each child's own `RESULT(...)` text, then `)`;
     * the output is nested as deeply as the reader tree.
     */
    final void appendTo(StringBuilder builder) {
        builder.append("RESULT(");
        builder.append(super.table.getName());
        builder.append(":");
        appendColumns(builder);
        int len = this.readers.length;
        for (int index = 0; index < len; index++) {
            this.readers[index].appendTo(builder);
        }
        builder.append(")");
    }

    @Override
    public Row getChild(int index) throws AdapterException {
        return this.readers[index];
    }

    /**
     * Picks the first non-virtual key column as the key path; otherwise aggregated queries get an
     * empty prefix and others use `ID_KEY`. It then reads that key's value from the current
     * document to rebuild `idPrefix`, so calling it per document refreshes the prefix.
     */
    private final void resolveIdKey() throws AdapterException {
        if (null == this.keyPath) {
            MongoColumn[] columns = super.columns;
            int i = 0;
            for (int len = columns.length; i < len; i++) {
                MongoColumn column = columns[i];
                if ((!column.isKey()) || (column.isVirtual())) {
                    continue;
                }
                this.keyPath = column.getKey();
                this.keyField = column;
                break;
            }
        }
        if (null == this.keyPath) {
            if (super.aggregated) {
                this.idPrefix = "";
                return;
            }
            this.keyPath = ID_KEY;
        }
        int[] vref = super.source.locate(this.keyPath, this.keyField);
        if (null != vref) {
            byte[] buffer = super.source.getBuffer();
            StringBuilder temp = new StringBuilder("{id:{type:\"");
            // The byte at the located offset is the BSON type code, which is turned into a type
            // name for the prefix.
            temp.append(BsonTypeConverter.getTypeName((byte)(buffer[vref[0]] & 0xFF)));
            temp.append("\",value:\"");
            temp.append(StringHandler.INSTANCE.getString(buffer, vref, super.reference, super.query, null, null));
            temp.append("\"},elements:[");
            this.idPrefix = temp.toString();
        } else {
            this.idPrefix = "";
        }
    }

    /**
     * Computes the prefix once and caches it: a child copies its parent's prefix, and the root
     * resolves its own from the current document.
     */
    private final String getIdPrefix() throws AdapterException {
        if (this.idPrefix == null) {
            if (this.parent != null) {
                this.idPrefix = this.parent.getIdPrefix();
            } else {
                resolveIdKey();
            }
        }
        return this.idPrefix;
    }

    private final void buildElementRow() throws AdapterException {
        // Example: with prefix P and index path X the lead text is `PX]}`; with an empty prefix it
        // is just `X]}`.
        super.leadText = (getIdPrefix() + super.document.getIndexPath() + "]}");
    }

    public void buildRowEnd() throws AdapterException {
        // Same shape as the lead text, but built from the cursor's child index path instead of its
        // own.
        super.tailText = (getIdPrefix() + super.document.getChildIndexPath() + "]}");
    }

    @Override
    public boolean next()
            throws AdapterException {
        prepareRow();
        while (true) {
            boolean match = false;
            // First try to produce another row from the array currently being expanded, without
            // reading a new document.
            if ((super.matched) && (null != super.document)) {
                // A nested single-valued column that is not an array yields at most one row until
                // the next `initialize` or `reset`.
                if ((this.nested) && (super.column.getType() != BsonTypeCode.ARRAY)) {
                    if ((super.column.isSingleValued()) && (this.emittedCount > 0)) {
                        return false;
                    }
                }
                if (super.document.hasNext()) {
                    if (super.document.advance()) {
                        buildElementRow();
                        buildRowEnd();

                        if (null != this.stats) {
                            this.stats.rowsRead += 1;
                        }
                        this.emittedCount += 1;
                        return true;
                    }
                }
            }
            // Keep reading documents until one yields an expansion row, or until it is clear there
            // is no expansion column (break below).
            while (!match) {
                this.rowIndex += 1;
                if (!this.nested) {
                    // The batch is used up: either the wire still has buffered documents, or a
                    // `getMore` round trip fetches the next batch.
                    if (this.nextRowIndex == this.rowIndex) {
                        if (this.wire.hasMore()) {
                            this.nextRowIndex += 1;
                        } else {
                            int count = this.wire.getMore();
                            // A `getMore` that returns zero documents ends the result set; the
                            // cursor is closed here so `reset` does not close it again.
                            if (0 == count) {
                                this.wire.killCursor();
                                this.finished = true;
                                return false;
                            }
                            this.nextRowIndex += count;
                        }
                    }
                    // Only the very first document uses appendDocumentChecked. A failed read ends
                    // iteration without setting finished, so reset still kills the cursor.
                    if (this.rowIndex == 0) {
                        if (!this.wire.appendDocumentChecked(super.source)) {
                            return false;
                        }
                    } else if (!this.wire.appendDocument(super.source, false)) {
                        return false;
                    }
                    // In non-aggregated command mode each reply wraps its rows in a result field;
                    // a cursor over that field replaces the document as the row source.
                    if ((super.useCommand) && (!super.aggregated)) {
                        int[] index = super.source.locate(RESULT_KEY, null);
                        int[] status = super.source.locate(OK_KEY, null);
                        if ((null != index) && (null != status)) {
                            super.document = new DocumentCursor(this);
                            super.document.resetBuffer(super.source.getBuffer(), index);
                            super.matched = true;
                            // The first element of the result is returned at once; later elements
                            // come from the cursor branch at the top of `next`.
                            if (super.document.advance()) {
                                this.emittedCount += 1;
                                return true;
                            }
                            // An empty result is accepted when the query has a HAVING clause;
                            // without one it raises catalog error 9548.
                            if (this.wire.hasHavingClause) {
                                if ((this.logger != null) && this.logger.isLoggable(Level.FINE)) {
                                    this.logger.logp(Level.FINE, this.logger.getName(), "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in no rows returned. The query DID include a HAVING clause, so an empty result set is valid.");
                                }
                                return false;
                            }
                            if ((this.logger != null) && this.logger.isLoggable(Level.FINE)) {
                                this.logger.logp(Level.FINE, this.logger.getName(), "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in no rows returned. The query did NOT include a HAVING clause, so an empty result set is unexpected. Re-executing the query using a different strategy...");
                            }
                            throw ErrorCatalog.createError(9548);
                        }
                        // The reply lacked `result` or `ok`. When FINE logging is on, the server's
                        // `errmsg` and `code` are logged before raising the same error.
                        if ((this.logger != null) && this.logger.isLoggable(Level.FINE)) {
                            index = super.source.locate(ERRMSG_KEY, null);
                            String description = "";
                            if (null != index) {
                                description = StringHandler.INSTANCE.getString(super.source.getBuffer(), index, super.reference, super.query, null, this.idPrefix);
                            }
                            status = super.source.locate(CODE_KEY, null);
                            int code = 0;
                            if (null != status) {
                                code = IntegerHandler.INSTANCE.getInt(super.source.getBuffer(), status, super.reference, super.query, null, this.idPrefix);
                            }
                            LogUtil.log(Level.FINE, this.logger, "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in a reply containing the following error: \"" + description + ", code:" + code + "\". Re-executing the query using a different strategy...");
                        }
                        // Each limit the query flags is lowered by one before the error is raised.
                        if (this.query.hasTimeout) {
                            int timeout = super.query.getTimeout();
                            super.query.setTimeout(timeout - 1);
                        }
                        if (this.query.hasDelay) {
                            int delay = super.query.getDelay();
                            super.query.setDelay(delay - 1);
                        }
                        if (this.query.hasMax) {
                            int max = super.query.getMax();
                            super.query.setMax(max - 1);
                        }
                        throw ErrorCatalog.createError(9548);
                    }
                    // With no expansion column, each document is one row, and its lead text is the
                    // value of the key column.
                    if (!super.matched) {
                        if (null == this.keyPath) {
                            MongoColumn[] columns = null;
                            // Aggregated output keeps the identity field under `_id`, so the path
                            // is built as `_id.` plus the simple name; a column named `city` gives
                            // `_id.city`.
                            if (super.aggregated) {
                                columns = super.columns;
                                int i = 0;
                                for (int len = columns.length; i < len; i++) {
                                    MongoColumn column = columns[i];
                                    if ((!column.isIdentity()) || (column.isVirtual())) {
                                        continue;
                                    }
                                    String path1 = "_id." + column.getSimpleName();
                                    byte[] encoded = null;
                                    try {
                                        encoded = path1.getBytes("UTF-8");
                                    } catch (UnsupportedEncodingException ue) {
                                        encoded = null;
                                    }
                                    this.keyPath = new FieldName(encoded, 0, encoded.length);
                                    this.keyField = column;
                                    break;
                                }
                            } else {
                                columns = super.columns;
                                int i = 0;
                                for (int len = columns.length; i < len; i++) {
                                    MongoColumn column = columns[i];
                                    if ((!column.isIdentity()) || (column.isVirtual())) {
                                        continue;
                                    }
                                    this.keyPath = column.getKey();
                                    this.keyField = column;
                                    break;
                                }
                            }
                        }
                        // An aggregated query with no identity column leaves `keyPath` null. This
                        // search then repeats for every document, and the lead text stays empty.
                        if (null == this.keyPath) {
                            if (super.aggregated) {
                                super.leadText = "";
                            } else {
                                this.keyPath = ID_KEY;
                            }
                        }
                        // The key path is set for an identity column and for the _id fallback.
                        if (null != this.keyPath) {
                            int[] vref = null;
                            // Aggregated rows are looked up by the key column's simple name
                            // instead of its key path.
                            if ((super.aggregated) && (null != this.keyField)) {
                                vref = findIndexes(this.keyField.getSimpleName());
                            } else {
                                vref = super.source.locate(this.keyPath, this.keyField);
                            }
                            if (null != vref) {
                                super.leadText = StringHandler.INSTANCE.getString(super.source.getBuffer(), vref, super.reference, super.query, null, null);
                            } else {
                                super.leadText = "";
                            }
                        }
                    } else {
                        // With an expansion column, the id prefix is recomputed from the newly
                        // read document.
                        resolveIdKey();
                    }
                } else {
                    // A nested reader stops once `rowIndex` reaches its limit (1 after
                    // `initialize`); otherwise it refreshes its prefix from the shared source.
                    if (this.nextRowIndex == this.rowIndex) {
                        this.finished = true;
                        return false;
                    }
                    resolveIdKey();
                }

                // Without an expansion column the document itself is the row, so no array
                // resolution is needed.
                if (!super.matched) {
                    break;
                }
                MongoColumn field = super.column;
                if (field.isNested()) {
                    if (this.nested) {
                        // A child resolves its array at the positions its parent's cursor
                        // currently points to.
                        super.document = resolveField(field, 0, this.parent.getCurrentIndexes());
                    } else {
                        super.document = resolveField(field, 0, null);
                    }
                    // A null cursor leaves `match` false and the loop reads the next document; for
                    // a nested reader that next step reaches the limit and ends the pass.
                    if (null != super.document) {
                        buildElementRow();
                        buildRowEnd();
                        match = true;
                    }
                    int len = super.references.length;
                    // References receive the cursor even when it is null, so they always reflect
                    // the current document.
                    for (int i = 0; i < len; i++) {
                        super.references[i].setRow(super.document, super.column);
                    }
                }
            }
            if (null != this.stats) {
                this.stats.rowsRead += 1;
            }
            this.emittedCount += 1;
            return true;
        }
    }

    /**
     * Builds the path of the array element currently in view by appending `.index` to the cursor's
     * path, and writes the result into `buffer` as well. Nested readers take the index counted
     * from the end of `currentIndex`: with `{2,5}`, depth 0 gives 5 and depth 1 gives 2. Top-level
     * readers use the cursor's count instead.
     */
    final String buildFieldPath(FieldName buffer, DocumentCursor document, int[] currentIndex, int depth) {
        StringBuilder builder = new StringBuilder(document.getPath());
        String fieldPath;
        if (this.nested) {
            builder.append(".");
            builder.append(currentIndex[(currentIndex.length - (depth + 1))]);
            fieldPath = builder.toString();
        } else {
            builder.append(".");
            builder.append(document.getCount());
            fieldPath = builder.toString();
        }
        buffer.setValue(fieldPath);
        return fieldPath;
    }

    /**
     * Climbs to the nearest array column, including `field` itself. It resolves the outer arrays
     * first, recursing with `depth + 1`, then locates this array inside the outer cursor's current
     * element. The outermost cursor is returned with the inner one attached through `setParent`.
     * The result is null when there is no array, the field is missing, the value is not an array,
     * or no element is available.
     */
    private final DocumentCursor resolveField(MongoColumn field, int depth, int[] currentIndex)
            throws AdapterException {
        // walk up to the nearest array column
        while ((null != field) && (!field.isArray())) {
            // A column that names a parent which cannot be resolved is treated as an internal
            // error rather than as a top-level field.
            if ((null != field.parentName) && (null == field.getParent())) {
                throw super.query.getErrors().internalError("Missing parent reference");
            }
            field = field.getParent();
        }
        if (null == field) {
            return null;
        }
        int[] reference = null;
        DocumentCursor document = null;
        DocumentCursor parentDocument = null;
        // Recursion resolves each enclosing array before this one, so the cursor chain is built
        // from the outside in.
        if (null != field.getParent()) {
            parentDocument = resolveField(field.getParent(), depth + 1, currentIndex);
        } else {
            parentDocument = null;
        }
        for (;;) {
            reference = null;
            if (null != parentDocument) {
                MongoColumn parent = field.getParent();
                // Check if the parent is an array
                if ((parent != null) && (parent.isArray())) {
                    // When the direct parent is an array, this array sits at the parent cursor's
                    // current position.
                    reference = parentDocument.getPositions();
                } else {
                    FieldName buffer;
                    DocumentCursor top = parentDocument.getRoot();
                    // Strips the root array's full name and its dot, then drops the next segment.
                    // With root `a` and field `a.x.b`, the relative path is `x.b` and `path` is
                    // `b`; a relative path without a dot is kept whole.
                    String relativePath = field.getFullName().substring(top.getField().getFullName().length() + 1);
                    int index = relativePath.indexOf('.');
                    String path = relativePath.substring(index + 1);
                    buffer = new FieldName();
                    String fieldPath = buildFieldPath(buffer, top, currentIndex, depth);
                    if (this.parent == null) {
                        reference = this.source.locate(top.getPositions(), buffer, fieldPath, path);
                        // A top-level reader scans root elements until one contains the field.
                        // When the root runs out, it advances the outer cursor, unless the reader
                        // is nested, in which case it gives up.
                        while (null == reference) {
                            if (!top.advance()) {
                                if (this.nested) {
                                    return null;
                                }
                                if (!parentDocument.advance()) {
                                    return null;
                                }
                            }
                            fieldPath = buildFieldPath(buffer, top, getCurrentIndexes(), depth);
                            reference = this.source.locate(top.getPositions(), buffer, fieldPath, path);
                        }
                    } else {
                        // A child reader searches the parent's source at the parent cursor's
                        // positions for the matching depth.
                        int[] location = this.parent.getIndexes(currentIndex.length - (depth + 1));
                        reference = this.parent.source.locate(location, buffer, fieldPath, path);
                    }
                }
            } else {
                reference = this.source.locate(field.path, field);
            }
            if (null == reference) {
                return null;
            }
            // only BSON arrays (type 4) are expanded into rows
            byte descriptor = this.source.getBuffer()[reference[0]];
            if (descriptor != 4) {
                return null;
            }
            document = new DocumentCursor(this);
            // A root array starts a new cursor chain, while an inner array is tied to the outer
            // cursor's root.
            if (null == parentDocument) {
                document.resetToField(this.source.getBuffer(), reference, field);
            } else {
                document.reset(this.source.getBuffer(), reference, field, parentDocument.getRoot());
            }
            // For a top-level reader, an empty array moves the outer cursor to its next element
            // and retries; if nothing remains, the result is null.
            if (!this.nested) {
                if (document.advance()) {
                    break;
                }
                if ((parentDocument != null) && (parentDocument.advance())) {
                    continue;
                }
                return null;
            }
            if (!document.advance()) {
                return null;
            }
            // Below the root, a nested reader skips ahead to the element its parent is on.
            // Example: `currentIndex {1,3}` at depth 1 advances 3 more times, or 1 time when the
            // field names match and `plenDiff` is 1.
            if (0 != depth) {
                int plenDiff = 0;
                if (getFieldName().equals(this.parent.getFieldName())) {
                    plenDiff = 1;
                }
                for (int index = 0; index < currentIndex[(currentIndex.length - (depth + plenDiff))]; index++) {
                    if (!document.advance()) {
                        return null;
                    }
                }
            }
            break;
        }
        if (null != parentDocument) {
            parentDocument.setParent(document);
            return parentDocument;
        }
        return document;
    }

    /**
     * Returns `""` when no expansion column is set, so the name comparison in `resolveField` never
     * sees null.
     */
    public String getFieldName() {
        if (null == super.column) {
            return "";
        }
        return super.column.getPathName();
    }

    private final int[] getIndexes(int pathDepth) {
        if (null == super.document) {
            return null;
        }
        return super.document.getPositionsAt(pathDepth);
    }

    /**
     * Returns a new array sized to the cursor depth, filled with each level's position; child
     * readers pass it into `resolveField`.
     */
    public int[] getCurrentIndexes() {
        if (null == super.document) {
            return null;
        }
        int[] result = new int[super.document.getDepth()];
        super.document.fillIndexes(result, 0);
        return result;
    }

    @Override
    public void reset() throws AdapterException {
        this.emittedCount = 0;
        if ((this.finished) || (this.nested)) {
            this.rowIndex = -1;
            return;
        }
        this.wire.killCursor();
    }

    @Override
    public boolean isClosed() throws AdapterException {
        return false;
    }

    @Override
    public long getPosition() throws AdapterException {
        return 0L;
    }
}
