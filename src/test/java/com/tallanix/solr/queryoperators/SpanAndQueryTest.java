/*
 * Checks SpanAndQuery against small indexes split on whitespace: which documents hold every
 * clause, and which spans are reported in each. The helpers here build a query from plain words
 * and print its spans as a string, and the other test classes reuse both.
 */
package com.tallanix.solr.queryoperators;

import static com.tallanix.solr.queryoperators.SpanQueryExample.clauses;
import static com.tallanix.solr.queryoperators.SpanQueryExample.hits;
import static com.tallanix.solr.queryoperators.SpanQueryExample.index;
import static com.tallanix.solr.queryoperators.SpanQueryExample.spans;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.spans.SpanQuery;
import org.junit.Test;

public class SpanAndQueryTest {

	static SpanAndQuery and(String... words) {
		return new SpanAndQuery(clauses(words));
	}

	/**
	 * Each span prints as [doc, start, end], with end one past the last word, so in doc 1 brown at
	 * 1 and fox at 6 give [1, 1, 7].
	 */
	static String spanList(IndexSearcher searcher, SpanQuery query) throws Exception {
		return Arrays.deepToString(spans(searcher, query).toArray());
	}

	@Test
	public void matchesDocsHoldingEveryClause() throws Exception {
		IndexSearcher searcher = new IndexSearcher(index("the quick brown fox jumps over the lazy dog",
				"a brown dog and a red fox", "nothing here at all", "fox fox brown brown lazy", "lazy dog only"));

		// Two clauses: TwoOpAndSpans
		assertArrayEquals(new int[] {0, 1, 3}, hits(searcher, and("fox", "brown")));
		assertEquals("[[0, 2, 4], [1, 1, 7], [3, 0, 3], [3, 1, 3], [3, 1, 4]]", spanList(searcher, and("fox", "brown")));

		// Three clauses: MultiOpAndSpans
		assertArrayEquals(new int[] {0, 3}, hits(searcher, and("fox", "brown", "lazy")));
		// Adding lazy stretches each span out to it: in doc 0, brown is at 2 and lazy at 7, so the
		// span is 2 to 8.
		assertEquals("[[0, 2, 8], [3, 0, 5], [3, 1, 5], [3, 1, 5]]", spanList(searcher, and("fox", "brown", "lazy")));
	}

	@Test
	public void noDocHoldingEveryClauseMatchesNothing() throws Exception {
		IndexSearcher searcher = new IndexSearcher(index("alpha beta", "gamma delta", "beta alpha gamma", "delta"));
		assertArrayEquals(new int[0], hits(searcher, and("alpha", "delta")));

		AtomicReaderContext leaf = searcher.getIndexReader().leaves().get(0);
		// delta is in docs 1 and 3, beta in 0 and 2, and gamma in 1 and 2, so no doc from 2 on
		// holds all three and skipTo(2) returns false; null accept docs filter no doc out.
		assertFalse(and("delta", "beta", "gamma").getSpans(leaf, null, new HashMap<Term, TermContext>()).skipTo(2));
	}
}
