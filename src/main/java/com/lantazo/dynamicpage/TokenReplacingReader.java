/*
 * Filters a character stream, swapping each ${name} for the resolver's value. read() pulls from a
 * one-character pushback source and collects a name up to the first '}'. It then serves the
 * replacement one character per call from tokenValue before it reads the source again.
 * read(char[],int,int) is built on read(), so both share that pending state. Replacement text is
 * emitted as is and never scanned for tokens.
 */
package com.lantazo.dynamicpage;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Reads the source with each ${name} replaced by what the resolver gives for name. A name that
 * resolves to null, and a ${ that is never closed, stay as written.
 */
public class TokenReplacingReader extends Reader
{
    private final PushbackReader source;
    private final ITokenResolver tokenResolver;
    
    /**
     * The replacement being read out, and the position in it.
     */
    private String tokenValue;
    private int tokenValueIndex;
    
    public TokenReplacingReader(Reader source, ITokenResolver tokenResolver)
    {
        this.source = new PushbackReader(source);
        this.tokenResolver = tokenResolver;
    }
    
    @Override
    public int read() throws IOException
    {
        // A pending replacement is finished first; an empty one, as for a name resolving to "", is
        // dropped here with no output.
        if(tokenValue!=null){
            if(tokenValueIndex<tokenValue.length())
                return tokenValue.charAt(tokenValueIndex++);
            tokenValue = null;
        }
        
        int data = source.read();
        if(data!='$')
            return data;
        
        data = source.read();
        // A lone '$' passes through and the next character goes back for the following call, so
        // "$${a}" gives "$" and then the token.
        if(data!='{'){
            if(data!=-1)
                source.unread(data);
            return '$';
        }
        
        StringBuilder tokenName = new StringBuilder();
        data = source.read();
        while(data!='}' && data!=-1){
            tokenName.append((char) data);
            data = source.read();
        }
        
        // At end of stream the name is not resolved, so "${open" comes back with no closing brace
        // added.
        String value = data==-1 ? null : tokenResolver.resolveToken(tokenName.toString());
        if(value==null)
            value = "${"+tokenName+(data==-1 ? "" : "}");
        
        tokenValue = value;
        tokenValueIndex = 0;
        
        return read();
    }
    
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        int count = 0;
        while(count<len){
            int data = read();
            if(data==-1)
                return count==0 ? -1 : count;
            cbuf[off+count++] = (char) data;
        }
        return count;
    }
    
    @Override
    public void close() throws IOException
    {
        source.close();
    }
}
