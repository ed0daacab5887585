package com.tallanix.solr.queryoperators;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.Bits;

/**
 * This class implements AND'ing of an arbitrary number of span clauses.
 */

class MultiOpAndSpans extends Spans {

	SpanMultiOpQuery query;
	IndexReader reader;
	
	// Tracking states
	protected boolean inSameDoc = false; // True if clauses spans are in the same doc
	protected int matchDoc = -1;      // Document being matched, -1 is none
	protected int matchStart = -1;    // Start of matched span in doc
	protected int matchEnd = -1;
	protected List matchPayload;      // Payload offsets to report if this matched

	boolean inProgress = true; // More docs to process
	Spans[] clauseSpans;

	/**
	 * One Spans per query clause, kept in clause order. A clause's array index is also its bit
	 * number in clausesComplete and allComplete.
	 */
	public MultiOpAndSpans(SpanMultiOpQuery query, AtomicReaderContext context, Bits acceptDocs, Map<Term, TermContext> termContexts) throws IOException {
		this.query = query;
		this.reader = context.reader();

		// Get the spans of every clause
		clauseSpans = new Spans[this.query.clauses.length];
		for (int i=0; i<query.clauses.length; i++) {
			clauseSpans[i] = query.clauses[i].getSpans(context, acceptDocs, termContexts);
			// Field initializers run before this body, so allComplete ends with one bit per
			// clause: 3 clauses give 0b111 = 7. Only 32 clauses can be told apart, because
			// Java masks an int shift count to 0..31.
			allComplete |= (1<<i);
		}

	}

	public int doc() {
		return matchDoc;
	}

	public int start() {
		return matchStart;
	}

	public int end() {
		return matchEnd;
	}

	public boolean next() throws IOException {
		// matchDoc stays -1 until the first common doc is found, so this block runs only once. A
		// clause with no docs at all means no doc can hold every clause.
		if (matchDoc < 0) {
			// Advance all clauses to their first doc
			for (int i=0; i<clauseSpans.length; i++) {
				if (clauseSpans[i].next() == false) {
					inProgress = false;
					return false;
				}
			}
			if (initializeJumpToSameDoc() == false)
				return false;
		}

		return findNext();
	}

	public boolean skipTo(int target) throws IOException {

		if (matchDoc < 0 || target > matchDoc) {
			// Advance all clauses to the target doc
			for (int i=0; i<clauseSpans.length; i++) {
				if (clauseSpans[i].doc() < target && clauseSpans[i].skipTo(target) == false)
					return false;
			}

			if (initializeJumpToSameDoc() == false)
				return false;
		}

		return findNext();
	}

	private int clausesComplete = 0;  //  Bit set for finished clauses
	private int allComplete = 0; // Bit set when all clauses complete - set after initialization

	/**
	 * Locate the next matching span following the current point in this document.
	 */
	boolean findNext() throws IOException {
		// Move to the next common doc if all clauses have completed
		if (clausesComplete == allComplete) {
			// The two are equal only once every clause has moved past matchDoc or run out. A new
			// doc shared by all clauses is then needed before another span can be built.
			if (jumpToSameDoc() == false) {
				return false;
			}
		}

		int minIndex;
		int minStart,maxEnd;

		// Find out which span has minimum start pos
		// in any position starting after our current position.
		//
		// Once the minimum start index is known, keep
		// the maximum end position for the match returned
        minIndex = -1;
		minStart = Integer.MAX_VALUE;
		maxEnd = Integer.MIN_VALUE;
		// Only clauses still on matchDoc take part. The reported span runs from their lowest start
		// to their highest end, so spans 3-4 and 7-9 give 3-9. matchStart is only updated while no
		// clause has left the doc.
		for (int i=0; i<numClauses; i++) {
			if ((clausesComplete & (1<<i)) == 0) {
				int start = clauseSpans[i].start();
				int end = clauseSpans[i].end();

				if (start < minStart) {
					minStart = start;
					minIndex = i;
				}

				// Keep track of the maximum end position
				if (end > maxEnd)
					maxEnd = end;
			}
		}

		// If the first match, record the firstmatch position
		if (clausesComplete == 0)
			matchStart = minStart;

		// Set the return matchEnd
		matchEnd = maxEnd;

		// Advance this clause span to next so we can
		// find a new local minimum
		boolean stillInDoc = moveClauseSpanToNext(minIndex);

		// If this clause is complete, move on to the
		// uncompleted clause with the lowest start
		while (stillInDoc == false && (clausesComplete != allComplete)) {
			// Find out which span has minimum start again because it moved.
			minIndex = -1;
			minStart = Integer.MAX_VALUE;
			for (int i=0; i<numClauses; i++) {
				if ((clausesComplete & (1<<i)) == 0) {
					int start = clauseSpans[i].start();

					if (start < minStart) {
						minStart = start;
						minIndex = i;
					}
				}
			}
			// If we found one, try to move it
			if (minIndex >= 0) {
				stillInDoc = moveClauseSpanToNext(minIndex);
			} else { // No more to move forward
				break;
			}
		}

		return true;
	}

