package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.metadata.FieldReference;
import com.ellefen.cloud.adapter.mongodb.CollectionInfo;
import com.ellefen.cloud.adapter.mongodb.MongoColumn;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;

/**
 * A write command of servers from 2.6, such as {insert: "orders", documents: [...]}, sent as a
 * query on the database's $cmd collection. Each row of the write adds one element to its array.
 * A row holds one value per column, in the order of the columns.
 */
abstract class WriteCommand extends QueryMessage {

	final MongoDbSession session;
	final FieldReference[] columns;
	private final BsonArrayExpression operations;

	WriteCommand(MongoDbSession session, CollectionInfo collection, FieldReference[] columns, String command, String arrayName) {
		super(session);
		this.session = session;
		this.columns = columns;
		prepareCommand(collection.getSchema().getName(), new WireKeyValue(command, collection.getName()));
		operations = new BsonArrayExpression(arrayName);
		add(operations);
	}

	/**
	 * Adds the operation of one row.
	 */
	void addDocument(Object[] row) {
		operations.add(createOperation(Integer.toString(operations.getFields().size()), row));
	}

	abstract WireMessage createOperation(String name, Object[] row);

	/**
	 * A document of the values of the row's key columns, or of its other columns, each field
	 * named by the path of its column and typed by the column's SQL type.
	 */
	static WireMessage toDocument(MongoDbSession session, String name, FieldReference[] columns, Object[] row, Boolean keys) {
		WireMessage document = new WireMessage(name);
		for (int i = 0; i < columns.length; i++) {
			MongoColumn column = (MongoColumn) columns[i].getNativeColumn();
			if (null == keys || keys.booleanValue() == column.isKey()) {
				document.add(WireMessage.createFieldOfType(session, column.getPath(), column.getSqlType(), row[i], column));
			}
		}
		return document;
	}
}
