package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireKeyValue;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireMessage;

/**
 * Conditions comparing a field with a SQL function call (value kind 798) the engine has already
 * evaluated.
 */
public class FunctionExpressions {

	/**
	 * {field: {$eq: result}}: the field must equal the function's result, as text. argument is the
	 * function's evaluated second argument, which the result already reflects.
	 */
	public static WireKeyValue create(String field, String argument, String result) {
		WireMessage condition = new WireMessage(field);
		condition.add(new WireKeyValue("$eq", result));
		return condition;
	}
}
