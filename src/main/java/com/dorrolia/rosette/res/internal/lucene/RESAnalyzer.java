package com.dorrolia.rosette.res.internal.lucene;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.analysis.util.StopwordAnalyzerBase;
import org.apache.lucene.util.Version;

/**
 * An
 * {@link Analyzer} that uses
 * {@link WhitespaceTokenizer}, downcases the tokens, and provides the ability to remove
 * stop words.
 */

public class RESAnalyzer extends StopwordAnalyzerBase {
    /**
     * These are Lucene's English stop words.
     */
    public final static CharArraySet STOP_WORDS_SET = StopAnalyzer.ENGLISH_STOP_WORDS_SET;

    /** Builds an analyzer with the default stop words ({@link #STOP_WORDS_SET}).
     * @param matchVersion the Lucene compatibility version
     */
    public RESAnalyzer(Version matchVersion) {
        this(matchVersion, STOP_WORDS_SET);
    }

    /** Builds an analyzer with the given stop words.
     * @param matchVersion the Lucene compatibility version
     * @param stopWords stop words */
    public RESAnalyzer(Version matchVersion, CharArraySet stopWords) {
        super(matchVersion, stopWords);
    }

    /** Builds an analyzer with the stop words from the given reader.
     * @see org.apache.lucene.analysis.util.WordlistLoader#getWordSet(java.io.Reader, Version)
     * @param matchVersion the Lucene compatibility version
     * @param stopwords Reader to read stop words from */
    public RESAnalyzer(Version matchVersion, Reader stopwords) throws IOException {
        // The stop words are read from the reader once, when the analyzer is built.
        this(matchVersion, loadStopwordSet(stopwords, matchVersion));
    }

    /**
     * Lowercasing runs before stop filtering so that "The" is removed like "the". The whitespace
     * tokenizer keeps punctuation on a token, so "the," stays a token and is not removed.
     */
    @Override
    protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
        final Tokenizer src = new WhitespaceTokenizer(matchVersion, reader);
        TokenStream tok = new LowerCaseFilter(matchVersion, src);
        tok = new StopFilter(matchVersion, tok, stopwords);
        return new TokenStreamComponents(src, tok);
    }
}
