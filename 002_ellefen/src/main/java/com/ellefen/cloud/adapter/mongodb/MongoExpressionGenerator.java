package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonArrayExpression;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonNumberExpression;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireKeyValue;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireMessage;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonTypeCode;
import com.ellefen.cloud.adapter.query.AndExpression;
import com.ellefen.cloud.adapter.query.ColumnReference;
import com.ellefen.cloud.adapter.query.ColumnValue;
import com.ellefen.cloud.adapter.query.ComparisonPredicate;
import com.ellefen.cloud.adapter.query.Expression;
import com.ellefen.cloud.adapter.query.ExpressionVisitor;
import com.ellefen.cloud.adapter.query.FunctionCall;
import com.ellefen.cloud.adapter.query.InPredicate;
import com.ellefen.cloud.adapter.query.LiteralExpression;
import com.ellefen.cloud.adapter.query.NotExpression;
import com.ellefen.cloud.adapter.query.NullPredicate;
import com.ellefen.cloud.adapter.query.OrExpression;
import com.ellefen.cloud.adapter.query.UnknownExpression;
import com.ellefen.cloud.adapter.query.ValueExpression;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.jdbc.base.JavaTypeResolver;
import com.ellefen.jdbc.base.JdbcTypeMapper;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Translates a query expression tree into BSON filter or group-stage expressions. Each visit
 * method leaves its result in the expression field, and null means that node could not be
 * translated. One instance holds the state of a single generate call, so it must not be shared by
 * concurrent runs.
 */
public class MongoExpressionGenerator extends ExpressionVisitor {
	private static String revision = "$Revision: #22 $";

	private MongoDbSession context;

	private WireKeyValue expression = null;

	// Context for expression (clause type)
	private int clauseType;
	/**
	 * Set by the caller before generate. It picks how right-hand operands are read (1, 2 or any
	 * other count) and applies to every predicate in the tree.
	 */
	private int operandCount;
	
	// Valid is set to false if there is a problem that prevents generating a valid MongoDB query expression. 
	private boolean valid;
	
	public MongoExpressionGenerator(MongoDbSession context) {
		this.context = context;
	}

	public void setOperandCount(int operandCount)
	{
		this.operandCount = operandCount;
	}

	/**
	 * A predicate that yields no expression clears valid, since an AND without it would admit rows
	 * the SQL excludes; the terms that translate are still kept. If none translate, the result is
	 * null. Members are named by a running index over kept terms only: if terms 0 and 2 translate,
	 * they become "0" and "1".
	 */
	@Override
	public void visitAnd(AndExpression andExp) throws AdapterException {
		BsonArrayExpression arrayExpr = null;
		// arg: $and : [ { exp1 }, { exp2 } ]
		int numPredicates = andExp.getPredicateCount();
		int idx = 0;
		for (int i=0; i < numPredicates; i++) {
			Expression predicate = andExp.getPredicate(i);			
			predicate.accept(this);
			if (expression != null) {
				if (arrayExpr==null) {
					arrayExpr = new BsonArrayExpression("$and");
				}
				WireMessage docExp = new WireMessage(Integer.toString(idx));
				docExp.add (expression);				
				arrayExpr.add(docExp);				
				idx++;
			} else {
				valid = false;
			}
		}
		expression = arrayExpr;
	}
	
	/**
	 * Unlike AND, one untranslatable term discards the whole OR, because dropping a term would
	 * exclude rows the OR admits. On that return expression is already null. An OR with no
	 * predicates also yields null.
	 */
	@Override
	public void visitOr(OrExpression orExp) throws AdapterException {
		BsonArrayExpression arrayExpr = null;
		// arg: $or : [ { exp1 }, { exp2 } ]
		int numPredicates = orExp.getPredicateCount();
		int idx = 0;
		for (int i=0; i < numPredicates; i++) {
			Expression predicate = orExp.getPredicate(i);			
			predicate.accept(this);
			if (expression == null) {
				valid = false;
				return;
			} else {
				if (arrayExpr==null) {
					arrayExpr = new BsonArrayExpression("$or");
				}
				WireMessage docExp = new WireMessage(Integer.toString(idx));
				docExp.add (expression);				
				arrayExpr.add(docExp);				
				idx++;
			}
		}
		expression = arrayExpr;
	}

