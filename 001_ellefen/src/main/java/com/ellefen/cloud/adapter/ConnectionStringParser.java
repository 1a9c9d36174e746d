/*
 * Splits a connection string into one property per call. The constructor fixes the content bounds,
 * stripping a surrounding parenthesis pair. Each parseNext call starts a fresh pass of the state
 * machine at a given index and runs until it reaches endState, leaving the lower-cased key in key
 * and the value in buffer. The caller reads getKey and getValue before the next call, which clears
 * both, and advances by the returned length. The states share position, tokenStart and buffer
 * through the enclosing instance, and every error reports the character index where parsing
 * failed.
 */
package com.ellefen.cloud.adapter;

import com.ellefen.cloud.error.AdapterException;

/**
 * Connection string parser built as a state machine. It reads key=value pairs separated by ';',
 * optionally wrapped in a pair of parentheses; values may be single or double quoted.
 */
public class ConnectionStringParser
{
    static String revision = "$Revision: #1 $";
    
    // storage
    private String input ;
    /**
     * Key of the last pass; it is empty when the pass met no key.
     */
    private String key ;
    /**
     * Value of the last pass, cleared at the start of every parseNext.
     */
    private StringBuilder buffer ;
    private int tokenStart ;
    
    // bounds and scan state
    private ParserState state ;
    private int position;
    /**
     * Exclusive end of the content: the index of the closing ')' when the string is parenthesized,
     * otherwise the string length.
     */
    private int end ;
    /**
     * Stays 0 unless a parenthesis pair was stripped.
     */
    private int contentStart ;

    
    // states 
    private ParserState nameStartState = new NameStartState() ;
    private ParserState nameState = new NameEndState() ;
    private ParserState valueStartState = new ValueStartState() ;
    private ParserState valueState = new KeyState() ;
    private ParserState equalsState = new EqualsState() ;
    private ParserState singleQuotedState = new SingleQuotedValueState() ;
    private ParserState singleQuoteEndState = new SingleQuoteOpenState() ;
    private ParserState doubleQuotedState = new DoubleQuotedValueState() ;
    private ParserState doubleQuoteEndState = new DoubleQuoteOpenState() ;
    private ParserState valueEndState = new ValueEndState() ;
    /**
     * parseNext stops by identity comparison with this one instance, so each state object is built
     * once and reused across passes.
     */
    private ParserState endState = new TerminalState() ;

    private final ErrorFactory errors ;

    
    
    /**
     * Only spaces may precede '(' and follow ')'. For example, "  (a=1) " gives contentStart 3 and
     * end 6, so only "a=1" is parsed. Without a matching ')' the bounds stay the whole string, and
     * '(' is read as an ordinary key character.
     */
    ConnectionStringParser(String input, ErrorFactory errors)
    {
        this.errors = errors ;
        this.input = input ;
        this.end = input.length() ;
        this.buffer = new StringBuilder() ;


        int open = -1 ;
        int close  = -1 ;
        boolean isOpen = false ;
        
        // look for a leading '(' after optional blanks
        for (int i = 0; i < this.end; i++)
        {
            char next = this.input.charAt(i) ;
            if (next == '(')
            {
                isOpen = true ;
                open = i ;
                break ;
            }
            else
            if (!isWhitespace(next))
                break ;
        }
        
        // and for a matching trailing ')' followed only by blanks
        if (isOpen)
        {
            // The scan stops just after the '(' so that it is never paired with itself.
            for (int i = this.end-1; i > open; i--)
            {
                char next = this.input.charAt(i) ;

                if (next == ')')
                {
                    close = i ;
                    break ;
                }
                else
                if (!isWhitespace(next))
                    break ;
              
            }
            
            if (close != -1)
            {
                this.contentStart = open + 1 ;
                this.end = close ;
            }
            
        }
        
        
    }
    
    final int getContentStart()
    {
        return this.contentStart ;
    }
 
    final int getContentEnd()
    {
        return this.end ;
    }
    
