package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.MongoColumn;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;

import java.sql.Types;
import java.util.ArrayList;

/**
 * An embedded document element (BSON type 3) built from its fields in order. A top-level document
 * is written with writeValue alone, so its name is not used.
 */
public class WireMessage extends WireKeyValue {

	private ArrayList<WireKeyValue> fields = new ArrayList<WireKeyValue>();

	public WireMessage(String name) {
		super(name, 0);
	}

	public void add(WireKeyValue field) {
		fields.add(field);
	}

	/**
	 * The fields added so far, in order.
	 */
	public ArrayList<WireKeyValue> getFields() {
		return fields;
	}

	@Override
	public byte getType() {
		return 3;
	}

	/**
	 * int32 length, the fields, then a zero byte. For example {ismaster: 1} is 19 bytes.
	 */
	@Override
	int getValueSize() {
		int size = 5;
		for (WireKeyValue field : fields) {
			size += field.getSize();
		}
		return size;
	}

	/**
	 * An element holding value as the BSON type its SQL type maps to: strings as strings (a
	 * 24-digit hexadecimal string compared with the _id field as an ObjectId), integers as int32,
	 * BIGINT as int64, approximate and decimal numbers as double, BOOLEAN as boolean, dates and
	 * timestamps as UTC datetime, binary types as generic binary data. A null value gives a null
	 * element, and other types give the value's text.
	 */
	public static WireKeyValue createFieldOfType(MongoDbSession context, String name, int sqlType, Object value, MongoColumn column) {
		if (null == value) {
			return new WireKeyValue(name);
		}
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			String text = value.toString();
			if (null != column && "_id".equals(column.getFullName()) && text.matches("[0-9a-fA-F]{24}")) {
				byte[] id = new byte[12];
				for (int i = 0; i < 12; i++) {
					id[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
				}
				return new Scalar(name, (byte) 7, id);
			}
			return new WireKeyValue(name, text);
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return new WireKeyValue(name, ((Number) value).intValue());
		case Types.BIGINT:
			return new Scalar(name, (byte) 18, littleEndian(((Number) value).longValue(), 8));
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return new Scalar(name, (byte) 1, littleEndian(Double.doubleToLongBits(((Number) value).doubleValue()), 8));
		case Types.BIT:
		case Types.BOOLEAN:
			return new Scalar(name, (byte) 8, new byte[] { (byte) (Boolean.TRUE.equals(value) ? 1 : 0) });
		case Types.DATE:
		case Types.TIMESTAMP:
			return new Scalar(name, (byte) 9, littleEndian(((java.util.Date) value).getTime(), 8));
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			byte[] data = (byte[]) value;
			byte[] binary = new byte[5 + data.length];
			System.arraycopy(littleEndian(data.length, 4), 0, binary, 0, 4);
			System.arraycopy(data, 0, binary, 5, data.length);
			return new Scalar(name, (byte) 5, binary);
		default:
			return new WireKeyValue(name, value.toString());
		}
	}

	private static byte[] littleEndian(long value, int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) (value >> (8 * i));
		}
		return bytes;
	}

	/**
	 * An element whose value is written as given bytes.
	 */
	private static final class Scalar extends WireKeyValue {

		private final byte type;
		private final byte[] value;

		Scalar(String name, byte type, byte[] value) {
			super(name, 0);
			this.type = type;
			this.value = value;
		}

		@Override
		public byte getType() {
			return type;
		}

		@Override
		int getValueSize() {
			return value.length;
		}

		@Override
		void writeValue(OutputBuffer buffer) {
			buffer.writeBytes(value, value.length);
		}
	}

	@Override
	void writeValue(OutputBuffer buffer) {
		buffer.writeInt(getValueSize());
		for (WireKeyValue field : fields) {
			field.write(buffer);
		}
		buffer.writeByte((byte) 0);
	}
}
