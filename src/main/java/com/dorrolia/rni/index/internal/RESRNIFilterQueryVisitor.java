/*
 * Turns RESRNI query specs into Lucene filters by having each spec call back into this visitor.
 * Term specs become single-term TermsFilters, and disjunction-max specs become an OR ChainedFilter
 * over the filters of their parts. Boolean specs go through a per-query clause visitor that
 * accepts either must/must-not clauses only (combined with AND) or should clauses only (combined
 * with OR). Fuzzy and span specs throw UnsupportedOperationException.
 */
package com.dorrolia.rni.index.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.queries.ChainedFilter;
import org.apache.lucene.queries.TermsFilter;
import org.apache.lucene.search.Filter;

/**
 * Implementation of the RESRNIQueryVisitor that returns Lucene filters rather than Lucene Query objects.
 */
final class RESRNIFilterQueryVisitor implements RESRNIQueryVisitor<Filter>{
	RESRNIFilterQueryVisitor(){

	}
	@Override
	public Filter termQuery(RESRNIQuerySpec selfSpec,
			RESRNIField field, String value) {
		return new TermsFilter(new Term(field.fieldName(), value));
	}

	@Override
	public Filter termQuery(RESRNIQuerySpec selfSpec,
			RESRNIField field, String value, float boost) {
		// The boost is dropped because a filter only includes or excludes documents and gives them
		// no score.
		return new TermsFilter(new Term(field.fieldName(), value));
	}

	@Override
	public Filter fuzzyQuery(RESRNIQuerySpec selfSpec,
			RESRNIField field,
			String value, int maxEdits) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The tie-breaker is ignored: each disjunct is turned into a filter with this same visitor, so
	 * nested specs recurse, and the results are ORed together.
	 */
	@Override
	public Filter disjunctionMaxQuery(RESRNIQuerySpec selfQuerySpec,
			Collection<RESRNIQuerySpec> disjuncts, float tieBreakerMultiplier) {
		List<Filter> filters = new ArrayList<Filter> ();
		for (RESRNIQuerySpec qs: disjuncts) {
			filters.add(qs.accept(this));
		}
		return new ChainedFilter(filters.toArray(new Filter[filters.size()]), ChainedFilter.OR);
	}

	@Override
	public Filter spanNearTermsQuery(RESRNIQuerySpec selfQuerySpec,
			List<RESRNIFieldSpec> fields,
			int slop,
			boolean inOrder) {
		throw new UnsupportedOperationException();
	}

	private static final class BooleanClauseVisitor implements RESRNIQueryVisitor.RESRNIClauseVisitor {
		final RESRNIFilterQueryVisitor queryVisitor;
		final List<Filter> filters = new ArrayList<Filter> ();
		enum State {
			UNSET,
			AND,
			OR
		}
		/**
		 * Stays UNSET until the first clause arrives. That clause fixes the mode to AND (must or
		 * must-not) or OR (should), and any later clause of the other kind throws.
		 */
		State state = State.UNSET;

		BooleanClauseVisitor(RESRNIFilterQueryVisitor queryVisitor) {
			this.queryVisitor = queryVisitor;
		}

		@Override
		public void mustClause(RESRNIQuerySpec spec) {
			if (state == State.OR) {
				throw new RuntimeException("Bad filter specification: mixed clauses");
			}
			state = State.AND;
			filters.add(spec.accept(queryVisitor));
		}

		@Override
		public void mustNotClause(RESRNIQuerySpec spec) {
			if (state == State.OR) {
				throw new RuntimeException("Bad filter specification: mixed clauses");
			}
			state = State.AND;
			// A must-not clause puts the child filter in a one-element ANDNOT chain and adds it as
			// an AND member, so it counts toward AND mode.
			filters.add(new ChainedFilter(new Filter[]{spec.accept(queryVisitor)}, ChainedFilter.ANDNOT));
		}

		@Override
		public void shouldClause(RESRNIQuerySpec spec) {
			if (state == State.AND) {
				throw new RuntimeException("Bad filter specification: mixed clauses");
			}
			state = State.OR;
			filters.add(spec.accept(queryVisitor));
		}
		/**
		 * Build a filter from the clauses.
		 * @return a Filter for the clauses.
		 */
		Filter build() {
			int logic = 0;

			switch(state) {
			case AND:
				logic = ChainedFilter.AND;
				break;
			case OR:
				logic = ChainedFilter.OR;
				break;
			// A boolean spec with zero clauses leaves the state UNSET, so it is rejected here
			// instead of producing an empty chain.
			case UNSET:
				throw new RuntimeException("Bad filter specification: no clauses");
			default:
				throw new RuntimeException("Developer fault"); // shouldn't get here.
			}
			return new ChainedFilter(filters.toArray(new Filter[filters.size()]), logic);
		}
	}

	@Override
	public Filter booleanQuery(RESRNIQuerySpec selfQuerySpec,
			List<RESRNIClauseSpec> clauseSpecs,
			int minMatches) {
		// A new clause visitor is made for each boolean spec, so nested boolean specs keep their
		// own mode and filter list.
		BooleanClauseVisitor bcv = new BooleanClauseVisitor(this);
		for (RESRNIClauseSpec spec: clauseSpecs) {
			spec.accept(bcv);
		}
		return bcv.build();
	}
}
