/*
 * Checks which indoc values the two document-entity-context cluster features turn into query
 * terms. The indoc holds "boston" as local entity context and both "boston" and "chicago" as
 * document entity context. The whole-document feature queries both document values, while the
 * local one yields only "boston".
 */
package com.dorrolia.rosette.res.internal.feature;

import static org.junit.Assert.assertEquals;

import com.dorrolia.rosette.res.internal.lucene.LuceneIndoc;
import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;

import org.junit.Test;

public class FeatureFunctionNameTest {

    private static String query(FeatureFunctionName name, LuceneIndoc indoc) {
        // The feature function is built with a null argument and cast, and the query's toString
        // lists field:term clauses separated by spaces.
        return ((LuceneClusterSearchFeatureFunction) name.getFeatureFunction(null)).createQuery(indoc).toString();
    }

    @Test
    public void documentEntityContextIsSearchedWithTheWholeOrTheLocalContext() {
        LuceneIndoc indoc = new LuceneIndoc();
        indoc.add(LuceneIndocField.UNANALYZED_ENTITY_CONTEXT, "boston");
        indoc.add(LuceneIndocField.UNANALYZED_DOC_ENTITY_CONTEXT, "boston");
        indoc.add(LuceneIndocField.UNANALYZED_DOC_ENTITY_CONTEXT, "chicago");
        assertEquals("unanalyzed-doc-entity-context:boston unanalyzed-doc-entity-context:chicago",
                query(FeatureFunctionName.DOCUMENT_ENTITY_CONTEXT_CLUSTER, indoc));
        assertEquals("unanalyzed-doc-entity-context:boston",
                query(FeatureFunctionName.LOCAL_DOCUMENT_ENTITY_CONTEXT_CLUSTER, indoc));
    }
}
