/*
 * Implements a MongoDB-style wire-protocol client that sends command, query and getMore messages
 * over a shared NetworkConnection and reads the reply documents one at a time into FlatProjection
 * readers. On top of that it provides authentication, server information, and schema discovery:
 * databases become schemas, collections become tables, and fields sampled from documents become
 * columns. Each request follows the same order: reset, sendOperation, awaitReply(requestId - 1),
 * then appendDocument until it returns false. The cursor state (replyIndex, replyCount, cursorId,
 * namespace) is shared by all of these steps. The connection's protocolHandler field records which
 * handler currently owns the input stream.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.ErrorFactory;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.Operation;
import com.ellefen.cloud.adapter.mongodb.ServerInfo;
import com.ellefen.cloud.adapter.mongodb.network.InputBuffer;
import com.ellefen.cloud.adapter.mongodb.network.NetworkConnection;
import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;
import com.ellefen.cloud.adapter.mongodb.network.ProtocolHandler;
import com.ellefen.cloud.adapter.mongodb.network.ResultInputBuffer;
import com.ellefen.cloud.adapter.mongodb.schemainfo.DocumentTable;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.SchemaProvider;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.util.DecodeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * While connection.protocolHandler points at this instance, this session owns the connection's
 * input stream. Another handler that wants the connection first calls releaseBuffer here.
 */
public class MongoSession implements SchemaProvider, ProtocolHandler {

	public NetworkConnection connection;
	/**
	 * A value of 0 means the server has no open cursor for the current reply, so appendDocument
	 * and getMore will not send a getMore.
	 */
	long cursorId;
	MongoDbSession owner;
	/**
	 * Starts as the connection's input. releaseBuffer may repoint it at spareBuffer, so that a
	 * pending reply stays readable after another handler takes the connection.
	 */
	public InputBuffer stream;
	private ErrorFactory errors;
	/**
	 * The fixed size of the message header, added to the body size to get the total message
	 * length.
	 */
	private static int headerSize = 16;
	

	/**
	 * Holds the id of the next request. After sendOperation it is one past the id just sent, which
	 * is why callers wait for requestId - 1.
	 */
	int requestId = 0;
	/**
	 * Only replaced when a sent message carries a namespace, so getMore reuses the namespace of
	 * the last query.
	 */
	byte[] namespace;
	/**
	 * The position of the next unread document within the current batch. It runs from 0 up to
	 * replyCount.
	 */
	int replyIndex;

	/**
	 * The number of documents in the current batch. It is set by awaitReply or by readHeader.
	 */
	int replyCount;
	
	private Operation currentOperation;

	private static final byte[] nonceKey = { 'n', 'o', 'n', 'c', 'e' };

	/**
	 * The keys are byte arrays because FlatProjection.find takes field names in that form.
	 */
	private static final byte[] errMsgKey = { 'e', 'r', 'r', 'm', 's', 'g' };
	private static final byte[] errorKey = { '$', 'e', 'r', 'r' };
	private static final byte[] databasesKey = { 'd', 'a', 't', 'a', 'b', 'a', 's', 'e', 's' };
	private static final byte[] nameKey = { 'n', 'a', 'm', 'e' };

	private static final byte[] versionKey = { 'v', 'e', 'r', 's', 'i', 'o', 'n' };
	private static final byte[] setNameKey = { 's', 'e', 't', 'N', 'a', 'm', 'e' }; // "setName"
	private static final byte[] isMasterKey = { 'i', 's', 'm', 'a', 's', 't', 'e', 'r' }; // "ismaster"
	private static final byte[] msgKey = { 'm', 's', 'g' }; // "msg"
	private static final byte[] primaryKey = { 'p', 'r', 'i', 'm', 'a', 'r', 'y' }; // "primary"
	private static final byte[] secondaryKey = { 's', 'e', 'c', 'o', 'n', 'd', 'a', 'r', 'y' }; // "secondary"
	private static final byte[] hostsKey = { 'h', 'o', 's', 't', 's' }; // "hosts"
	private static final byte[] maxMessageSizeKey = { 'm', 'a', 'x', 'M', 'e', 's', 's', 'a', 'g', 'e', 'S', 'i', 'z', 'e', 'B', 'y', 't', 'e', 's' }; // "maxMessageSizeBytes"
	private static final byte[] maxBsonSizeKey = { 'm', 'a', 'x', 'B', 's', 'o', 'n', 'O', 'b', 'j', 'e', 'c', 't', 'S', 'i', 'z', 'e' }; // "maxBsonObjectSize"
	private static final byte[] okKey = { 'o', 'k' }; // "ok"
	private static final byte[] errKey = { 'e', 'r', 'r' }; // "err"
	private static final byte[] codeKey = { 'c', 'o', 'd', 'e' }; // "code"
	private static final byte[] connectionIdKey = { 'c', 'o', 'n', 'n', 'e', 'c', 't', 'i', 'o', 'n', 'I', 'd' }; // "connectionId"
	private static final byte[] wtimeoutKey = { 'w', 't', 'i', 'm', 'e' }; // "wtime"
	private static final byte[] nKey = { 'n' }; // "n"

	
	/**
	 * A reusable lookup key for parseDocument. It must be created before parseDocument runs, which
	 * getColumns does.
	 */
	private FieldName nameCache;
	
