package com.dorrolia.rni.index.internal;

import java.util.Collection;
import java.util.List;

/**
 * An adaptor for query implementations to the
 * RNI query process. This is intended for use by implementations
 * of query RESRNIQuerySpec.
 */
public interface RESRNIQueryVisitor<T> {
	/**
	 * A term query against a given field, with a given string value.
	 * 
	 * @param querySpec the query being executed
	 * @param field field to apply matches against
	 * @param queryStr the string which must occur in a match
	 */
	T termQuery(RESRNIQuerySpec querySpec, RESRNIField field, String queryStr);

	/**
	 * A term query against a given field, with a given string value,
	 * and a given weight.
	 * 
	 * @param querySpec the query being executed
	 * @param field field to apply matches against
	 * @param queryStr the string which must occur in a match
 	 * @param weight the weight of this query

	 */
	T termQuery(RESRNIQuerySpec querySpec, RESRNIField field, String queryStr, float weight);

	/**
	 * A fuzzy query against a given field, with a given string value
	 * and edit distance.
	 * 
	 * @param querySpec the query being executed
	 * @param field field to apply matches against
	 * @param queryStr the string to perform fuzzy matching against
	 * @param editDistance the edit distance to allow
	 */
	T fuzzyQuery(RESRNIQuerySpec querySpec, RESRNIField field, String queryStr, int editDistance);

	/**
	 * Given a number of sub-queries, perform a disjunction-max query
	 * with the given tie breaker multiplier.
	 * 
	 * @param querySpec the query being executed
	 * @param disjuncts the list of disjuncts to perform disjunction-max with
	 * @param tieBreakerMultiplier tie breaker multiplier (see Lucene documentation)
	 */
	T disjunctionMaxQuery(RESRNIQuerySpec querySpec, Collection<RESRNIQuerySpec> disjuncts, float tieBreakerMultiplier);

	/**
	 * Perform a span near query, for the given fields, slop,
	 * and ordering.
	 * 
	 * @param querySpec the query being executed
	 * @param fields the field specs for which to perform a span query
	 * @param slop maximum number of intervening unmatched positions allowed
	 * @param inOrder require fields to match in order
	 * @return The new span query for the given fields, slop and ordering
	 */
	T spanNearTermsQuery(RESRNIQuerySpec querySpec, List<RESRNIFieldSpec> fields, int slop, boolean inOrder);

	/**
	 * Perform a boolean query, given a number of clauses and a minimum
	 * number of matches to perform the query for.
	 * 
	 * @param querySpec the query being executed
	 * @param clauseSpecs the clauses to be applied
	 * @param minMatches the number of clauses that must match
	 */
	T booleanQuery(RESRNIQuerySpec querySpec, List<RESRNIClauseSpec> clauseSpecs, int minMatches);
	
	/**
	 * Callbacks through which a clause spec reports how it must occur in a boolean query; the
	 * Lucene visitor maps them to MUST, MUST_NOT and SHOULD.
	 */
	interface RESRNIClauseVisitor {
		void mustClause(RESRNIQuerySpec spec);
		void mustNotClause(RESRNIQuerySpec spec);
		void shouldClause(RESRNIQuerySpec spec);
	}
	
	/**
	 * A clause spec chooses its occurrence by calling one method on the visitor, so booleanQuery
	 * implementations need no type checks on clauses.
	 */
	interface RESRNIClauseSpec {
		void accept(RESRNIClauseVisitor visitor);
	}
}
