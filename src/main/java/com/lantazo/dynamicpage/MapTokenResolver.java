package com.lantazo.dynamicpage;

import java.util.Map;

/**
 * Resolves each token to its value in a map; a name the map lacks resolves to null.
 */
public class MapTokenResolver implements ITokenResolver
{
    private final Map<String, String> tokenMap;
    
    public MapTokenResolver(Map<String, String> tokenMap)
    {
        this.tokenMap = tokenMap;
    }
    
    @Override
    public String resolveToken(String token)
    {
        return tokenMap.get(token);
    }
}
