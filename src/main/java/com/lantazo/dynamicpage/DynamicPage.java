/*
 * Renders an HTML template by streaming it through a TokenReplacingReader backed by a
 * MapTokenResolver built from the given variables. The output is collected one character at a time
 * and printed to the response. A read error is logged, and whatever text was produced before it is
 * still sent.
 */
package com.lantazo.dynamicpage;

import com.lantazo.webserver.HTTPServer;
import com.lantazo.webserver.utils.Log;

import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

public class DynamicPage 
{
    private static final Log LOG = new Log("DynamicPage");
    
    private static String generate(String html, Map<String,String> variables)
    {
        MapTokenResolver resolver = new MapTokenResolver(variables);
        
        Reader source = new StringReader(html);
        Reader reader = new TokenReplacingReader(source, resolver);
        
        StringBuilder responseString = new StringBuilder();
        try{
            // Reads until -1 marks the end of the replaced stream.
            int data = reader.read();            
            while(data != -1){
                responseString.append((char) data);
                
                data = reader.read();
            }
        }catch (Exception e){
            LOG.error(e, e);
        }        
        
        return responseString.toString();
    }
    
    public static void sendResponse(String html, Map<String,String> variables, HTTPServer.Request request, HTTPServer.Response response)
    {
        String responseString = generate(html, variables);
        response.print(responseString);
    }
}
