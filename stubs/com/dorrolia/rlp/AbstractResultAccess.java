// Stand-in for the vendor's AbstractResultAccess: the result of a linguistic parse, read only through
// its getters. Every get* method here is a property (named without "get") that the project's
// ResultAccessSerializer/Deserializer/Utils find by reflection; instances are javassist proxies.
package com.dorrolia.rlp;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

public abstract class AbstractResultAccess {

    public abstract String getRawText();

    public abstract String[] getTokens();

    /**
     * Start and end (exclusive) char offset of token i at [2i] and [2i+1].
     */
    public abstract int[] getTokenOffset();

    /**
     * Exclusive end token index of each sentence.
     */
    public abstract int[] getSentenceBoundaries();

    public abstract String[] getLemma();

    /**
     * Further lemmas for some tokens.
     */
    public abstract SparseStringArrayVector getAlternativeLemmas();

    /**
     * Start token, exclusive end token and type number of entity i at [3i], [3i+1], [3i+2].
     */
    public abstract int[] getNamedEntity();

    public abstract String[] getNamedEntityTypeString();

    /**
     * Chain of each entity; entities with the same value are one chain.
     */
    public abstract int[] getNamedEntityChainId();

    public abstract LanguageCode getDetectedLanguage();

    public abstract ISO15924 getDetectedScript();
}
