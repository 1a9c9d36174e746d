/*
 * Reads a reply document into a count, a list of per-item write errors, an optional write-concern
 * error and a top-level error message. The constructor parses everything at once. Each value is
 * found by its key bytes through FlatProjection.find, and nested documents are read by wrapping a
 * second FlatProjection around the positions of the element found. Strings are decoded with the
 * given CharacterCodec, and its DecodeException reaches the caller.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.util.CharacterCodec;
import com.ellefen.util.DecodeException;

import java.util.ArrayList;
import java.util.List;

public class WriteCommandResult {
    /**
     * Shared empty array returned when the reply has no WRITE_ERRORS_KEY element, so callers get
     * an empty array instead of null in that case.
     */
    private static final WriteError[] EMPTY_WRITE_ERRORS = new WriteError[0];

    private static final byte[] N_KEY = {110};
    private static final byte[] WRITE_ERRORS_KEY = {119,114,105,116,101,69,114,114,111,114,115};
    private static final byte[] WRITE_CONCERN_ERROR_KEY = {119,114,105,116,101,67,111,110,99,101,114,110,69,114,114,111,114};
    private static final byte[] INDEX_KEY = {105,110,100,101,120};
    private static final byte[] CODE_KEY = {99,111,100,101};
    private static final byte[] ERRMSG_KEY = {101,114,114,109,115,103};

    private int count;
    private WriteError[] writeErrors;
    private WriteConcernError writeConcernError;
    private String errorMessage;

    public WriteCommandResult(FlatProjection reader, CharacterCodec binaryCodec)
    throws DecodeException {
        parse(reader, binaryCodec);
    }

    /**
     * Runs from the constructor; the getters only return what this method stored.
     */
    protected void parse(FlatProjection reader, CharacterCodec binaryCodec) throws DecodeException {
        byte[] buffer = reader.getBuffer();
        // A reader that was never given a buffer is rejected before any lookup.
        if(buffer == null || buffer.length == 0)
            throw new IllegalArgumentException("Input document reader has not been initialized");
            
        int[] nPositions = reader.find(N_KEY);
        // count stays 0 when the reply has no N_KEY element.
        if(nPositions != null)
            count = FlatProjection.readInt(buffer, nPositions[1]);
        writeErrors = parseWriteErrors(buffer, reader, binaryCodec);
        writeConcernError = parseWriteConcernError(buffer, reader, binaryCodec);
        errorMessage = readString(buffer, reader.find(ERRMSG_KEY), binaryCodec);
    }
  
    private final WriteConcernError parseWriteConcernError(byte[] buffer, FlatProjection reader, CharacterCodec binaryCodec) 
    throws DecodeException {
        int[] writeConcenrnErrorPositions = reader.find(WRITE_CONCERN_ERROR_KEY);
        if(writeConcenrnErrorPositions == null)
            return null;
        
        FlatProjection nestedReader = new FlatProjection();
        nestedReader.wrap(buffer, writeConcenrnErrorPositions);
        // The nested document must contain CODE_KEY, because find's result is indexed directly;
        // errmsg is optional and reads as null when absent.
        int code = FlatProjection.readInt(buffer, nestedReader.find(CODE_KEY)[1]);
        String errmsg = readString(buffer, nestedReader.find(ERRMSG_KEY), binaryCodec);
        return new WriteConcernError(code, errmsg);
    }
    
    protected WriteError[] parseWriteErrors(byte[] buffer, FlatProjection reader, CharacterCodec binaryCodec)
    throws DecodeException {
        int[] writeErrosPositions = reader.find(WRITE_ERRORS_KEY);
        if(writeErrosPositions == null)
            return EMPTY_WRITE_ERRORS;
        
        FlatProjection arrayReader = new FlatProjection();
        arrayReader.wrap(buffer, writeErrosPositions);
        FlatProjection nestedReader = new FlatProjection();
        int [] positions = new int[3];
        List<WriteError> errors = new ArrayList<WriteError>();
        // next fills positions with each array element in turn, and nestedReader is rewrapped each
        // time so that one reader serves all elements.
        while(arrayReader.next(positions)) {
            nestedReader.wrap(buffer, positions);
            // Every element must carry INDEX_KEY and CODE_KEY; only ERRMSG_KEY may be missing.
            int index = FlatProjection.readInt(buffer, nestedReader.find(INDEX_KEY)[1]);
            int code = FlatProjection.readInt(buffer, nestedReader.find(CODE_KEY)[1]);
            String errmsg = readString(buffer, nestedReader.find(ERRMSG_KEY), binaryCodec);
            errors.add(new WriteError(index, code, errmsg));
        }
        return errors.toArray(new WriteError[errors.size()]);
    }
    
    protected String readString(byte[] buffer, int[] stringPositions, CharacterCodec binaryCodec) 
    throws DecodeException {
        // A missing element gives null; otherwise the 4-byte length prefix and the trailing zero
        // byte of the BSON string are left out of the decoded range.
        if(stringPositions == null)
            return null;
        else
            return binaryCodec.decode(buffer, stringPositions[1] + 4, stringPositions[2] - 4 - 1);
    }

  
    /** The reply's n: the documents inserted, deleted or matched by the updates. */
    public int getCount() {
        return count;
    }

    /**
     * Empty, not null, when the reply had no write errors.
     */
    public WriteError[] getWriteErrors() { 
        return  writeErrors; 
    }

    public WriteConcernError getWriteConcernError() {
        return writeConcernError; 
    }

    public String getErrorMessage() { 
        return errorMessage; 
    }

    /**
     * One element of the WRITE_ERRORS_KEY array: its index, code and message as read; index has no
     * getter.
     */
    public static class WriteError {
        private final int index;
        private final int code;
        private final String errmsg;

        public WriteError(int index, int code, String errmsg) {
            this.index = index;
            this.code = code;
            this.errmsg = errmsg;
        }
    
        public int getCode() { 
            return code; 
        }

        public String getErrmsg() { 
            return errmsg; 
        }
    }

    /**
     * The code and message of the single nested WRITE_CONCERN_ERROR_KEY document; the result holds
     * null when the reply lacks that document.
     */
    public static class WriteConcernError {
        private final int code;
        private final String errmsg;

        public WriteConcernError(int code, String errmsg) {
            this.code = code;
            this.errmsg = errmsg;
        }
    
        public int getCode() { 
            return code; 
        }

        public String getErrmsg() { 
            return errmsg; 
        }
    }
}