	/**
	 * Comparisons are never translated in clause types 1 and 2.
	 */
	@Override
	public void visitComparison(ComparisonPredicate predicate) throws AdapterException {
		try {			
			if ((clauseType == 1) || (clauseType == 2)) {
				expression = null;
				valid = false;
				return;
			}
			
			Expression leftExpr = predicate.getOperand();
			Object value = null;
			
			leftExpr.accept(this);
			if (expression == null) {
				// Couldn't convert the lhs expression.
				valid = false;
				return;
			}
				
			String colName = expression.getName();
			MongoColumn col = null;
			String posColName = null;
			com.ellefen.cloud.sql.types.SqlTypeInfo sqlTypeInfo = null;

			// For a function-call operand (type 35), the call's alias and result type stand in for
			// the column name and type. The "_id." prefix below is added only for plain columns.
			if (leftExpr.getType() == 35) {
				FunctionCall lhsFun = (FunctionCall)leftExpr;
				posColName = lhsFun.getAlias();
				sqlTypeInfo = lhsFun.getResultType();
				col = (MongoColumn)leftExpr.getColumnRef().getColumn();				
			} else {
				col = (MongoColumn)leftExpr.getColumnRef().getColumn();
				sqlTypeInfo = col.getTypeInfo(); 
				posColName = col.getName();
				if (clauseType == 3) {
					colName = "_id." + colName;
				}
			}
						
			int opCode = predicate.getType();
			WireKeyValue cmpExpr;
			
			// Equality; an array-typed right operand is compared with $in
			if (opCode == 21) {
				if (operandCount == 1) {
					value = predicate.getValue(context, sqlTypeInfo); 
					cmpExpr = buildCondition(predicate.getValueExpression(), colName, sqlTypeInfo, value, col);
				} else if (operandCount == 2) {
					ValueExpression valueExpr = predicate.getValueExpression();
					com.ellefen.cloud.sql.types.SqlTypeInfo valueType = valueExpr.getTypeInfo();
					cmpExpr = buildCondition(valueExpr, colName,
							valueType, valueExpr.getValue(context, valueType), col);
				} else {
					ValueExpression valueExpr = predicate.getValueExpression();
					if (valueExpr.getTypeInfo().isArray()) {
						// Build a array field expression from the rhs operands					
						WireMessage docExpr = new WireMessage(posColName);
						// The value goes into the $in list twice, once as a double under member
						// "0" and once as a string under member "1". The field then matches
						// whether it is stored as a number or as text.
						BsonArrayExpression inClause = new BsonArrayExpression("$in");					
						value = valueExpr.getValue(context, com.ellefen.cloud.sql.types.SqlTypeInfo.DOUBLE);
						inClause.add(new BsonNumberExpression("0", (Double)value));

						value = valueExpr.getValue(context, com.ellefen.cloud.sql.types.SqlTypeInfo.VARCHAR);
						if ((sqlTypeInfo == com.ellefen.cloud.sql.types.SqlTypeInfo.DOUBLE) || (sqlTypeInfo == com.ellefen.cloud.sql.types.SqlTypeInfo.FLOAT)) {
							// Strip a trailing ".0" from the string form of the value.
							if (value != null) {
								// For example, "5.0" becomes "5". A string of two characters or
								// fewer, such as ".0", is left unchanged.
								String str = (String)value;
								int len = str.length();
								if ((len > 2) && (str.charAt(len-1) == '0') && (str.charAt(len-2) == '.')) {
									value = str.substring(0, len-2);
								}
							}
						}
						inClause.add ( WireMessage.createFieldOfType(context, "1", java.sql.Types.VARCHAR, value, col) );
						docExpr.add(inClause);
						cmpExpr = docExpr;							
					} else {
						// Rhs is not an array; treat it as a plain comparison.					
						value = predicate.getValue(context, sqlTypeInfo);					
						cmpExpr = buildCondition(predicate.getValueExpression(), colName, sqlTypeInfo, value, col);
					}
				} 
			} else {							
				String operator = null;			
				value = null;
								
				// Only the single-condition path uses this document. The $and path below builds
				// its own.
				WireMessage docExpr = new WireMessage(colName);
				
				switch (opCode) {
				case 24:	operator = "$lt";  break;
				case 25:	operator = "$lte"; break;
				case 26:
					if (clauseType == 4 && ((MongoColumn)predicate.getColumnRef().getColumn()).isDerived()) {
						expression = null;
						valid = false;
						return;
					}
					operator = "$ne";
					break;
				case 23:	operator = "$gt";  break;
				case 22:	operator = "$gte"; break;
				default: 
					expression = null;
					valid = false;
					return;
				}

				// Create expression for the column name and value
				if (operandCount == 2) {
					ValueExpression valueExpr = predicate.getValueExpression();				
					sqlTypeInfo = valueExpr.getTypeInfo();
					value = valueExpr.getValue(context, sqlTypeInfo);
				} else {
					value = predicate.getValue(context, sqlTypeInfo);
				}
				WireKeyValue condition = WireMessage.createFieldOfType(context, operator, sqlTypeInfo.sqlType, value, col);
				
				int sqlType = sqlTypeInfo.sqlType;
										
				// MongoDB's $ne also matches documents where the field is missing or null. The
				// second term, field $ne null, keeps those out. The shape is { $and: [ { col: {
				// $ne: v } }, { col: { $ne: null } } ] }.
				if ( (opCode == 26) || 
					 ((opCode == 23 || opCode == 24) && 
					  (value == null)) ) {					
					
					// Combine the condition with a second one requiring the field to be non-null.

					BsonArrayExpression arrayExpr = new BsonArrayExpression("$and");
					
					WireMessage docExpr1 = new WireMessage("0");
					WireMessage docExpr0 = new WireMessage(colName);
					docExpr0.add(condition);
					docExpr1.add (docExpr0);

					arrayExpr.add(docExpr1);

					WireMessage docExpr2 = new WireMessage("1");
					WireMessage docExpr3 = new WireMessage(colName);
					WireKeyValue nullExpr = WireMessage.createFieldOfType(context, "$ne", sqlType, null, col);
					docExpr3.add(nullExpr);
					
					docExpr2.add(docExpr3);
					
					arrayExpr.add(docExpr2);
					
					cmpExpr = arrayExpr;
					
 				} else {
					// Catch-all case:					
 					docExpr.add(condition);
					cmpExpr = docExpr;
 				}
			}
			
			expression = cmpExpr;

		} catch (Exception e) {
			expression = null;
			valid = false;
		}
	}

