/*
 * Holds settings shared by indoc field initializers, namely term and entity window sizes,
 * includeSelf, a cross-sentence flag and an index searcher, and loads a truth table that maps
 * indocs to cluster ids. Settings are plain mutable properties: unset ints read as zero and
 * booleans as false. The truth map exists only after loadTruth has run, and getTruthData returns
 * null before that.
 */
package com.dorrolia.rosette.res.internal.indocfield;

import com.dorrolia.rosette.res.internal.lucene.LuceneIndoc;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.lucene.search.IndexSearcher;

public class IndocFieldInitFactory {
    /**
     * Keyed by document id and chain id; a later line with an equal key replaces the earlier
     * cluster id.
     */
    private Map<Indoc, String> indocToCluster;

    private boolean includeSelf;

    private boolean crossSentence;

    /**
     * Term window sizes; this class only stores and returns them.
     */
    private int leftTermContext;
    private int rightTermContext;
    private int leftLocalTermContext;
    private int rightLocalTermContext;

    private int leftEntityContext;
    private int rightEntityContext;

    /**
     * Stored as given and may stay null.
     */
    private IndexSearcher searcher;

    public IndocFieldInitFactory() {
    }

    //---------------------------------
    // Setup for indoc field init.
    //---------------------------------

    public void loadTruth(BufferedReader reader) throws IOException {
        // Each call starts a new map, so loading twice replaces rather than merges.
        indocToCluster = Maps.newHashMap();
        String line;
        while ( (line = reader.readLine()) != null) {
            // Columns are tab-separated: cluster id, document id, chain id, with extra columns
            // ignored; fewer than three fields throws ArrayIndexOutOfBoundsException, and a
            // non-numeric chain id throws NumberFormatException.
            String[] fields = line.split("\\t");
            String clusterId = fields[0];
            String docId = fields[1];
            String chainId = fields[2];
            // E.g. the line "C7\tdoc12\t3" maps the indoc (doc12, 3) to C7.
            LuceneIndoc indoc = new LuceneIndoc(docId, new Integer(chainId));
            indocToCluster.put(indoc, clusterId);
        }
    }

    public void loadTruth(File truthFile) throws IOException {
        // Reads the file as UTF-8 and closes it even when parsing fails; lines read before a
        // failure stay in the map.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(truthFile), Charset.forName("UTF-8")))) {
            loadTruth(reader);
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<Indoc, String> getTruthData() {
        return indocToCluster;
    }

    public void setIncludeSelf(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }

    public boolean getIncludeSelf() {
        return includeSelf;
    }


    public void setCrossSentence(boolean crossSentence) {
        this.crossSentence = crossSentence;
    }

    public boolean getCrossSentence() {
        return crossSentence;
    }

    public void setLeftTermWindowSize(int leftTermContext) {
        this.leftTermContext = leftTermContext;
    }

    public int getLeftTermWindowSize() {
        return leftTermContext;
    }

    public void setRightTermWindowSize(int rightTermContext) {
        this.rightTermContext = rightTermContext;
    }

    public int getRightTermWindowSize() {
        return rightTermContext;
    }

    public void setLeftLocalTermWindowSize(int leftLocalTermContext) {
        this.leftLocalTermContext = leftLocalTermContext;
    }

    public int getLeftLocalTermWindowSize() {
        return leftLocalTermContext;
    }

    public void setRightLocalTermWindowSize(int rightLocalTermContext) {
        this.rightLocalTermContext = rightLocalTermContext;
    }

    public int getRightLocalTermWindowSize() {
        return rightLocalTermContext;
    }

    public void setLeftEntityWindowSize(int leftEntityContext) {
        this.leftEntityContext = leftEntityContext;
    }

    public int getLeftEntityWindowSize() {
        return leftEntityContext;
    }

    public void setRightEntityWindowSize(int rightEntityContext) {
        this.rightEntityContext = rightEntityContext;
    }

    public int getRightEntityWindowSize() {
        return rightEntityContext;
    }

    public void setSearcher(IndexSearcher searcher) {
        this.searcher = searcher;
    }

    public IndexSearcher getSearcher() {
        return searcher;
    }

}