	// Highest doc any clause is on, how many clauses are on it,
	// the number of clauses and the clause to start scanning from.
	int maxDoc = -1;
	int maxDocCount = 0;
	int numClauses = 0;
	int maxIndex = 0;

	/**
	 * Find the highest doc among the clauses and move all clauses to a common doc.
	 *
	 * @throws IOException
	 */
	protected boolean initializeJumpToSameDoc() throws IOException {
		// Figure out which clause is in the highest document
		// Assume the same document until proven otherwise
		maxDoc = -1;
		maxDocCount  = 0;
		maxIndex = -1;

		// Cache count of clauses to avoid many source array lookups in this method
		numClauses = clauseSpans.length;

		// Walk through all clauses counting those on the highest doc
		for (int i=0; i<numClauses; i++) {
			// Counts the clauses already on the highest doc. maxIndex ends at the last clause seen
			// on that doc, which is where jumpToSameDoc starts its scan.
			if (clauseSpans[i].doc() > maxDoc) {
				maxDoc = clauseSpans[i].doc();
				maxDocCount= 1;
				maxIndex = i;
			}
			else if (clauseSpans[i].doc() == maxDoc) {
				maxDocCount++;
				maxIndex = i;
			}
		}

		return jumpToSameDoc();
	}
	
	/**
	 * Move clause span "i" to next span.
	 * Return true if we are still in the current document.
	 *
	 * @param i int
	 * @throws IOException
	 */
	boolean moveClauseSpanToNext(int i) throws IOException {
		// An AND needs every clause, so one clause running out ends the search for any later doc.
		boolean more = clauseSpans[i].next();

		// Update in progress state if clause span hit end of output
		inProgress &= more;
		if (more == false) {
			clausesComplete |= (1<<i);
			return false;
		}

		// If the doc moved, then set a new maxDoc
		int doc = clauseSpans[i].doc();
		// A clause that moved to a later doc raises the target for the next jumpToSameDoc.
		// maxDocCount counts the clauses already waiting on that doc.
		if (doc > maxDoc) {
			// Start count over at 1
			maxDocCount = 1;
			maxDoc = doc;
			maxIndex = i;
		} else if (doc == maxDoc) {
			maxDocCount++;
			maxIndex = i;
		}

		// Stop processing if reached a new doc
		if (doc > matchDoc) {
			// Leaving matchDoc marks the clause done for this doc, so the min/max scans in
			// findNext skip it.
			clausesComplete |= (1<<i);
			return false;
		}

		return true;
	}

	// Advance the clause spans until all of them are on the same doc
	boolean jumpToSameDoc() throws IOException {
		if (inProgress == false)
			return false;

		// Round-robin scan starting at maxIndex and wrapping back to 0.
		int loopIndex = maxIndex++;
		if (loopIndex >= numClauses)
			loopIndex = 0;

		// Only clauses behind maxDoc are moved. If a skip overshoots, maxDoc rises and the count
		// restarts at 1. The clauses counted on the old maxDoc are then behind again and get moved
		// on later passes.
		while (maxDocCount < numClauses) {
			// Integer.MAX_VALUE is the Lucene no-more-docs value.
			int doc = clauseSpans[loopIndex].doc();

			// Check for EOF
			if (doc == Integer.MAX_VALUE) return false;

			// Advance the other guys if necessary
			if (doc < maxDoc) {
				if (clauseSpans[loopIndex].skipTo(maxDoc) == false)
					return false;
				doc = clauseSpans[loopIndex].doc();

				// Check for new doc
				if (doc > maxDoc) {
					maxDocCount = 1;
					maxDoc = doc;
				}
				// Count only when we are positioned on a match
				else if (doc == maxDoc) {
					maxDocCount++;
				}
			}

			// Advance to next clause
			loopIndex++;
			if (loopIndex >= numClauses)
				loopIndex = 0;
		}
		// Start with first element on the next doc
		maxIndex = 0;

		// Match on the common doc
		matchDoc = maxDoc;
		// Every clause is on matchDoc now, and none is done with it yet.
		clausesComplete = 0;

		return true;
	}

	public Collection getPayload() throws IOException
	{
		return null;
	}

	public boolean isPayloadAvailable()
	{
		return false;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.lucene.search.spans.Spans#cost()
	 */
	@Override
	public long cost() {
		return 1;
	}
	
	public String toString() {
		if (clauseSpans == null) 
			return "MultiOpAndSpans:[null]";
		
		StringBuffer sb = new StringBuffer();
		sb.append("MultiOpAndSpans:[");
		for (int i=0; i<clauseSpans.length; i++) {
			sb.append(clauseSpans[i].toString());
			if (i<clauseSpans.length-1)
				sb.append(",");
		}
		sb.append("]");
		return sb.toString();
	}
}