	/**
	 * A value of kind 798 is cast to SqlFunction. Its argument at index 1 is evaluated and passed
	 * with object's string form to FunctionExpressions.create. This needs at least two arguments
	 * and a non-null object, and otherwise throws into the caller's catch.
	 */
	private final WireKeyValue buildCondition(ValueExpression value,
			String colName, com.ellefen.cloud.sql.types.SqlTypeInfo sqlTypeInfo, Object object,
			MongoColumn col) {

		final WireKeyValue cmpExpr;

		if (value.isKind(798)) {			
			final com.ellefen.cloud.sql.SqlFunction functionCall;
			String param1;
			String param2;

			functionCall = (com.ellefen.cloud.sql.SqlFunction) value;

			param1 = functionCall.getArguments()[1].evaluate(context).toString();
			param2 = object.toString();
			cmpExpr = FunctionExpressions.create(colName, param1, param2);
		} else {
			cmpExpr = WireMessage.createFieldOfType(context, colName, sqlTypeInfo.sqlType, object, col);
		}
		return cmpExpr;
	}

	@Override
	public void visitInClause(InPredicate predicate) throws AdapterException {	
		try {			
			Expression leftExpr = predicate.getOperand();						
			leftExpr.accept(this);

			MongoColumn col = (MongoColumn)leftExpr.getColumnRef().getColumn();
			// Object and array columns return null but leave valid set; an enclosing AND then
			// clears it.
			if ((col.getValueType() == BsonTypeCode.OBJECT) || (col.getValueType() == BsonTypeCode.ARRAY)) {
				// A complex value type is not compared against an array.
				expression = null;
				return;
			}
			// The field is named as comparisons name it: by its path, under "_id." in clause 3.
			String field = ((clauseType == 3) ? "_id." : "") + expression.getName();

			int sqlType = 0;
			Object[] operands = null;
			int idx = 0;

			// Here each element's SQL type comes from its own Java type rather than from the
			// column, so a mixed list keeps a type per element.
			if (operandCount == 2) {
				Object[] rhs = predicate.getValues(context);
				
				WireMessage docExpr = new WireMessage(field);
				BsonArrayExpression arrayExpr = new BsonArrayExpression("$in");				
				for (int i=0; i < rhs.length; i++) {
					Object val = rhs[i];
					
					int javaType  = JavaTypeResolver.resolve(val);
					sqlType = com.ellefen.cloud.sql.types.SqlTypeInfo.fromJdbcType(JdbcTypeMapper.toJdbcType(javaType));
										
					WireKeyValue cmpExpr = WireMessage.createFieldOfType(context, Integer.toString(i), sqlType, val, col);
					arrayExpr.add (cmpExpr);
				}
				docExpr.add(arrayExpr);
				
				expression = docExpr;
			} else {							
				com.ellefen.cloud.sql.types.SqlTypeInfo sqlTypeInfo = col.getTypeInfo();
				sqlType = sqlTypeInfo.sqlType;						
				operands = predicate.getValuesAs(context, sqlTypeInfo);

				WireMessage docExpr = new WireMessage(field);
				BsonArrayExpression arrayExpr = new BsonArrayExpression("$in");

				// A null operand becomes a bare string element. A 24-character alphanumeric value
				// of type VARCHAR is added twice, as a plain named string and through
				// createFieldOfType. idx advances once, so both entries share one member name.
				if (col.getName().equals("_id")) {
					// Separate path for the ID field.

					for (int i=0; i < operands.length; i++) {
						WireKeyValue cmpExpr;				

						if (null == operands[i]) {
							cmpExpr = new WireKeyValue(Integer.toString(idx));
						} else {
							// A 24 character alphanumeric string is also added in its pre-translated form.
							String str = operands[i].toString();
							if ( java.sql.Types.VARCHAR == sqlType && (str.length() == 24) && str.matches("^[0-9a-zA-Z]+$") ) {
								arrayExpr.add(new WireKeyValue(Integer.toString(idx), operands[i].toString()));
							}
							cmpExpr = WireMessage.createFieldOfType(context, Integer.toString(idx), sqlType, operands[i], col);
						} 
						arrayExpr.add (cmpExpr);
						idx++;
					}
				} else {
					for (int i=0; i < operands.length; i++) {
						WireKeyValue cmpExpr;				

						cmpExpr = WireMessage.createFieldOfType(context, Integer.toString(idx), sqlType, operands[i], col);
						arrayExpr.add (cmpExpr);
						idx++;
					}
				}				
				
				docExpr.add(arrayExpr);
				expression = docExpr;						
			}				
		} catch (Exception e) {		
			// The failure is logged only when logging is enabled. Either way the term is marked
			// invalid.
			if (context.logBuilder.isEnabled()) {
				Logger logger = context.logBuilder.logger;
				context.logBuilder.append("Query Expression Generation Failed");
				// Log the stack trace
				com.ellefen.util.LogUtil.logException(Level.CONFIG, logger, "MongoDBExpressionGenerator.visitInClause",
						context.logBuilder.toString(), e);
			}

			expression = null;
			valid = false;			
		}
	}