    /**
     * Returns how many characters the pass consumed, including the ';' that ended it, so the next
     * index starts at the following property. At index 0 of "a=1;b=2", 'a' starts the key, '='
     * stores "a", '1' is appended and ';' ends the pass with position 4, so it returns 4. A pass
     * starting at end consumes nothing and leaves the key empty.
     */
    final int parseNext(int index) throws AdapterException
    {
        this.key = "" ;
        this.buffer.setLength(0) ;
        this.position = index ;
        this.state = nameStartState ;
        do
        {
            // onEnd does not advance position, so each state's onEnd must either switch to
            // endState or throw; anything else would loop forever.
            if (this.position == this.end)
                this.state.onEnd() ;
            else
            {
                // handle runs before the increment, so inside a state position is the index of the
                // current character.
                this.state.handle(this.input.charAt(this.position)) ;
                ++this.position ;
            }
        }
        while (this.state != endState) ;
        
        return this.position - index ;
    }
    
    
    
    final String getKey()
    {
        return this.key ;
    }
    
    final String getValue()
    {
        return this.buffer.toString() ;
    }
    
    static boolean isWhitespace(char c)
    {
        if (c == ' ')
            return true ;
        else
            return false ;
    }
    
    /**
     * Runs on '=', so position minus tokenStart spans the key. The trim loop cannot pass
     * tokenStart because NameStartState starts a key only on a non-blank character.
     */
    private final void storeKey()
    {
        int length = this.position - this.tokenStart ;
        while (isWhitespace(this.input.charAt(this.tokenStart + length - 1)))
            --length ;
        this.key = this.input.substring(this.tokenStart,this.tokenStart+length).toLowerCase() ;
    }

    private final void appendChar(char c)
    {
        this.buffer.append(c) ;
    }
    
    /**
     * Used only for unquoted values: leading blanks were already skipped by ValueStartState, and
     * quoted values keep all their blanks.
     */
    private final void trimValue()
    {
        while ( this.buffer.length() > 0 && isWhitespace(this.buffer.charAt(this.buffer.length()-1)) )
            this.buffer.setLength(this.buffer.length()-1) ;
    }
    
    /**
     * Base Class for Parser States
     *
     * handle(char) consumes one character and may switch to the next state; onEnd() is called
     * when the end of the content is reached and by default finishes parsing.
     */
    abstract class ParserState
    {
        
        abstract void handle(char c) throws AdapterException ;
        
        void onEnd() throws AdapterException
        {
            ConnectionStringParser.this.state = ConnectionStringParser.this.endState ;
        }
        
        
        
    }
    
    /**
     * Terminal State - represents end of parsing.
     */
    class TerminalState extends ParserState
    {

        @Override
        final void handle(char c) throws AdapterException
        {
            /* no op */
        }
        
    }
    
    /**
     * Reached after a quote inside a single-quoted value. A second quote adds one literal quote
     * and resumes the quoted text, so 'it''s' gives it's. Otherwise the value is closed, and only
     * ';', a blank or the end may follow.
     */
    class SingleQuoteOpenState extends ParserState
    {
        
        @Override
        final void handle(char c) throws AdapterException
        {
            if (c == '\'')
            {
                appendChar(c) ;
                state = singleQuotedState ;
            }
            else
            if (c == ';')
                state = endState ;
            else
            if (isWhitespace(c))            
                state = valueEndState ;
            else
                throw errors.errorForIndex(position) ;
        }
        
    }
    
    /**
     * Inside single quotes, ';', '=' and blanks are ordinary characters; reaching the end before
     * the closing quote throws at the content end.
     */
    class SingleQuotedValueState extends ParserState
    {
        @Override
        final void handle(char c) throws AdapterException
        {
            if (c == '\'')
                state = singleQuoteEndState ;
            else
                appendChar(c) ;
        }

        @Override
        final void onEnd() throws AdapterException
        {
            throw errors.errorForIndex(position) ;
        }
        
    }
    
    /**
     * Same rules as the single-quote case: a doubled " adds one " to the value.
     */
    class DoubleQuoteOpenState extends ParserState
    {

        @Override
        final void handle(char c) throws AdapterException
        {
            if (c== '"')
            {
                appendChar(c) ;
                state = doubleQuotedState ;
            }
            else
            if (c == ';')
                state = endState ;
            else
            if (isWhitespace(c))
                state = valueEndState ;
            else
                throw errors.errorForIndex(position) ;
        }
        
    }

