package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.ErrorFactory;
import com.ellefen.cloud.adapter.mongodb.network.InputBuffer;
import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.util.DecodeException;

/**
 * Reads the header of a server reply and reports query failures.
 * 
 */
public class ReplyOperation extends Counters {
	static String revision = "$Revision: #3 $";

	private int responseFlags;
	private long cursorId;
	private int numberReturned;

	InputBuffer stream;

	private ErrorFactory errors;

	private static final byte[] errorFieldKey = { '$', 'e', 'r', 'r' };
	private static final byte[] codeFieldKey = { 'c', 'o', 'd', 'e' };

	/**
	 * Creates a reader for a reply.
	 * 
	 * @param stream
	 *            The input the reply is read from.
	 * @param errors
	 *            Creates the errors reported by the server.
	 */
	public ReplyOperation(InputBuffer stream, ErrorFactory errors) throws AdapterException {
		this.errors = errors;
		this.stream = stream;
	}

	/**
	 * Gets the cursor id from the reply.
	 * 
	 * @return The cursor id.
	 */
	public long getCursorId() {
		return cursorId;
	}

	/**
	 * Reads the reply header and returns the number of documents in the batch. A reply flagged as
	 * a query failure always ends in an AdapterException; only when the failure document can't be
	 * decoded is the generic error thrown.
	 */
	public int parseReply() throws AdapterException {

		// The fields are read in wire order: flags (int32), cursor id (int64), starting position
		// (int32), document count (int32).
		responseFlags = stream.readInt();
		cursorId = stream.readLong();
		stream.skip(4); // startingFrom
		numberReturned = stream.readInt();

		// Bit 1 of the response flags marks a query failure
		if (0 != (2 & responseFlags)) {

			FlatProjection reply = new FlatProjection();
			stream.accept(reply);

			int[] range = reply.find(errorFieldKey);
			if (null != range) {
				String errorMessage = null;
				try {
					byte[] buf = reply.getBuffer();
					FlatProjection.readInt(buf, range[1]);
					// A string value is a 4-byte length, the bytes, then a zero byte. For "abc"
					// the value spans 8 bytes, so 3 bytes are decoded from offset 4.
					errorMessage = stream.connection.codec.decode(buf, range[1] + 4, range[2] - 5);

					int[] codeRange = reply.find(codeFieldKey);
					int code = null == codeRange ? -1 : FlatProjection.readInt(reply.getBuffer(), codeRange[1]);

					// This is not a DecodeException, so it passes the catch below and reaches the
					// caller.
					throw errors.createBsonError("Request FAILED with error: " + errorMessage + ".", code);
					
				} catch (DecodeException e) {
					// We ignore this and create a simple message instead.
				} 
			}
			throw new AdapterException("BSONReplyOperation.parseReply : Error processing server error", "HY000", -1);
		}
		
		return numberReturned;
	}

	/**
	 * Unlike parseReply, this does not check the failure flag, so a caller can inspect a failure
	 * document itself.
	 */
	public int readHeader() throws AdapterException {

		responseFlags = stream.readInt();
		cursorId = stream.readLong();
		stream.skip(4); // startingFrom
		numberReturned = stream.readInt();
		return numberReturned;
	}


	@Override
	public void write(OutputBuffer buffer) {
	}

	@Override
	final int clearCursor() {
		// Always returns 0.
		secondCount = 0;
		return secondCount;
	}


}
