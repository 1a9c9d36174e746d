/*
 * Renders any BSON value as text. getObject and getString both delegate to read, which switches on
 * the type byte at span[0] and reads the value from span[1].
 */
package com.ellefen.cloud.adapter.mongodb;

import java.nio.charset.StandardCharsets;

import org.bson.RawBsonDocument;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.FlatProjection;
import com.ellefen.cloud.error.AdapterException;

/**
 * Values as text: strings as they are, an ObjectId as its 24 hexadecimal digits, numbers,
 * booleans and dates in their usual text, embedded documents and arrays as JSON.
 */
public class StringHandler extends ValueMapper {

	public static final StringHandler INSTANCE = new StringHandler();

	public String read(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException {
		switch (type(buffer, span)) {
		case 10:
		// Type 6 (undefined) reads as null, just like BSON null.
		case 6:
			return null;
		case 2:
		case 13:
		case 14:
			return text(buffer, span);
		case 7:
			StringBuilder hex = new StringBuilder(24);
			// An ObjectId is 12 bytes, and each byte gives two lowercase hex digits, high nibble
			// first, e.g. 0x5f gives "5f".
			for (int i = 0; i < 12; i++) {
				int b = buffer[span[1] + i] & 0xff;
				hex.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		case 3:
		case 4:
			// Documents and arrays are parsed from their full encoding, span[2] bytes from
			// span[1], and printed as JSON by the driver.
			return new RawBsonDocument(buffer, span[1], span[2]).toJson();
		case 5:
			// Binary data is an int32 length, a subtype byte, then the bytes, so the data starts 5
			// bytes in. Each byte becomes one ISO-8859-1 character.
			return new String(buffer, span[1] + 5, FlatProjection.readInt(buffer, span[1]), StandardCharsets.ISO_8859_1);
		default:
			// Remaining scalars use the text of natural's object, e.g. a boolean gives "true". A
			// type natural does not handle gives null.
			Object value = natural(buffer, span);
			return (null == value) ? null : value.toString();
		}
	}

	@Override
	public Object getObject(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException {
		return read(buffer, span, context, owner, column, row);
	}

	@Override
	public String getString(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException {
		return read(buffer, span, context, owner, column, row);
	}
}
