package com.tallanix.solr.queryoperators;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.util.Bits;

/**
 * AND'ing of one or two span clauses. MultiOpAndSpans already handles any number of clauses,
 * so this class only gives SpanAndQuery's one- and two-clause case its own name.
 */
class TwoOpAndSpans extends MultiOpAndSpans {

	public TwoOpAndSpans(SpanMultiOpQuery query, AtomicReaderContext context, Bits acceptDocs, Map<Term, TermContext> termContexts) throws IOException {
		super(query, context, acceptDocs, termContexts);
	}
}