	@Override
	public void visitNot(NotExpression notExp) throws AdapterException {							
		notExp.getOperand().accept(this);
		
		if (expression == null) {
			valid = false;
			return;
		}
		
		// Only an operand of kind 10 is translated. Any other NOT invalidates the whole
		// expression.
		if (expression.getType() == 10) {
			WireMessage docExpr = new WireMessage(expression.getName());
			docExpr.add(new WireKeyValue("$ne"));
			expression = docExpr;
		} else {			
			expression = null;
			valid = false;
		}		
	}
	
	@Override
	public void visitColumnReference(ColumnReference colExp) throws AdapterException {
		colExp.getOperand().accept(this);
		
		if (expression == null) {
			valid = false;
			return;
		}
		
		String colName = expression.getName();
		// This is the same "_id." prefix that visitComparison adds for plain columns in clause
		// type 3.
		if (clauseType == 3) {
			colName = "_id." + colName;
		}
		expression = new WireKeyValue(colName);
	}

	@Override
	public void visitNullPredicate(NullPredicate nullPredicate) throws AdapterException {
		// IS NULL predicates are never translated.
		expression = null;
		valid = false;
	}

	@Override
	public void visitUnknown(UnknownExpression unkExp) throws AdapterException {
		expression = null;
		valid = false;
	}
	