	/**
	 * Created once and cleared for each later use. It holds a reply that was not fully read when
	 * another handler took the connection.
	 */
	ResultInputBuffer spareBuffer = null;
	
    /**
     * The error factory comes from the owner's owner. The stream starts as the connection's
     * current input.
     */
    public MongoSession(MongoDbSession owner, NetworkConnection connection)
    {
    	this.connection = connection;
    	this.owner = owner;
    	this.errors = owner.getOwner();
        this.stream = this.connection.getInput();
    }

	/**
	 * Reads the next document into the projection. While the batch is used up and the cursor is
	 * open, it fetches the next batch first; a getMore may return no documents. When nothing is
	 * left, the projection is left untouched and false is returned.
	 */
	public boolean appendDocument(FlatProjection projection) throws AdapterException {
		
		// Each getMore replaces the batch, because awaitReply resets replyIndex to 0 and sets a
		// new replyCount. An empty batch on an open cursor therefore loops and fetches again.
		while (replyIndex >= replyCount && cursorId != 0) {
			getMore();
		}
		// Only reached when the batch has documents left or the cursor is closed, so a false
		// result means everything has been read.
		if (replyIndex < replyCount) {
			stream.accept(projection);
			replyIndex++;
			return true;
		}
		return false;
	}
    
    /**
     * Clears the cursor state so that appendDocument will not fetch from an earlier query's
     * cursor. replyCount is left as it was, because callers set it through awaitReply before they
     * read anything.
     */
    private final void reset() {
    	
    	replyIndex = 0;
    	namespace = null;
    	cursorId = 0;
    	if (null != currentOperation) {
    		currentOperation.reset();
    	}
    	
    }

	/**
	 * Writes the total length, this request's id and -1 into the header, then the message body,
	 * then flushes. Before that it settles whoever owns the input stream.
	 */
	private final void sendOperation(Counters msg) throws AdapterException {

		// Let the previous handler finish or buffer its pending reply.
		if (null != connection.protocolHandler) {
        	// If this session already owns the connection, the stream finishes its current message
        	// so the next reply starts cleanly.
        	if (this == connection.protocolHandler) {
        		stream.finishMessage();
        	}
        	else {
        		connection.protocolHandler.releaseBuffer();
        	}
        }
		
        // Must come after the other handler has released the connection. Otherwise its unread
        // reply would be mixed with the new one.
        connection.protocolHandler = this;
		// Needed because releaseBuffer may have pointed stream at spareBuffer. New replies always
		// arrive on the connection's input.
		this.stream = connection.getInput();

		byte[] namespaceBytes = msg.getNamespaceBytes();
		// Messages without a namespace, such as commands, keep the one from the earlier query.
		if (null != namespaceBytes) {
			namespace = namespaceBytes;
		}
			
		OutputBuffer buffer = connection.getOutput();
		// For example, a 40-byte body gives a message length of 16 + 40 = 56.
		buffer.writeMessageLength(headerSize + msg.getBodySize());
		// Post-increment: with requestId 5, the message is sent with id 5 and requestId becomes 6.
		buffer.writeInt(requestId++);
		buffer.writeInt(-1);

		msg.write(buffer);
		buffer.flush();
		
		stream.reset();

	}

