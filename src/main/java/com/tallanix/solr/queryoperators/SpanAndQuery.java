/*
 * Picks the span enumerator for an AND of span clauses that must all match in the same document:
 * more than two clauses go to the general MultiOpAndSpans, while two or fewer go to TwoOpAndSpans.
 */
package com.tallanix.solr.queryoperators;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.Bits;

/** Matches spans where all span clauses occur in the same document.
 */
public class SpanAndQuery extends SpanMultiOpQuery {

    public SpanAndQuery(SpanQuery [] clauses) {
      super(clauses);
    }

    public String getOperatorName() {
    	return "SpanAnd";
    }
    
    
  public Spans getSpans(final AtomicReaderContext context, Bits acceptDocs, Map<Term,TermContext> termContexts)
      throws IOException
  {
	  // Optimized case for only two sub-clauses
	  
	  if (clauses.length > 2) {
		// Three or more clauses, for example three: the match runs from the lowest clause start to
		// the highest clause end in the shared document.
		return new MultiOpAndSpans(this, context, acceptDocs, termContexts);
	  } else {
		return new TwoOpAndSpans(this, context, acceptDocs, termContexts);
	  }
  }
}