    class DoubleQuotedValueState extends ParserState
    {
        final void handle(char c) throws AdapterException
        {
            if (c == '"')
                state = doubleQuoteEndState ;
            else
                appendChar(c) ;            
        }

        /**
         * An unterminated double-quoted value fails at the content end.
         */
        @Override
        final void onEnd() throws AdapterException
        {
            throw errors.errorForIndex(position) ;
        }
        
    }
    
    /**
     * Entered on '=' inside an unquoted value. A second '=' stores one literal '=', so "k=a==b"
     * gives "a=b". Any other character, or the end, throws at position-1, which is the index of
     * the first '='.
     */
    class EqualsState extends ParserState
    {
        
        @Override
        final void handle(char c) throws AdapterException
        {
            if (c == '=')
            {
                appendChar(c) ;
                state = valueState ;
            }
            else
            {
                throw errors.errorForIndex(position-1) ;
            }
        }

        @Override
        final void onEnd() throws AdapterException
        {
            throw errors.errorForIndex(position-1) ;
        }
        
    }
    
    /**
     * Collects an unquoted value up to ';' or the end. Quote characters and inner blanks are kept
     * literally here, since a quote opens a quoted value only as the first non-blank character.
     */
    class KeyState extends ParserState
    {
        @Override
        final void handle(char c) throws AdapterException
        {
            if (c== '=')
                // next state
                state = equalsState ;
            else
            if (c == ';')
            {
                trimValue() ;
                state = endState ;
            }
            else
                appendChar(c) ;
        }

        @Override
        final void onEnd() throws AdapterException
        {
            trimValue() ;            
            state = endState ;
        }
        
    }
    
    /**
     * Runs right after the key's '='. A ';' or the end here gives an empty value; a '=' as the
     * first value character throws at its index.
     */
    class ValueStartState extends ParserState
    {
        @Override
        final void handle(char c) throws AdapterException
        {
            if (isWhitespace(c))
            {
                // skip leading blanks
            }
            else
            if (c == '\'')
            {
                state = singleQuotedState ;
            }
            else
            if (c == '"')
            {
                state = doubleQuotedState ;
            }
            else
            if (c == '=')
            {
                throw errors.errorForIndex(position) ;
            }
            else
            if (c == ';')
            {
                state =  endState ;
            }
            else
            {
                appendChar(c) ;
                state = valueState ;
            }
            
        }
        
    }
    
    /**
     * Every character up to the first '=' belongs to the key, and reaching the end first throws.
     * For example, "a=1;b" consumes "a=1;" on the first pass, and the second pass fails at index
     * 5.
     */
    class NameEndState extends ParserState
    {

        @Override
        final void handle(char c) throws AdapterException
        {
            if (c =='=')
            {
                storeKey() ;
                state = valueStartState ;
            }
        }

        @Override
        final void onEnd() throws AdapterException
        {
            throw errors.errorForIndex(position) ;
        }
        
    }
    
    /**
     * Skips blanks and extra ';' before a key, so ";;a=1" is one pass of length 5 with key "a". A
     * remainder with no key ends the pass through the default onEnd, leaving the key empty.
     */
    class NameStartState extends ParserState
    {

        @Override
        final void handle(char c) throws AdapterException
        {
            if (c ==';')
                state = nameStartState ;
            else
            if (isWhitespace(c))
                // inc position, not setting state
                return ;
            else
            if (c == '=')
            {
                throw errors.errorForIndex(position) ;
            }
            else
            {
                // remember where the key starts
                tokenStart = position ;
                state = nameState ;
            }
            
        }

        
        
    }
    
    /**
     * After a closing quote only blanks or ';' may follow.
     */
    class ValueEndState extends ParserState
    {

        /**
         * Also entered from a blank right after a closing quote, so "k='v'  ;" is accepted while
         * "k='v' x" throws at the x.
         */
        @Override
        final void handle(char c) throws AdapterException
        {
            if (c == ';')
                state = endState ;
            else
            if (isWhitespace(c))
                state = valueEndState ;
            else
                throw errors.errorForIndex(position) ;
        }
        
    }
    
    
    
}