	/**
	 * Copies what is left of the current reply into spareBuffer, so the connection can be used by
	 * another handler and this session can still read its documents later.
	 */
	public void releaseBuffer() throws AdapterException {
		
		// The bytes already received but not yet read by the projection.
		int available = (stream.writePos - stream.readPos);
		// The bytes of the current message still on the socket. For example, with a messageLength
		// of 100 and 60 bytes read, 40 bytes remain to be pulled.
		int remaining = (stream.messageLength - stream.bytesRead);
		
		if (0 == available && 0 == remaining) {
			// Nothing left to buffer.
			connection.protocolHandler = null;
			stream = connection.getInput();
			return;
		}

		// The buffer is created with 24 on first use and reused afterwards.
		if (null == spareBuffer) {
			spareBuffer = new ResultInputBuffer(connection, 24);
		}
		else {
			spareBuffer.clear();
		}
		
		// The length counters are carried over so that spareBuffer continues the same message
		// where the stream left off.
		spareBuffer.messageLength = stream.messageLength;
		spareBuffer.bytesRead = stream.bytesRead;

		if (0 < available) {
			// If something hasn't been read yet buffer it.
			
			System.arraycopy(stream.buffer, stream.readPos, spareBuffer.buffer, 0, available);
			spareBuffer.writePos = available;
		}
		
		if (0 < remaining) {
			// If something from the socket hasn't been buffered yet.
			
			spareBuffer.readFromStream(stream.stream, remaining);
		}

		connection.protocolHandler = null;
		// From here on, appendDocument reads from the copy and not from the socket.
		stream = spareBuffer;
	}

	/**
	 * Sends an auth-check query only when the owner does not yet know whether authentication is
	 * enabled, and caches the answer on the owner.
	 */
	public void checkAuthEnabled(String dbName) throws AdapterException {
		
		FlatProjection projector = null;
		byte[] buffer = null;
		
		// A null value means the flag has not been determined yet. Once it is set, later calls
		// send nothing.
		if (null == owner.getAuthEnabled()) {
			
			QueryMessage query = new QueryMessage(owner);
			query.prepareAuthCheck(dbName);
			sendOperation(query);
			// This path reads the header with readHeader and not parseReply, so a failure reply is
			// read as an ordinary document holding $err instead of raising an exception.
			stream.readHeader(1, requestId - 1);
			
			ReplyOperation replyOperation = new ReplyOperation(stream, errors);

			replyIndex = 0;
			replyCount = replyOperation.readHeader();
			cursorId = replyOperation.getCursorId();

			projector = new FlatProjection();
			appendDocument(projector);

			// No document at all is taken to mean that authentication is off.
			if (null == projector.data) {
				owner.setAuthEnabled(false);
			}
			else {
				buffer = projector.getBuffer();
				String errorMessage = null;

				// Authentication counts as enabled only when $err is present and its text is
				// recognized as an authorization error.
				int[] range = projector.find(errorKey);
				if (null != range) {
					errorMessage = new String(buffer, range[1], range[2]);
					owner.setAuthEnabled(ErrorFactory.isAuthorizationError(errorMessage));
				}
				else {
					owner.setAuthEnabled(false);
				}
			}
		}
	}

