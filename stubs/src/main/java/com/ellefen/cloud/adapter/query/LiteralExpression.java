/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * a literal value (type 36). The visitor has no method of its own for it, so it is visited as
 * unknown.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.sql.types.SqlTypeInfo;

public class LiteralExpression extends UnknownExpression implements ValueExpression
{
	private final Object value;
	private final SqlTypeInfo typeInfo;

	public LiteralExpression(Object value, SqlTypeInfo typeInfo)
	{
		super(36);
		this.value = value;
		this.typeInfo = typeInfo;
	}

	public Object getValue()
	{
		return value;
	}

	@Override
	public SqlTypeInfo getTypeInfo()
	{
		return typeInfo;
	}

	@Override
	public Object getValue(AdapterSupport session, SqlTypeInfo type)
	{
		return type.convert(value);
	}

	/** A literal is none of the kinds asked about. */
	@Override
	public boolean isKind(int kind)
	{
		return false;
	}
}
