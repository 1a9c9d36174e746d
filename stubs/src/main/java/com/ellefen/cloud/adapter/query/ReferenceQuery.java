/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * the query on a referenced table, which follows the row of the query that owns it. Its table is
 * the target of its reference.
 */
package com.ellefen.cloud.adapter.query;

import java.util.Collections;
import java.util.List;

import com.ellefen.cloud.adapter.ErrorFactory;
import com.ellefen.cloud.adapter.metadata.KeyDefinition;

public class ReferenceQuery extends Query
{
	private final KeyDefinition reference;

	public ReferenceQuery(KeyDefinition reference, Selection selection, List<ReferenceQuery> references,
			ErrorFactory errors)
	{
		super(reference.getTargetTable(), selection, null, Collections.<Query>emptyList(), references, errors);
		this.reference = reference;
	}

	public KeyDefinition getReference()
	{
		return reference;
	}
}