	/**
	 * Runs the two-step nonce handshake and records the outcome for dbName on the owner. Without
	 * access, it tries to create the database before reporting failure.
	 */
	public void authenticate(String dbName, boolean throwOnFailure) throws AdapterException {
		
		FlatProjection projector = null;
		QueryMessage buffer = null;

		byte[] bytes = null;
		
		// ------------------------------------------------------------------
		// Query 1: get nonce from server
		buffer = new QueryMessage(owner);
		buffer.prepareGetNonce();
		buffer.setDatabase(dbName);
		sendOperation(buffer);
		// Blocks until the reply to the request just sent arrives. parseReply turns a failure flag
		// into an exception.
		awaitReply(requestId - 1);
		
		// Stays empty when the reply is missing, the nonce is not a string or it cannot be
		// decoded. The second query is still sent with it.
		String nonce = "";
		if (0 < replyCount) {
			projector = new FlatProjection();
			appendDocument(projector);
			
			if (replyCount == 1) {
				bytes = projector.getBuffer();
				int[] range = projector.find(okKey);
	
				// A missing ok field counts as a failure here.
				if (!isOkValue(bytes, range)) {	
					range = projector.find(errMsgKey);
					// 10 is the BSON null type
					if (null != range && 10 != bytes[range[0]]) {
		
						// A BSON string is stored as a 4-byte length, then the text, then a zero
						// byte. For "abc", range[2] is 8, so 8 - 5 = 3 bytes are read from
						// range[1] + 4.
						String errorMessage = new String(bytes, range[1] + 4, range[2] - 5);
						throw errors.createCommandError("GetNonce command failed in executeAuthenticateDb: " + errorMessage);
					
					} else {
						
						throw errors.createCommandError("GetNonce command failed in executeAuthenticateDb.");
					}
				}
	
				range = projector.find(nonceKey);
				// 2 is the BSON string type
				if (null != range && 2 == bytes[range[0]]) {
					String value = null;
					try {
						value = connection.codec.decode(bytes, range[1] + 4, range[2] - 5);
					} catch (DecodeException e) {
						// Keep the empty nonce.
					}
					
					if (null != value) {
						nonce = value.toString();
					}
				}
			}
		
		// Checked only after the first document has been read, and only when at least one reply
		// came back.
		if (replyCount > 1) {
			throw errors.createTooManyRepliesError();
		}
		}
		
		// ------------------------------------------------------------------
		// Query 2: Authenticate now that we have the nonce string
		reset();
		// reset clears the first query's cursor state before the second query is sent.
		buffer = new QueryMessage(owner);
		buffer.prepareAuthenticate(dbName, nonce);
		sendOperation(buffer);
		awaitReply(requestId - 1);
		
		// Unlike the nonce step, this check happens before any document is read.
		if (replyCount > 1) {
			throw errors.createTooManyRepliesError();
		}
		
		int type = 0;

		if (0 < replyCount) {
			projector = new FlatProjection();
			appendDocument(projector);
	
			if (replyCount == 1) {
				bytes = projector.getBuffer();
				
				// The server's error code is kept so that it can be attached to a later
				// authentication error.
				int[] range = projector.find(codeKey);
				if (null != range) {
					type = FlatProjection.readInt(bytes, range[1]);
				}
	
				// Check to see if we have an error code from the server
				range = projector.find(okKey);
				// Success means access to dbName. The method returns without looking at errmsg.
				if (isOkValue(bytes, range)) {
					owner.putDatabaseAccess(dbName, true, null);
					return;
				}

				// Without access, try whether the database can be created.
				if (this.createDatabase(dbName)) {
					owner.putDatabaseAccess(dbName, false, true);
					return;
				}
				
				// Neither access nor creation worked. Whether this throws depends on
				// throwOnFailure and on errmsg being present.
				owner.putDatabaseAccess(dbName, false, false);
				
				int[] errorRange = projector.find(errMsgKey);
				if (null != errorRange) {
					if (throwOnFailure) {
						String authErrMsg = new String(bytes, errorRange[1] + 4, errorRange[2] - 5);
						throw errors.createBsonError("Authentication FAILED for database name: " + dbName + ", with error: " + authErrMsg + ".", type);
					}
					return;
				}
			}
			// Reached when there is no errmsg: the generic failure is raised only if the caller
			// asked for exceptions.
			if (throwOnFailure) {
				throw errors.createCommandError("Authentication command failed in executeAuthenticateDb.");
			}
		}
	}

	/**
	 * Returns false when the server refuses with an authorization error, and true once the
	 * command's reply has been fully read.
	 */
	public boolean createDatabase(String dbName) throws AdapterException {
		
		reset();
		
		FlatProjection projector = null;
		QueryMessage buffer = new QueryMessage(owner);
		buffer.prepareCreateDatabase(dbName, -1);
		sendOperation(buffer);
		try {
			// awaitReply raises an exception for a failure reply, so the server's refusal is
			// handled through the exception message.
			awaitReply(requestId - 1);
		} catch (AdapterException exception) {
			
			String message = exception.getMessage();
			
			boolean authorizationError = false;
			if (ErrorFactory.isAuthorizationError(message)) {
				authorizationError = true;
			}
			// A permission refusal is an expected outcome here and becomes false instead of an
			// error.
			if (authorizationError) {
				return false;
			}

			// A clash in letter case with an existing database is reported as an invalid schema
			// name. Any other error is rethrown unchanged.
			if (message.contains("db already exists with different case")) {
				throw errors.createBsonError("Invalid schema name: " + exception.getMessage(), -1);
			}
			throw exception;
		}

		// The loop reads every document, and appendDocument fetches further batches while the
		// cursor is open.
		if (0 < replyCount) {
			projector = new FlatProjection();
			// Drain all replies of the command.
			while (replyIndex < replyCount || cursorId != 0L) {
				appendDocument(projector);
			}
		}
		return true;
		
		
	}

	/**
	 * Compares the eight value bytes at range[1] one by one against the encoding of the double
	 * 1.0. Any other value or type gives false.
	 */
	private final boolean isOkValue(byte[] bytes, int[] range) {

		// "ok" holds the little-endian double 1.0 on success.
		boolean isOk = false;
		// A field that is not found counts as not ok.
		if (null == range) {
			isOk = false;
		} else if (bytes[range[1]] == 0 && bytes[range[1]+1] == 0 && 
				bytes[range[1]+2] == 0 && bytes[range[1]+3] == 0 &&
				bytes[range[1]+4] == 0 && bytes[range[1]+5] == 0 &&
				bytes[range[1]+6] == -16 && bytes[range[1]+7] == 63) {
			isOk = true;
		}
		return isOk;	
	}

