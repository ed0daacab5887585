/*
 * Checks the description, equality and hashing of the span operator queries, and that searching
 * with wildcard clauses leaves a query as it was built.
 */
package com.tallanix.solr.queryoperators;

import static com.tallanix.solr.queryoperators.SpanAndQueryTest.and;
import static com.tallanix.solr.queryoperators.SpanQueryExample.hits;
import static com.tallanix.solr.queryoperators.SpanQueryExample.index;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.apache.lucene.search.IndexSearcher;
import org.junit.Test;

public class SpanMultiOpQueryTest {

	@Test
	public void describesAndCompares() {
		SpanAndQuery query = and("fox", "brown");
		assertEquals("SpanAnd([f:fox, f:brown])", query.toString());
		assertEquals(and("fox", "brown"), query);
		assertEquals(and("fox", "brown").hashCode(), query.hashCode());
		// The same clauses under a different operator class must not compare equal.
		assertNotEquals(SpanBetweenQueryTest.between("fox", "brown", "dog"), and("fox", "brown", "dog"));

		// The boost shows in toString as ^2.50 and takes part in equality.
		query.setBoost(2.5f);
		assertEquals("SpanAnd([f:fox, f:brown])^2.50", query.toString());
		assertNotEquals(and("fox", "brown"), query);
	}

	@Test
	public void searchingLeavesTheQueryUnchanged() throws Exception {
		SpanAndQuery query = and("fo*", "bro*");
		assertEquals(1, hits(new IndexSearcher(index("fox brown")), query).length);

		assertEquals("SpanAnd([SpanMultiTermQueryWrapper(f:fo*), SpanMultiTermQueryWrapper(f:bro*)])", query.toString());
		assertEquals(and("fo*", "bro*"), query);
		// fo* also matches foo here, so the same query object must find both documents in a fresh
		// index.
		assertEquals(2, hits(new IndexSearcher(index("fox brown", "foo brown")), query).length);
	}
}
