package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.metadata.TableInfo;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.DocumentCursor;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.FieldName;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.FlatProjection;
import com.ellefen.cloud.adapter.query.FunctionCall;
import com.ellefen.cloud.adapter.query.Query;
import com.ellefen.cloud.error.AdapterException;

import java.nio.charset.StandardCharsets;

/**
 * What the readers of a query share: the document read last (source), the columns of the query's
 * table, the array cursor that expands a column into rows, the id texts of the current row, and
 * one reference reader per table the query references, all reading the same document.
 */
public abstract class AbstractReader {

	protected final MongoDbSession session;
	protected final Query query;

	/** True for the reader of a referenced table. */
	protected final boolean reference;

	/** The document of the current row; shared with nested and reference readers. */
	protected final FlatProjection source;

	/** The native table the query reads. */
	protected final CollectionInfo table;

	protected final MongoColumn[] columns;
	protected final String[] names;
	protected final ReferenceReader[] references;

	/** True when rows come from an aggregate command; aggregated when they come as a cursor. */
	protected boolean useCommand;
	protected boolean aggregated;

	/** The column whose array elements are the rows, when matched is set. */
	protected MongoColumn column;
	protected boolean matched;
	protected DocumentCursor document;

	/** The id texts of the current row and of the end of its elements. */
	protected String leadText;
	protected String tailText;

	protected AbstractReader(MongoDbSession session, Query query, boolean reference, FlatProjection source) {
		this.session = session;
		this.query = query;
		this.reference = reference;
		this.source = (null == source) ? new FlatProjection() : source;
		TableInfo info = query.getTableInfo();
		this.table = (CollectionInfo) info.getNativeTable();
		int count = info.getColumnCount();
		columns = new MongoColumn[count];
		names = new String[count];
		for (int i = 0; i < count; i++) {
			columns[i] = (MongoColumn) info.getColumn(i).getNativeColumn();
			names[i] = columns[i].getName();
		}
		references = new ReferenceReader[query.getReferenceCount()];
		for (int i = 0; i < references.length; i++) {
			references[i] = new ReferenceReader(session, query.getReference(i), this.source);
		}
	}

	protected final int columnCount() {
		return columns.length;
	}

	/**
	 * Clears what the previous row left, before the next one is read.
	 */
	protected void prepareRow() {
		leadText = null;
		tailText = null;
	}

	/**
	 * Appends the column names, separated by commas.
	 */
	protected final void appendColumns(StringBuilder builder) {
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				builder.append(',');
			}
			builder.append(names[i]);
		}
	}

	/**
	 * The value of the column at the index of the query's table in the current row, read by the
	 * column type's handler; null when the row has none. A field below the array whose elements
	 * are the rows is read from the current element, a generated column gives the row's id text,
	 * and in grouped rows a column is the group's key of the same name.
	 */
	public Object getObject(int index) throws AdapterException {
		MongoColumn field = columns[index];
		int[] span;
		if (field.isDerived()) {
			return leadText;
		} else if (useCommand) {
			span = findIndexes("_id." + field.getAlias());
		} else if (matched && null != document && field.getFullName().startsWith(column.getFullName() + ".")) {
			span = document.locate(field);
		} else {
			span = source.locate(field.path, field);
		}
		return (null == span) ? null : field.getHandler().getObject(source.getBuffer(), span, session, query, field, leadText);
	}

	/**
	 * The value of an aggregate computed by the server in the current grouped row, as its result
	 * type; null when the row has none.
	 */
	public Object getObject(FunctionCall aggregate) throws AdapterException {
		int[] span = findIndexes(aggregate.getAlias());
		return (null == span) ? null : MongoDbType.findBySqlType(aggregate.getResultType().sqlType).converter
			.getObject(source.getBuffer(), span, session, query, null, leadText);
	}

	/**
	 * The range of the field with the given dotted path in the current row, or null. The rows of
	 * an aggregate command that returns no cursor are the elements of its result.
	 */
	protected final int[] findIndexes(String name) {
		if (useCommand && !aggregated) {
			return source.locate(document.getPositions(), null, name, name);
		}
		byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
		return source.locate(new FieldName(bytes, 0, bytes.length), null);
	}
}