	/**
	 * Reads the header of the reply to messageId, checks the failure flag, and starts a new batch
	 * at index 0 with the returned cursor id.
	 */
	private final int awaitReply(int messageId) throws AdapterException {
		
		stream.readHeader(1, messageId);
		ReplyOperation replyOperation = new ReplyOperation(stream, errors);

		replyIndex = 0;
		// parseReply throws when the failure flag is set, so none of the three fields below are
		// updated in that case.
		replyCount = replyOperation.parseReply();
		cursorId = replyOperation.getCursorId();

		return replyCount;
	}	

	
	/**
	 * Uses the namespace kept from the last query. With a closed cursor it sends nothing and returns
	 * 0.
	 */
	public int getMore() throws AdapterException {

		if (cursorId == 0) {
			return 0;
		}
		
		// The batch size comes from the owner's fetch size.
		GetMoreMessage message = new GetMoreMessage(namespace, cursorId, owner.getNativeFetchSize());
		sendOperation(message);
		return awaitReply(requestId - 1);
	}



	/**
	 * Lists the databases through a command, turns each name into a Schema, marks each one on the
	 * owner, and returns them sorted.
	 */
	public ArrayList<Schema> getSchemas() throws AdapterException {
	    
		reset();
		ArrayList<Schema> list = new ArrayList<Schema>();
		
		FlatProjection projector = null;
		byte[] buffer = null;

		QueryMessage query = new QueryMessage(owner);
		query.prepareListDatabases();
		sendOperation(query);

		awaitReply(requestId - 1);
		
		if (0 < replyCount) {
		
			projector = new FlatProjection();
			appendDocument(projector);
	
			// The list of databases sits in a single reply document under "databases".
			int[] databasesNode = projector.find(databasesKey);
	
			FlatProjection docReader = new FlatProjection();
			buffer = projector.getBuffer();
			
			if (null != databasesNode) {
				
	
				docReader.wrap(buffer, databasesNode);
				
				FlatProjection elementReader = new FlatProjection();

				int[] element = new int[3];
				// next fills element with the positions of the type byte, the value start and the
				// value length of each array entry.
				while (docReader.next(element) != false) {
					// 3 is the BSON embedded document type
					if (3 != buffer[element[0]]) {
						continue;
					}
					// The reader is reused for each entry and only rewrapped around that entry's
					// bytes.
					elementReader.wrap(buffer, element);

					Object result = null;
					int[] value = elementReader.find(nameKey);
					if (null != value) {
						// 2 is the BSON string type
						if (2 == buffer[value[0]]) {
		
							String value2 = null;
							try {
								value2 = connection.codec.decode(buffer, value[1] + 4, value[2] - 5);
							} catch (DecodeException e) {
								// Skip names that cannot be decoded.
							}
							
							if (null != value2) {
								result = value2.toString();
							}
						}
					}
					// Entries without a readable string name are skipped and do not fail the
					// listing.
					if (null != result) {
						Schema schema = new Schema(result.toString(), this, owner.isNormalizeNames());
						list.add(schema);
					}
				}
				
			} else {
				
				// Without a databases field, only an authorization error is raised, with the
				// server's code or 0. Other replies give an empty list.
				int[] range = projector.find(errMsgKey);
				if (null != range) {
					String errorMessage = new String(buffer, range[1] + 4, range[2] - 5);
					
					if (ErrorFactory.isAuthorizationError(errorMessage)) {
						int code = 0;
						
						range = projector.find(codeKey);
						if (null != range) {
							code = FlatProjection.readInt(buffer, range[1]);
						}
						throw errors.createBsonError("Could not access \"admin\" database on server: " + errorMessage
								+ ".", code);
					}
				}
			}
		}
		if (null != list) {
			for (Schema schema : list) {
				// Every schema found is marked on the owner with false.
				owner.authorizeDatabase(schema.getNativeName(), false);
			}
		}
		// Sorting uses Schema's natural order, so the result does not depend on the server's
		// order.
		Collections.sort(list);
		return list;
	}
	



	private static final int readUnsignedByte(byte[] buf, int[] range) {
		return buf[range[0]] & 0xff;
	}

