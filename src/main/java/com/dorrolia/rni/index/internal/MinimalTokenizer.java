package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.NameStringNormalizer;

import java.io.Reader;

import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.util.Version;

/**
 * A tokenizer that splits on whitespace and on the name split characters.
*/
final class MinimalTokenizer extends CharTokenizer {

    /**
     * Construct a new MinimalTokenizer.
     *
     * @param matchVersion
     *            Lucene version to match
     * @param input
     *            input to split
     */
    public MinimalTokenizer(Version matchVersion, Reader input) {
        super(matchVersion, input);
    }

    @Override
    protected boolean isTokenChar(int c) {
        // Whitespace and every NameStringNormalizer split character end a token. Code points are
        // checked individually, so supplementary characters are handled too.
        return !Character.isWhitespace(c) && NameStringNormalizer.getSplitCharacters().indexOf(c) == -1;
    }
}
