/*
 * Exposes the columns of a referenced table for whatever row its owning reader is on, without
 * reading any documents itself. Each column name is qualified with the target table's name. The
 * owner pushes the current cursor and column in through `setRow`, and this reader forwards them to
 * its own references, so a chain of references follows the same row.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.ReferenceRow;
import com.ellefen.cloud.adapter.Row;
import com.ellefen.cloud.adapter.metadata.TableInfo;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.DocumentCursor;
import com.ellefen.cloud.error.AdapterException;

public class ReferenceReader extends AbstractReader implements ReferenceRow {
    final TableInfo table;

    //
    // Constructor
    //

    /**
     * Constructs a <code>ReferenceReader</code> object
     *
     * @param connection the connection executing the requests
     * @param query      the query being executed
     * @param source     the data serialized into a binary format
     */
    ReferenceReader(MongoDbSession connection, com.ellefen.cloud.adapter.query.ReferenceQuery query,
                                com.ellefen.cloud.adapter.mongodb.wireprotocol.FlatProjection source) {
        super(connection, query, true, source);
        this.table = query.getReference().getTargetTable();

        int len = columnCount();
        for (int i = 0; i < len; i++) {
            // Example: target table `orders` and column `total` give `orders.total`.
            this.names[i] = (this.table.getName() + "." + this.names[i]);
        }
    }

    @Override
    public Row getChild(int index)
            throws AdapterException {
        // References have no child rows, so every index is out of range.
        throw new IndexOutOfBoundsException();
    }

    final void appendTo(StringBuilder builder) {
        builder.append("(REFERENCE:");
        builder.append(this.table.getBaseTable().getName());
        appendColumns(builder);
        builder.append(")");
    }

    /**
     * Called by the owning reader after each row change, possibly with a null cursor, which is
     * passed down to nested references unchanged.
     */
    public void setRow(DocumentCursor document, MongoColumn column) {
        super.document = document;
        super.matched = true;
        super.column = column;
        int len = super.references.length;
        for (int i = 0; i < len; i++) {
            super.references[i].setRow(super.document, super.column);
        }
    }
}