	/**
	 * Samples up to the sample size of documents from the collection and combines their fields
	 * into columns. Top-level fields are returned, and nested ones sit in each table's child map.
	 */
	public ArrayList<Column> getColumns(Table table) throws AdapterException {

		reset();
		QueryMessage query = new QueryMessage(owner, table.getSchemaName(), table.getNativeName());
		namespace = query.getNamespaceBytes();
		
		// The batch size is the sample size, and the limit is set to -1.
		query.setBatchSize(owner.getSampleSize());
		query.setLimit(-1);

		sendOperation(query);

		try {
		awaitReply(requestId - 1);
		}
			catch (AdapterException exception) {
			// Without read permission, the collection simply reports no columns.
			if ( ErrorFactory.isAuthorizationError(exception.toString())) {
				return new ArrayList<Column>();
			}
			throw exception;
		}
		
		if (0 < replyCount) {
		
			FlatProjection projector = new FlatProjection();
			appendDocument(projector);
	
			// varying length documents need to be reconciled
			HashMap<FieldName, DocumentTable> tableMap = new HashMap<FieldName, DocumentTable>();
			byte[] parent = null;
	
			// Created once and reused by parseDocument as its lookup key for every field.
			if (null == nameCache) {
				nameCache = new FieldName();
			}
	
			// The first document has already been read above. The loop runs once per document.
			boolean done = replyIndex > replyCount && cursorId == 0L;
			while (!done) {
				parseDocument(projector, tableMap, parent, 0, 0, null, null);
	
				ArrayList<DocumentTable> tables = new ArrayList<DocumentTable>(tableMap.values());
	
				// Only tables in the top-level map are adjusted here.
				Iterator<DocumentTable> it3 = tables.iterator();
				while (it3.hasNext()) {
					DocumentTable docTable = it3.next();
					if (docTable.isNested()) {
						int count = docTable.getCurrentSize();
						Integer count2 = docTable.getArraySize();
						// Keeps the smallest element count seen across documents. For example,
						// counts of 3 and then 2 leave an arraySize of 2.
						if (count2 == null) {
							docTable.setArraySize(count);
						} else if (count < count2) {
							docTable.setArraySize(count);
						}
						// The count goes back to 0 so that the next document is counted on its
						// own.
						docTable.setCurrentSize(0);
					}
				}
	
				// Ends when nothing is left, also after a last getMore that returned no documents.
				done = !appendDocument(projector);
			}

			ArrayList<Column> list = new ArrayList<Column>(tableMap.values());
			Iterator<Column> it2 = list.iterator();
			while (it2.hasNext()) {
				Column col = it2.next();
				// The field named "_id" becomes both the row id and the primary key.
				if (col.getNativeName().equals("_id")) {
					col.setRowid(true);
					col.setPrimaryKey(true);
				}
				// Each column is reset and then prepared once all documents have been seen.
				col.reset();
				col.prepare();
			}
	
			return list;
		}
		
		return new ArrayList<Column>();
	}

