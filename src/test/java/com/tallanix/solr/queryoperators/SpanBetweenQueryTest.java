/*
 * Checks SpanBetweenQuery, built from a start, an end and a content clause plus an optional not
 * clause. Content matches only between a start and the end that follows it, and a pair that holds
 * the not clause is dropped. Tests cover the clause count, docs lacking a clause, a start left
 * open at a document's end, and a not clause that runs out or matches nothing.
 */
package com.tallanix.solr.queryoperators;

import static com.tallanix.solr.queryoperators.SpanAndQueryTest.spanList;
import static com.tallanix.solr.queryoperators.SpanQueryExample.clause;
import static com.tallanix.solr.queryoperators.SpanQueryExample.clauses;
import static com.tallanix.solr.queryoperators.SpanQueryExample.hits;
import static com.tallanix.solr.queryoperators.SpanQueryExample.index;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.spans.SpanOrQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.junit.Test;

public class SpanBetweenQueryTest {

	static SpanBetweenQuery between(String... words) {
		return new SpanBetweenQuery(clauses(words));
	}

	@Test
	public void matchesContentInsideStartEndPairs() throws Exception {
		IndexSearcher searcher = new IndexSearcher(index("S a x b E c x S y E", "x S x y E S a E",
				"S S x E y E", "a b c", "S a b E x"));

		assertArrayEquals(new int[] {0, 1, 2}, hits(searcher, between("S", "E", "x")));
		// In doc 0, "S a x b E c x S y E", the x at 2 lies inside S 0 to E 4 and gives [0, 2, 3],
		// while the x at 6 lies between E 4 and S 7 and gives nothing.
		assertEquals("[[0, 2, 3], [1, 2, 3], [2, 2, 3]]", spanList(searcher, between("S", "E", "x")));

		// The not clause rules out the pair that holds it
		assertArrayEquals(new int[] {0, 2}, hits(searcher, between("S", "E", "x", "y")));
	}

	@Test
	public void takesThreeOrFourClauses() {
		// Two clauses and five clauses must both be refused with IllegalArgumentException.
		for (String[] words : new String[][] {{"S", "E"}, {"S", "E", "x", "y", "z"}}) {
			try {
				between(words);
				fail(words.length + " clauses accepted");
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void noDocHoldingStartEndAndContentMatchesNothing() throws Exception {
		IndexSearcher searcher = new IndexSearcher(index("S x E", "q r", "S y E"));
		assertArrayEquals(new int[0], hits(searcher, between("S", "E", "r")));
	}

	@Test
	public void startLeftOpenDoesNotCarryIntoTheNextDoc() throws Exception {
		// Doc 0 ends with the S at 4 still open, and doc 1's x at 1 comes before its own S, so a
		// hit in doc 1 would mean the open S had carried over.
		IndexSearcher searcher = new IndexSearcher(index("x y E E S x", "y x S E x E"));
		assertArrayEquals(new int[0], hits(searcher, between("S", "E", "x")));
	}

	@Test
	public void searchGoesOnAfterNotClauseRunsOut() throws Exception {
		IndexSearcher searcher = new IndexSearcher(index("S x y E", "S x E", "S x E"));
		// y occurs only in doc 0, so the not clause is spent after it, yet docs 1 and 2 must still
		// match.
		assertArrayEquals(new int[] {1, 2}, hits(searcher, between("S", "E", "x", "y")));
		assertEquals("[[1, 1, 2], [2, 1, 2]]", spanList(searcher, between("S", "E", "x", "y")));
	}

	@Test
	public void spentOrEmptySpanOrNotClauseIsNotRead() throws Exception {
		IndexSearcher searcher = new IndexSearcher(index("S x y1 E", "S x E", "S x y2 E", "S x E"));
		SpanQuery notClause = new SpanOrQuery(clause("y1"), clause("y2"));
		SpanQuery spent = new SpanBetweenQuery(new SpanQuery[] {clause("S"), clause("E"), clause("x"), notClause});
		assertArrayEquals(new int[] {1, 3}, hits(searcher, spent));
		// Run out while moved to the doc of the other clauses
		assertArrayEquals(new int[] {1}, hits(new IndexSearcher(index("y1", "S x E")), spent));

		// zz* matches no word and rewrites to an empty spanOr
		assertArrayEquals(new int[] {0, 1, 2, 3}, hits(searcher, between("S", "E", "x", "zz*")));
	}
}
