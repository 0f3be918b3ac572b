package com.dorrolia.rosette.res.internal;

import com.dorrolia.rosette.res.internal.lucene.LuceneClusterField;
import com.dorrolia.rosette.res.internal.lucene.LuceneHelpers;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndoc;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

/**
 * It's often useful to dump the contents of the Entity Resoluton index. This class will
 * write the contents of each entity index to a Writer; from the command line, to an output file.
 *
 */

public class RESDumper {

    /**
     * Each subdirectory of this root that is a Lucene index holds one entity type's index.
     */
    File indexRootDir; //the root of the index directory structure


    //The different dump types that this class supports
    public enum DumpType {
        ALL_MENTIONS, ALL_MENTIONS_WITH_CONFIDENCE,
        LONGEST_MENTIONS, LONGEST_MENTIONS_WITH_OPTIONAL_FIELDS,
        LONGEST_MENTIONS_WITH_SEEDS
    }

    public RESDumper(File indexRootDir) {
        this.indexRootDir = indexRootDir;
    }

    //Dump each index, for each index, prints to the Writer.
    public void dump(DumpType dumpType, Writer writer) throws IOException {
        //for each entity type, opens the index, and dumps it.
        for (File f : indexRootDir.listFiles()) {
            // Entries that are not Lucene indexes are skipped. listFiles() returns null when the
            // root is not a readable directory, and the loop then throws NullPointerException.
            if (LuceneHelpers.isLuceneIndex(f)) {
                try (Directory dir = FSDirectory.open(new File(indexRootDir,
                    f.getName()));
                     IndexReader reader = DirectoryReader.open(dir)) {
                    dumpOneIndex(dumpType, reader, writer);
                }
            }
        }
    }

