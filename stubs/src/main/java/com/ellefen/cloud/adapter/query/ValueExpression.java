/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * the right-hand value of a predicate.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.sql.types.SqlTypeInfo;

/**
 * A value, with its own SQL type. getValue gives it converted to the type asked for. Kind 798 is
 * a SQL function (com.ellefen.cloud.sql.SqlFunction).
 */
public interface ValueExpression
{
	SqlTypeInfo getTypeInfo();

	Object getValue(AdapterSupport session, SqlTypeInfo type);

	boolean isKind(int kind);
}
