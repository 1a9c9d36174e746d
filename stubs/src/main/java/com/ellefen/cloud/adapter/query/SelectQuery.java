/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * a SELECT, which also lists the columns its filter refers to.
 */
package com.ellefen.cloud.adapter.query;

import java.util.ArrayList;
import java.util.List;

import com.ellefen.cloud.adapter.ErrorFactory;
import com.ellefen.cloud.adapter.metadata.FieldReference;
import com.ellefen.cloud.adapter.metadata.TableInfo;

public class SelectQuery extends Query
{
	public final ArrayList<FieldReference> filterReferences;

	public SelectQuery(TableInfo tableInfo, Selection selection, Object aggregation, List<Query> nestedQueries,
			List<ReferenceQuery> references, List<FieldReference> filterReferences, ErrorFactory errors)
	{
		super(tableInfo, selection, aggregation, nestedQueries, references, errors);
		this.filterReferences = new ArrayList<FieldReference>(filterReferences);
	}
}