    /**
     * Dump one index, printing the results to a Writer.
     * @param dumpType the type of dump--this controls what data is output, for each mention.
     * @param indexReader a Lucene index reader
     * @param writer Contains the dump of this index when the function returns
     * @throws IOException
     */
    public void dumpOneIndex(DumpType dumpType, IndexReader indexReader, Writer writer)
        throws IOException {

        // Find deleted docs, (they need to be ignored at this point)
        Bits liveDocs = MultiFields.getLiveDocs(indexReader);

        //create a set of the fields to be fetched from the lucene DB
        Set<String> fieldsToLoad = ImmutableSet.of(
            LuceneClusterField.CLUSTER_ID.getFieldName(),
            LuceneIndocField.ENTITY_TYPE.getFieldName(),
            LuceneIndocField.CROSSDOC_ID.getFieldName(),
            LuceneIndocField.DOC_ID.getFieldName(),
            LuceneIndocField.INDOC_CHAIN_ID.getFieldName(),
            LuceneIndocField.LONGEST_MENTION.getFieldName(),
            LuceneIndocField.CONFIDENCE.getFieldName(),
            LuceneIndocField.MAX_SIM.getFieldName(),
            LuceneIndocField.CONTEXT_SCORE.getFieldName(),
            LuceneIndocField.RNI_SCORE.getFieldName(),
            LuceneIndocField.RNI_MATCHED_NAME.getFieldName(),
            LuceneIndocField.CLUSTER_SIZE.getFieldName(),
            LuceneIndocField.IS_SEED.getFieldName(),
            LuceneIndocField.LONGEST_MENTION_START.getFieldName(),
            LuceneIndocField.LONGEST_MENTION_END.getFieldName(),
            LuceneIndocField.MENTION.getFieldName(),
            LuceneIndocField.MENTION_START.getFieldName(),
            LuceneIndocField.MENTION_END.getFieldName()
        );


        //for each document in this index
        for (int i = 0; i < indexReader.maxDoc(); i++) {
            // Only the fields in fieldsToLoad are loaded, so any field read below must be listed
            // there or it comes back null.
            Document doc = indexReader.document(i, fieldsToLoad);
            // A null liveDocs means the index has no deletions, and every document is live.
            if (liveDocs != null && !liveDocs.get(i)) {
                //skip deleted document
                continue;
            }
            //check that crossdoc_id is set.
            if (doc.get(LuceneIndocField.CROSSDOC_ID.getFieldName()) == null) {
                // Documents without a crossdoc id are never dumped.
                continue;
            }
            Indoc indoc = new LuceneIndoc(doc);
            //skip seeds, unless we're doing seeds.
            if (indoc.isSeed() && dumpType != DumpType.LONGEST_MENTIONS_WITH_SEEDS) {
                // Seeds appear only in the LONGEST_MENTIONS_WITH_SEEDS dump.
                continue;
            }

            //Get the various fields
            String crossdocId = indoc.get(LuceneIndocField.CROSSDOC_ID);
            String docId = indoc.get(LuceneIndocField.DOC_ID);
            String indocChainId = indoc.get(LuceneIndocField.INDOC_CHAIN_ID);
            String longestMention = indoc.get(LuceneIndocField.LONGEST_MENTION);
            String confidence = indoc.get(LuceneIndocField.CONFIDENCE);
            String maxSim = indoc.get(LuceneIndocField.MAX_SIM);
            String contextScore = indoc.get(LuceneIndocField.CONTEXT_SCORE);
            String rniScore = indoc.get(LuceneIndocField.RNI_SCORE);
            String rniMatchedName = indoc.get(LuceneIndocField.RNI_MATCHED_NAME);
            String clusterSize = indoc.get(LuceneIndocField.CLUSTER_SIZE);
            String isSeed = indoc.get(LuceneIndocField.IS_SEED);
            // A missing IS_SEED field is printed as "false".
            if (isSeed == null) { isSeed = "false"; }

            List<String> mentions = new ArrayList<String>();
            List<String> startCharacterOffsets = new ArrayList<String>();
            List<String> endCharacterOffsets = new ArrayList<String>();

            //for each mention to be printed
            mentions.add(longestMention);
            // The three lists are parallel, so entry j of each describes the same mention. The
            // longest mention is always entry 0.
            startCharacterOffsets.add(indoc.get(LuceneIndocField.LONGEST_MENTION_START));
            endCharacterOffsets.add(indoc.get(LuceneIndocField.LONGEST_MENTION_END));
            if (dumpType == DumpType.ALL_MENTIONS || dumpType == DumpType.ALL_MENTIONS_WITH_CONFIDENCE) {
                // The MENTION, MENTION_START and MENTION_END values must have equal counts.
                // Otherwise the loop below misaligns offsets or throws IndexOutOfBoundsException.
                mentions.addAll(indoc.getValues(LuceneIndocField.MENTION));
                startCharacterOffsets.addAll(indoc.getValues(LuceneIndocField.MENTION_START));
                endCharacterOffsets.addAll(indoc.getValues(LuceneIndocField.MENTION_END));
            }
            for (int j = 0; j < mentions.size(); j++) {
                String mention = mentions.get(j);
                String startPosition = startCharacterOffsets.get(j);
                String endPosition = endCharacterOffsets.get(j);
                // LONGEST_MENTIONS and ALL_MENTIONS add no extra columns.
                String optionalFields = "";
                if (dumpType == DumpType.LONGEST_MENTIONS_WITH_SEEDS) {
                    optionalFields = String.format("\t%s", isSeed);
                } else if (dumpType == DumpType.LONGEST_MENTIONS_WITH_OPTIONAL_FIELDS) {
                    optionalFields = String.format("\t%s\t%s\t%s\t%s\t%s\t%s",
                        confidence, maxSim, contextScore, rniScore, rniMatchedName, clusterSize);
                }
                else if (dumpType == DumpType.ALL_MENTIONS_WITH_CONFIDENCE) {
                    optionalFields = String.format("\t%s", confidence);
                }
                // This produces one tab-separated line per mention, for example
                // "c1\td7\t3\t10\t15\tParis" followed by any optional columns. A null field prints
                // as "null".
                String line = String.format("%s\t%s\t%s\t%s\t%s\t%s%s",
                    crossdocId, docId, indocChainId, startPosition, endPosition, mention, optionalFields);
                writer.write(line);
                // Lines always end with '\n', regardless of the platform line separator.
                writer.write('\n');
            }
        }
    }

    static public void main(String [] args) throws Exception {
        if (args.length != 3) {

            System.err.println("Usage: RESDumper indexRootDir dumpType outputPath");
            System.err.println("  indexRootDir is the root of the coref index structure, e.g.");
            System.err.println("  indexRootDir/PERSON and indexRootDir/LOCATION hold the real lucene indexes");
            System.err.print("  dumpType: ");
            for (DumpType e : DumpType.values()) {
                System.err.print(e + " ");
            }
            System.err.println();
            System.exit(1);
        }

        File indexRootDir = new File(args[0]);
        // valueOf requires the exact enum constant name and throws IllegalArgumentException
        // otherwise.
        RESDumper.DumpType dumpType = RESDumper.DumpType.valueOf(args[1]);
        File outputFile = new File(args[2]);
        //Open the UTF-8 Writer for the output file.
        Writer writer =
            new BufferedWriter( new OutputStreamWriter(new FileOutputStream(outputFile), Charsets.UTF_8));

            //dump the index
        RESDumper dumper = new RESDumper(indexRootDir);
        dumper.dump(dumpType, writer);
        // Closing flushes the BufferedWriter. Without it the tail of the output file would be
        // lost.
        writer.close();
    }

}
