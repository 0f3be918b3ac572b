// Stand-in for the name library's com.dorrolia.rni.index.NameStringNormalizer: the characters that
// end a name token, and the joining of tokens into index field text.
package com.dorrolia.rni.index;

public final class NameStringNormalizer {
    private static final String SPLIT_CHARACTERS =
            "-\u2010\u2011\u2012\u2013\u2014\u2015.,;:!?/\\|()[]{}<>\"'`\u2018\u2019\u201c\u201d\u00ab\u00bb"
            + "\u00b7\u30fb\u2027\u3001\u3002\uff0c&+*#@_~=";

    private NameStringNormalizer() {
    }

    /**
     * Characters besides white space that end a token (the middle dots split Japanese names).
     */
    public static String getSplitCharacters() {
        return SPLIT_CHARACTERS;
    }

    public static String glueTokens(String[] tokens) {
        return glueTokens(tokens, "");
    }

    /**
     * The tokens, each with the prefix in front, joined with single spaces.
     */
    public static String glueTokens(String[] tokens, String prefix) {
        StringBuilder glued = new StringBuilder();
        for (String token : tokens) {
            glued.append(glued.length() > 0 ? " " : "").append(prefix).append(token);
        }
        return glued.toString();
    }
}
