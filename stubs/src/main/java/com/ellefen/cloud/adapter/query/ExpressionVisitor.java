/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * a visitor over the expression tree. A node the visitor has no method for is visited as unknown.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.error.AdapterException;

public abstract class ExpressionVisitor
{
	public abstract void visitAnd(AndExpression expression) throws AdapterException;

	public abstract void visitOr(OrExpression expression) throws AdapterException;

	public abstract void visitComparison(ComparisonPredicate predicate) throws AdapterException;

	public abstract void visitInClause(InPredicate predicate) throws AdapterException;

	public abstract void visitNot(NotExpression expression) throws AdapterException;

	public abstract void visitColumnReference(ColumnReference reference) throws AdapterException;

	public abstract void visitNullPredicate(NullPredicate predicate) throws AdapterException;

	public abstract void visitUnknown(UnknownExpression expression) throws AdapterException;

	public abstract void visitFunctionCall(FunctionCall call) throws AdapterException;

	public abstract void visitColumnValue(ColumnValue value) throws AdapterException;
}
