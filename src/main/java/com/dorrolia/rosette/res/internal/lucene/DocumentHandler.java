/*
 * Turns a RES document into indoc records. extractIndocs walks the document's head mentions and
 * filters each by entity type and, optionally, by truth data. It then builds each indoc through
 * the private extractIndoc, which fills the RNI fields and every LuceneIndocField using the
 * initializer factory. The public span-based extractIndoc reaches the same builder by first
 * resolving a character span to its chain. A failure while filling fields does not drop the indoc;
 * it comes back flagged with the error.
 */
package com.dorrolia.rosette.res.internal.lucene;

import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.internal.RESRNIHelper;
import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.res.MentionSpan;
import com.dorrolia.rosette.res.internal.indocfield.IndocFieldInitFactory;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.model.RESDocument;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A document handler extracts indoc entries from a result document. The result document may contain
 * zero or more indoc entries.
 */
public class DocumentHandler {

  private static final Logger LOG = LoggerFactory.getLogger(DocumentHandler.class);

  protected Set<String> entityTypes;
  private IndocFieldInitFactory fif;
  private RESRNIHelper rniHelper;
  /**
   * When true, chains missing from the loaded truth data are skipped; when no truth data is
   * loaded, this flag has no effect.
   */
  private boolean processOnlyTruthIndocs;

  public DocumentHandler(Set<String> entityTypes, IndocFieldInitFactory fif, boolean processOnlyTruthIndocs) {
    this.entityTypes = entityTypes;
    this.fif = fif;
    this.processOnlyTruthIndocs = processOnlyTruthIndocs;
    this.rniHelper = new RESRNIHelper();
  }

  /**
   * A chain qualifies only if its entity type is one of the wanted types and, when only truth
   * indocs are processed and truth data is loaded, the truth data holds this document and chain pair.
   */
  private boolean isValidIndoc(String docId, int chainId, String entityType) {
    // The indoc here serves only as the key for the truth-data map lookup; none of its fields are
    // filled.
    Indoc indoc = new LuceneIndoc(docId, chainId);
    return entityTypes.contains(entityType)
            && (!processOnlyTruthIndocs || fif.getTruthData() == null || fif.getTruthData().containsKey(indoc));
  }

  public List<Indoc> extractIndocs(RESDocument inputDocument) {
    List<Indoc> indocs = Lists.newArrayList();

    // Each qualifying head mention adds exactly one indoc, including indocs that end up flagged
    // with an error. A document with no head mentions returns an empty list.
    for (Mention headMention : inputDocument.getTextWrapper().headMentions()) {
      if (isValidIndoc(inputDocument.getDocId(), headMention.getIndocChainId(), headMention.getEntityType())) {
        indocs.add(extractIndoc(inputDocument, headMention));
      }
    }

    return indocs;
  }

  public Indoc extractIndoc(RESDocument inputDocument, MentionSpan mentionSpan) {
    // Resolves the span's start and end offsets to a chain id, then extracts from the mention that
    // the text wrapper holds for that id.
    int chainId = inputDocument.findIndocChain(mentionSpan.getStart(),
                                               mentionSpan.getEnd());

    return extractIndoc(inputDocument, inputDocument.getTextWrapper().getMention(chainId));
  }

  private Indoc extractIndoc(RESDocument inputDocument, Mention mention) {
    Indoc indoc = new LuceneIndoc();
    // The date is copied only when present, so otherwise the indoc keeps whatever default it
    // starts with.
    if (inputDocument.getDate() != null) {
      indoc.setDate(inputDocument.getDate());
    }
    try {
      rniHelper.addRNIFields(indoc, mention, inputDocument);
      // Runs after the RNI fields are added, calling each LuceneIndocField initializer in enum
      // order; an exception stops the loop but leaves the fields already added in place.
      for (LuceneIndocField field : LuceneIndocField.values()) {
        field.getFieldInitializer(fif).initField(indoc, field, mention, inputDocument);
      }
    } catch (NameIndexException e) { // yes, we have to catch checked exceptions.
      // On failure the indoc is still returned, marked with the error and given the chain id, doc
      // id, mention offsets and normalized text so it can be identified and logged.
      indoc.setError(e);
      indoc.add(LuceneIndocField.INDOC_CHAIN_ID, Integer.toString(mention.getIndocChainId()));
      indoc.add(LuceneIndocField.DOC_ID, inputDocument.getDocId());
      indoc.add(LuceneIndocField.LONGEST_MENTION_START, Integer.toString(mention.getStartCharacterOffset()));
      indoc.add(LuceneIndocField.LONGEST_MENTION_END, Integer.toString(mention.getEndCharacterOffset()));
      indoc.add(LuceneIndocField.LONGEST_MENTION, mention.getNormalizedText());

      LOG.error("skipping: docid: {}, chainId: {}, name: '{}': {}",
                inputDocument.getDocId(),
                mention.getIndocChainId(),
                mention.getNormalizedText(),
                e.toString());
    }
    return indoc;
  }
}
