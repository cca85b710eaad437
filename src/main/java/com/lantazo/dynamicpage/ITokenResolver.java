package com.lantazo.dynamicpage;

/**
 * Supplies the text that replaces each token found in a page.
 */
public interface ITokenResolver
{
    /**
     * Given a token, return the replacement text
     *
     * @param token token name
     * @return replacement text
     */
    public String resolveToken(String token);
}