	/**
	 * Collects the fields of a document, and recursively those of its nested
	 * documents, into the table map.
	 * 
	 * @param projection
	 *            The reader containing a single document to visit.
	 * @param tableMap
	 *            The tables found so far, keyed by field name.
	 * @param parentName
	 *            The path of the parent field, or null at the top level.
	 * @param parent
	 *            The table of the parent field, or null at the top level.
	 */
	final void parseDocument(FlatProjection projection, HashMap<FieldName, DocumentTable> tableMap, byte[] value, int pos, int len,
			String parentName, DocumentTable parent) throws AdapterException {

		byte[] payload = projection.getBuffer();

		int[] pos2 = new int[3];

		DocumentTable docTable = null;

		FieldName fieldName;

		String prettyName = null;
		String internalName = null;

		boolean isChild = null != parent ? true : false;
		
		boolean toUpperCase = this.owner.isNormalizeNames();

		while (projection.next(pos2)) {

			// Looking up with the shared nameCache avoids building a new key for fields that are
			// already known.
			fieldName = nameCache;
			// The name starts right after the type byte and ends one byte before the value, at its
			// zero terminator. With the type at 10 and the value at 14, the length is 14 - 12 = 2.
			fieldName.set(payload, pos2[0] + 1, pos2[1] - (pos2[0] + 2));

			// Tables are keyed by the raw name bytes. A field that repeats across documents reuses
			// its table.
			docTable = tableMap.get(fieldName);

			if (null == docTable) {
				
				String name;
				try {
					name = connection.codec.decode(payload, pos2[0] + 1, pos2[1] - (pos2[0] + 2));
				} catch (DecodeException e) {
					// A field whose name cannot be read is left out.
					continue;
				}
				// A nested field gets a display name joined with the separator and an internal
				// path joined with a dot.
				if (isChild && null != parentName) {
					
					if (toUpperCase) {
						prettyName = (parent.getMappedName() + owner.getSeparator() + name).toUpperCase();
					}
					else {
						prettyName = parent.getMappedName() + owner.getSeparator() + name;
					}
					// With parent path "address" and field "city", the internal name is
					// "address.city". With separator "_", the display name would be "ADDRESS_CITY"
					// when names are uppercased.
					internalName = parentName + "." + name;
					
				} else {
					prettyName = name;
					internalName = name;

					if (toUpperCase) {
						prettyName = name.toUpperCase();
					}
				}
				
				docTable = new DocumentTable(internalName, name, toUpperCase);
				docTable.setMappedName(prettyName);
				docTable.setParent(parent);
				
				// The key keeps its own range, since nameCache is reset for every field.
				tableMap.put(new FieldName(payload, pos2[0] + 1, pos2[1] - (pos2[0] + 2)), docTable);
				
				// Under an array-like parent, a new child raises both the total and the current
				// count and is marked as an array element.
				if (null != parent && parent.isNested()) {
					parent.setElementTotal(parent.getElementTotal() + 1);
					parent.setCurrentSize(parent.getCurrentSize() + 1);
					docTable.setArrayElement(true);
				}
			} else {

				// A known field reuses the stored path for the recursion below. Under a nested
				// parent, only the current count grows.
				internalName = docTable.getNativeName();
				if (null != parent && parent.isNested()) {
					parent.setCurrentSize(parent.getCurrentSize() + 1);
				}
			}

			int type = readUnsignedByte(payload, pos2);
			// Each occurrence adds its type and value length to the table, so one column can
			// collect several types.
			docTable.addValue(type, pos2[2]);

			// Nested values are walked recursively into the table's own child map, with the
			// current table as their parent.
			if (BsonTypeConverter.isNested((byte) type)) {
				FlatProjection nestedDocument = new FlatProjection();
				nestedDocument.wrap(payload, pos2);
				parseDocument(nestedDocument, docTable.getChildMap(), fieldName.getBytes(), fieldName.getOffset(), fieldName.getLength(),
						internalName, docTable);
			}
		}
	}

	/**
	 * Lists the collections of a schema, strips the database prefix from each name, and skips
	 * internal collections.
	 */
	public ArrayList<Table> getTables(Schema schema) throws AdapterException {

		reset();
		ArrayList<Table> list = new ArrayList<Table>();
		QueryMessage buffer = new QueryMessage(owner);
		buffer.prepareListCollections(schema);
		sendOperation(buffer);

		try {
		awaitReply(requestId - 1);
		}
			catch (AdapterException exception) {
			String message = exception.getMessage();
			// The same letter-case clash as in createDatabase is reported as an invalid schema
			// name.
			if (message.contains("db already exists with different case")) {
				throw errors.createBsonError("Invalid schema name: " + exception.getMessage(), -1);
			}
			
			throw exception;
		}

		if (0 < replyCount) {

			FlatProjection projector = new FlatProjection();
			appendDocument(projector);

			byte[] buf;
			// Each document is expected to hold a "name" field. A document without one is skipped.
			int[] pos2 = projector.find(nameKey);
			buf = projector.getBuffer();
			projector.wrap(buf, pos2);

			while (true) {
				// pos2 is null when the current document has no name field.
				if (null != pos2) {
					String name;
					
					try {
						name = connection.codec.decode(buf, pos2[1] + 4, pos2[2] - 5);
					} catch (DecodeException e) {
						return list;
					}
					
					// Strip the database prefix and skip system collections.
					String[] names = name.toString().split("\\.", 2);
					// split with a limit of 2 cuts only at the first dot, so "shop.orders.archive"
					// gives "orders.archive", and "orders" stays "orders".
					String tablename = name;
					if (2 == names.length) {
						tablename = names[1];
					} else {
						tablename = names[0];
					}
					
					// Names containing "$", "system.indexes" or "oplog.rs" are left out of the
					// table list.
					if (!tablename.contains("$") && !tablename.contains("system.indexes") && !tablename.contains("oplog.rs")) {
						Table table = new Table(tablename, schema, this, owner.isNormalizeNames());
						list.add(table);
					}
				}

				// Stops only when the batch is used up and the cursor is closed; otherwise
				// appendDocument fetches more.
				if (!appendDocument(projector)) {
					return list;
				}
				// The next document's name is looked up in the buffer that appendDocument just
				// filled.
				pos2 = projector.find(nameKey);
				buf = projector.getBuffer();
			}
		}

		return list;
	}


