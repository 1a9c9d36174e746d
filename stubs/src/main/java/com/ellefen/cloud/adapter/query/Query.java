/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * one query node on one table.
 */
package com.ellefen.cloud.adapter.query;

import java.util.ArrayList;
import java.util.List;

import com.ellefen.cloud.adapter.ErrorFactory;
import com.ellefen.cloud.adapter.metadata.TableInfo;

/**
 * A query on one table: the selected columns, the aggregation to push down (null when the query
 * does not aggregate; the adapter sets it when it takes over a grouped query's grouping), the
 * nested queries (one per array expanded into rows; they are this query's children), and the queries on referenced tables. The state is whatever the adapter
 * binds to it. The public flags tell which session counters the host counted for this query, and
 * whether it carries a timeout, a delay and a maximum.
 */
public class Query
{
	public boolean fetchCounted;
	public boolean insertCounted;
	public boolean statementCounted;
	public boolean hasTimeout;
	public boolean hasDelay;
	public boolean hasMax;

	private final TableInfo tableInfo;
	private final Selection selection;
	private Object aggregation;
	private final List<Query> nestedQueries;
	private final List<ReferenceQuery> references;
	private final ErrorFactory errors;
	private boolean child;
	private Object state;
	private int timeout;
	private int delay;
	private int max;

	public Query(TableInfo tableInfo, Selection selection, Object aggregation, List<Query> nestedQueries,
			List<ReferenceQuery> references, ErrorFactory errors)
	{
		this.tableInfo = tableInfo;
		this.selection = selection;
		this.aggregation = aggregation;
		this.nestedQueries = new ArrayList<Query>(nestedQueries);
		this.references = new ArrayList<ReferenceQuery>(references);
		this.errors = errors;
		for (Query nested : this.nestedQueries)
		{
			nested.child = true;
		}
	}

	public TableInfo getTableInfo()
	{
		return tableInfo;
	}

	public Selection getSelection()
	{
		return selection;
	}

	public Object getAggregation()
	{
		return aggregation;
	}

	public void setAggregation(Object aggregation)
	{
		this.aggregation = aggregation;
	}

	public Object getState()
	{
		return state;
	}

	public void setState(Object state)
	{
		this.state = state;
	}

	public int getNestedQueryCount()
	{
		return nestedQueries.size();
	}

	public Query getNestedQuery(int index)
	{
		return nestedQueries.get(index);
	}

	public boolean isChild()
	{
		return child;
	}

	public int getReferenceCount()
	{
		return references.size();
	}

	public ReferenceQuery getReference(int index)
	{
		return references.get(index);
	}

	public ErrorFactory getErrors()
	{
		return errors;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getDelay()
	{
		return delay;
	}

	public void setDelay(int delay)
	{
		this.delay = delay;
	}

	public int getMax()
	{
		return max;
	}

	public void setMax(int max)
	{
		this.max = max;
	}
}
