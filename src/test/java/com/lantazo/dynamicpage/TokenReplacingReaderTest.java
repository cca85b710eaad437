/*
 * Checks token replacement and pass-through cases in one input string.
 */
package com.lantazo.dynamicpage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TokenReplacingReaderTest
{
    @Test
    void replacesKnownTokensAndLeavesTheRestAsWritten() throws Exception
    {
        // Traced: "$5" stays, ${b} gives nothing so the three tokens make "xx", ${missing} and the
        // unclosed ${open stay, and in "$${a}" the first $ passes through.
        Reader reader = new TokenReplacingReader(new StringReader("$5 ${a}${b}${a} ${missing} $${a} ${open"),
                new MapTokenResolver(Map.of("a", "x", "b", "")));
        StringBuilder text = new StringBuilder();
        for (int data = reader.read(); data != -1; data = reader.read())
            text.append((char) data);
        
        assertEquals("$5 xx ${missing} $x ${open", text.toString());
    }
}