	/**
	 * Returns null when there is no reply, no version field, a value that is not a string, or text
	 * that cannot be decoded.
	 */
	public String getServerVersion() throws AdapterException {

		reset();
		QueryMessage buffer = new QueryMessage(owner);
		buffer.prepareServerVersion();
		sendOperation(buffer);
		awaitReply(requestId - 1);

		String version = null;
		
		FlatProjection projector = null;
		if (0 < replyCount) {
			projector = new FlatProjection();
			appendDocument(projector);

			byte[] buf = projector.getBuffer();
			int[] range = projector.find(versionKey);

			// 2 is the BSON string type
			if (null != range && 2 == buf[range[0]]) {

				try {
					version = connection.codec.decode(buf, range[1] + 4, range[2] - 5);
				} catch (DecodeException e) {
					// Leave the version unknown.
				}
			}
		}
		return version;
	}
	

	/**
	 * Copies the replica-set and size fields of the server's reply into serverInfo. Fields that
	 * are missing or have an unexpected type are mostly left as they were.
	 */
	public void fillServerInfo(ServerInfo serverInfo) throws AdapterException {

		reset();
		QueryMessage buffer = new QueryMessage(owner);
		buffer.prepareServerInfo();
		sendOperation(buffer);

		awaitReply(requestId - 1);
		if (0 < replyCount) {
			FlatProjection projector = new FlatProjection();
			appendDocument(projector);

			byte[] buf = projector.getBuffer();
			int[] range = projector.find(setNameKey);

			// BSON types: 2 string, 4 array, 8 boolean, 16 int32
			if (null != range) {
				// A setName that is present but not a string leaves the name unchanged. Only a
				// missing field clears it to null.
				if (2 == buf[range[0]]) {

					try {
						serverInfo.setReplicaSetName(connection.codec.decode(buf, range[1] + 4,
								range[2] - 5));
					} catch (DecodeException e) {
						// Skip values that cannot be decoded.
					}
				}
			}
			else {
				// No setName means the server is not part of a replica set.
				serverInfo.setReplicaSetName(null);
			}
			
			range = projector.find(isMasterKey);

			if (null != range && 8 == buf[range[0]]) {
				// The boolean's single value byte is 1 for true.
				if (1 == buf[range[1]]) {
					serverInfo.setMaster(true);
				}
				else {
					serverInfo.setMaster(false);
				}
			}
			
			range = projector.find(msgKey);

			if (null != range && 2 == buf[range[0]]) {
				try {
					String value = connection.codec.decode(buf, range[1] + 4, range[2] - 5);
					
					// The value "isdbgrid", in any letter case, marks the server as mongos.
					if (value != null && value.equalsIgnoreCase("isdbgrid")) {
						serverInfo.setMongos(true);
					}
				} catch (DecodeException e) {
				}
			}
		
			range = projector.find(secondaryKey);

			if (null != range) {
				if (8 == buf[range[0]]) {
					if (1 == buf[range[1]]) {
						serverInfo.setSecondary(true);
					}
					else {
						serverInfo.setSecondary(false);
					}
				}
			}
			else {
				// A missing secondary field counts as not secondary, while a field of another type
				// leaves the setting unchanged.
				serverInfo.setSecondary(false);
			}

			range = projector.find(primaryKey);

			if (null != range) {
				if (2 == buf[range[0]]) {

					try {
						String hostName = connection.codec.decode(buf, range[1] + 4,
								range[2] - 5);
						serverInfo.setPrimaryHost(hostName);
					} catch (DecodeException e) {
						// Skip values that cannot be decoded.
					}
				}
			}

			range = projector.find(hostsKey);

			if (null != range) {
				if (4 == buf[range[0]]) {
					FlatProjection elementReader = new FlatProjection();

					elementReader.wrap(buf, range);
					// range is reused as the cursor for the array entries. The next find call
					// assigns it again.
					while (elementReader.hasNext()) {
						elementReader.next(range);
						if (2 == buf[range[0]]) {
							try {
								String hostName = connection.codec.decode(buf, range[1] + 4,
										range[2] - 5);
								serverInfo.addHost(hostName);
							} catch (DecodeException e) {
								// Skip values that cannot be decoded.
							}
						}
					}
				}
			}

			range = projector.find(maxMessageSizeKey);

			if (null != range) {
				// Both size limits are read only when they are stored as 32-bit integers.
				if (16 == buf[range[0]]) {
					serverInfo.setMaxMessageSize(FlatProjection.readInt(buf, range[1]));
				}
			}

			range = projector.find(maxBsonSizeKey);

			if (null != range) {
				if (16 == buf[range[0]]) {
					serverInfo.setMaxBsonObjectSize(FlatProjection.readInt(buf, range[1]));
				}
			}
		}
	}

	

}
