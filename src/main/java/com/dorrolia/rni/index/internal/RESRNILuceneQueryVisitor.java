/*
 * Turns a tree of query specs into Lucene queries: each spec's accept calls one method of this
 * visitor, which builds the matching Lucene query and recurses into any child specs through accept
 * with the same visitor. For boolean queries, a nested clause visitor builds each child query with
 * the outer visitor and adds it as MUST, MUST_NOT or SHOULD. The visitor has no fields, so one
 * instance can build a whole tree.
 */
package com.dorrolia.rni.index.internal;

import java.util.Collection;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;

/**
 * Visitor implementation which builds Lucene queries
 * from the input query specification.
 */
final class RESRNILuceneQueryVisitor implements RESRNIQueryVisitor<Query> {

	RESRNILuceneQueryVisitor() { }

    @Override
    public Query termQuery(RESRNIQuerySpec selfSpec, RESRNIField field, String queryStr) {
    	return new TermQuery(new Term(field.fieldName(), queryStr));
	}

	@Override
	public Query termQuery(RESRNIQuerySpec selfSpec, RESRNIField field, String queryStr, float weight) {
    	TermQuery q = new TermQuery(new Term(field.fieldName(), queryStr));
    	// The boost multiplies this term's score within the enclosing query.
    	q.setBoost(weight);
    	return q;
	}
	
	@Override
	public Query fuzzyQuery(RESRNIQuerySpec selfSpec, RESRNIField field, String queryStr, int editDistance) {
		// Lucene's FuzzyQuery rejects more than 2 edits, so a requested distance of 3 is sent as
		// 2.
		return new FuzzyQuery(new Term(field.fieldName(), queryStr), Math.min(editDistance, 2));
	}

	
	@Override
	public Query disjunctionMaxQuery(RESRNIQuerySpec selfSpec, Collection<RESRNIQuerySpec> disjuncts, float tieBreakerMultiplier) {
		// The query scores as its best disjunct plus the tie breaker times the other matching
		// disjuncts.
		DisjunctionMaxQuery dmq = new DisjunctionMaxQuery(tieBreakerMultiplier);
        for (RESRNIQuerySpec spec : disjuncts) {
        	// Each disjunct is built recursively with this visitor, so nested specs of any kind
        	// can appear.
        	dmq.add(spec.accept(this));
        }
        return dmq;
	}
	
	@Override
	public Query spanNearTermsQuery(RESRNIQuerySpec selfSpec, List<RESRNIFieldSpec> fields, int slop, boolean inOrder) {
        SpanQuery[] sqs = new SpanQuery[fields.size()];
        for (int i = 0; i < sqs.length; i++) {
            RESRNIFieldSpec field = fields.get(i);
            // One span term per field spec, kept in list order, so that inOrder is checked against
            // the order of the list.
            sqs[i] = new SpanTermQuery(new Term(field.getField().fieldName(), field.getStringValue()));
        }
        return new SpanNearQuery(sqs, slop, inOrder);
	}

    @Override
    public Query booleanQuery(RESRNIQuerySpec selfSpec, List<RESRNIClauseSpec> clauseSpecs, int minMatches) {
        BooleanQuery bq = new BooleanQuery();
        
        // A value of zero or less keeps Lucene's default; with 2 and three SHOULD clauses, any two
        // of them must match.
        if (minMatches > 0)
        	bq.setMinimumNumberShouldMatch(minMatches);

        BooleanClauseVisitor bcv = new BooleanClauseVisitor(bq, this);

        for (RESRNIClauseSpec spec : clauseSpecs) {
        	spec.accept(bcv);
        }
        
        return bq;
    }
    
    /**
     * Adds each clause to the shared BooleanQuery in the order the clause specs are visited.
     */
    private static final class BooleanClauseVisitor implements RESRNIClauseVisitor {
    	final BooleanQuery booleanQuery;
    	final RESRNILuceneQueryVisitor queryVisitor;
    	
    	BooleanClauseVisitor(BooleanQuery booleanQuery, RESRNILuceneQueryVisitor queryVisitor) {
    		this.booleanQuery = booleanQuery;
    		this.queryVisitor = queryVisitor;
    	}
    	
		@Override
		public void mustClause(RESRNIQuerySpec spec) {
			booleanQuery.add(spec.accept(queryVisitor), BooleanClause.Occur.MUST);
		}
		
		@Override
		public void mustNotClause(RESRNIQuerySpec spec) {
			booleanQuery.add(spec.accept(queryVisitor), BooleanClause.Occur.MUST_NOT);
		}
		
		@Override
		public void shouldClause(RESRNIQuerySpec spec) {
			booleanQuery.add(spec.accept(queryVisitor), BooleanClause.Occur.SHOULD);
		}
    }
}
