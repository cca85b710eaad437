package com.lantazo.webserver.utils;

public class StringProcessing {

    /**
     * Collapses consecutive repeats of the given char into one.
     *
     * @param input the string to clean, e.g. a uri
     * @param pattern the char whose repeats are removed, e.g. a slash
     * @return the input without redundant pattern chars
     */
    public static String removeRedundantChar(String input, char pattern) {

        int inputLength = input.length();

        char[] inputArray = input.toCharArray();
        char curChar;

        char lastAdded = inputArray[0];

        StringBuilder str = new StringBuilder().append(inputArray[0]);

        for (int charPos = 1; charPos < inputLength; charPos++) {

            curChar = inputArray[charPos];

            if (!(lastAdded == curChar && lastAdded == pattern)) {

                str.append(curChar);
                lastAdded = curChar;
            }
        }

        return str.toString();
    }
}