	@Override
	public void visitFunctionCall(FunctionCall operand) throws AdapterException {
		
		if (operand.isDistinct()) {
			// DISTINCT is not supported as part of the field expression.
			expression = null;
			valid = false;
			return;
		}
		
		String expression_alias = operand.getAlias();		
		Expression expression_expr1 = operand.getOperand();
		
		// In clause type 3 the operand's result is wrapped under the alias unchecked, and the
		// aggregate mapping below is skipped.
		if (clauseType == 3) {
			if (expression_expr1 != null) {
				expression_expr1.accept(this);
			}			
			WireMessage docExpr = new WireMessage(expression_alias);
			docExpr.add(expression);
			expression = docExpr;
			return;
		}
		
		if (operand.getColumnRef() != null) {
			expression_expr1.accept(this);
					
			if (expression == null) {
				valid = false;
				return;
			}
		}
		String gbsOperator;  // Group by stage operator
		
		switch (operand.getFunction()) {
			case 71:
				gbsOperator = "$sum";
				break;
			case 72:
				 gbsOperator = "$sum";
				 break;
			case 73:
				// $min is used only when the topology reports a version of at least 20302.
				// Otherwise the call is left untranslated.
				if (context.getTopology().getVersion() >= 20302L) {
					gbsOperator = "$min";
				} else {
					expression = null;
					valid = false;
					return;
				}
				break;
			case 74:
				gbsOperator = "$max";
				break;
			case 75:
				gbsOperator = "$avg";
				break;
			default:
				gbsOperator = null;
				break;
		}

		// Unmapped functions return null but keep valid true, unlike the other failures.
		if (gbsOperator == null) {		
			expression = null;
			return;
		}
		
		WireMessage docExpr = new WireMessage(expression_alias);
		WireKeyValue gbsExpr = null;
		
		// Summing the constant 1.0 once per document yields a document count.
		if (operand.getFunction() == 71) {
			// Sum of the constant 1
			gbsExpr = new BsonNumberExpression(gbsOperator, 1.0);
		} else if (operand.getFunction() == 72 && expression_expr1.getType() == 36) {
			Object value = ((LiteralExpression)expression_expr1).getValue();
			if (value instanceof Number)
				// A numeric literal operand is used as a constant number.
				gbsExpr = new BsonNumberExpression(gbsOperator, ((Number)value).doubleValue());
			else {
				// Any other literal has no translation.
				expression = null;
				valid = false;
				return;
			}
		} else {			
			// An untranslated operand here returns null without clearing valid.
			if (expression == null) {
				return;
			}				
			String srcCol = expression.getName();
			gbsExpr = new WireKeyValue(gbsOperator, "$" + srcCol);
		}
		
		docExpr.add(gbsExpr);
		expression = docExpr;
	}

	@Override
	public void visitColumnValue(ColumnValue ocv) throws AdapterException {				
		MongoColumn column = (MongoColumn)ocv.getColumnRef().getColumn();

		// Virtual columns invalidate the expression. Object and array columns return null but keep
		// valid true.
		if (column.isVirtual()) {
			expression = null;
			valid = false;
			return;
		}
		else if ((column.getValueType() == BsonTypeCode.OBJECT) || (column.getValueType() == BsonTypeCode.ARRAY)) {
			expression = null;
			return;
		}

		String cmpExpr;
		String srcName = column.getAliasPath();
		
		// For example, alias a with path x.y gives a: "$x.y". Other clause types name the
		// reference by the path itself and give it no value.
		if ( (clauseType == 1)  || (clauseType == 3) ) {
			// Field reference with a '$' prefix, named by the column alias.
			cmpExpr = srcName;
			expression = new WireKeyValue(column.getAlias(), "$" + cmpExpr);
		} else {
			cmpExpr = srcName;
			expression = new WireKeyValue(cmpExpr, null);
		}
		// In clause type 1 a missing field reads as null, as a null one does, so both fall in
		// SQL's one NULL group: a: {$ifNull: ["$x.y", null]}.
		if (clauseType == 1) {
			BsonArrayExpression ifNull = new BsonArrayExpression("$ifNull");
			ifNull.add(new WireKeyValue("0", "$" + srcName));
			ifNull.add(new WireKeyValue("1"));
			WireMessage value = new WireMessage(column.getAlias());
			value.add(ifNull);
			expression = value;
		}
	}

	/**
	 * Resets the result and validity on every run, so one instance can be reused in sequence.
	 * Callers must check both isValid and getExpression, since some nodes yield null while valid
	 * stays true.
	 */
	public void generate(Expression expression, int clauseType) throws AdapterException {
		this.expression = null;
		valid = true;
		
		this.clauseType = clauseType;
		
		expression.accept(this);
	}
	
	public WireKeyValue getExpression() {
		return this.expression;
	}

	public boolean isValid() {
		return this.valid;
	}

}
