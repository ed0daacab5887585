package com.tallanix.solr.queryoperators;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.Bits;

/**
 * Matches content spans which are within a span range given by a start
 * and an end clause. Start/end pairs may be nested. An optional fourth
 * clause excludes ranges that contain it.
 */
public class SpanBetweenQuery extends SpanMultiOpQuery {


	private static final long serialVersionUID = 8171331255459036378L;

	/**
	 * Clause order is fixed: start, end, content, then an optional not clause. BetweenSpans reads
	 * the clauses by these indexes.
	 */
	public SpanBetweenQuery(SpanQuery [] clauses) {
      super(clauses);

      // Start, End and AND must be present.
      if (clauses.length < 3 || clauses.length > 4)
    	  throw new IllegalArgumentException("SpanBetweenQuery must be used with three or four operators. The " +
    	  		"optional four operator is the not expression.");
    }

    public String getOperatorName() {
    	return "SpanBetween";
    }
    
    
  public Spans getSpans(final AtomicReaderContext context, Bits acceptDocs, Map<Term,TermContext> termContexts)
      throws IOException
  {
	  return new BetweenSpans(this, context, acceptDocs, termContexts);
  }

  /**
   * This class implements matching of content spans between start and end spans.
   */
  class BetweenSpans extends Spans {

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
  	
	// Pointers to each of the clause spans.  These are set once in the constructor
  	// and then only used for quick access when referring to the clause spans.
  	Spans startSpan = null;	// Start span clause VALUE
  	Spans endSpan = null;	// End span clause VALUE
  	Spans andContentSpan = null;	// And span clause VALUE - the content clause
  	Spans notContentSpan = null; // Negative content span clause VALUE or null if not used in clause or run out
  	
  	// Array index mappings for clause spans
  	static final int START_CLAUSE_NUM = 0;
  	static final int END_CLAUSE_NUM = 1;
  	static final int AND_CLAUSE_NUM = 2;
  	/**
  	 * These indexes are also each clause's bit number in curDocClausesCompleted.
  	 */
  	static final int NOT_CLAUSE_NUM = 3;
  	
  	// Class used to hold start and end positions for a simple span
  	class SimpleSpan {
  		int startPos;
  		int endPos;
  		/**
  		 * Latest end of a not-clause span seen inside this start/end pair.
  		 */
  		int notEndPos;
  		boolean hasContent = false;
  		boolean hasNotContent = false;
  		boolean complete = false;
  		boolean isContent = false;
  		/**
  		 * For content entries, the stack depth of the enclosing pair. An end tag compares it with
  		 * the depth left after it pops its start.
  		 */
  		int nesting;

  		/**
  		 * Position in outputSpans. An end tag scans only the entries recorded after its own start
  		 * entry.
  		 */
  		int index;
  		
  		/**
  		 * Positions, nesting and index are not reset here. Callers set the ones they use.
  		 */
  		void initialize() {
  			isContent = false;
  			hasContent = false;
  			hasNotContent = false;
  			complete = false;
  		}
  		
  		public String toString() {
  			return String.format("start:%d,end:%d,nesting:%d,index:%d", startPos,endPos,nesting,index);
  		}
  	}

  	// Sufficient storage to allow 50,000 levels of nesting.
  	static final int MAX_NESTING = 50000;
  	/**
  	 * Open start tags, with the innermost on top. nesting is the next free slot.
  	 */
  	SimpleSpan[] spanStack = new SimpleSpan[MAX_NESTING]; // Stack of started names spans
  	int nesting = 0;
  	/**
  	 * Holds both start-tag entries and content entries for the current doc, and only content
  	 * entries can be output. Entries are reused from one doc to the next.
  	 */
  	ArrayList<SimpleSpan> outputSpans = new ArrayList<SimpleSpan>(1000); // Potential output spans of the current doc
  		
  	int potentialSpansInDoc = 0; // Per document
  	/**
  	 * Next entry of outputSpans to check for output. It never passes potentialSpansInDoc.
  	 */
  	int outputCounter = 0;
  	
  	static final int ALL_CLAUSES_BITS = 0xF; // 1111
  	static final int NO_CLAUSES_BITS = 0x0; // 0000
  	static final int NOT_CLAUSE_BITS = 1<<NOT_CLAUSE_NUM; // 1000
  	/**
  	 * This is 0xF with the not bit cleared, i.e. 0x7: start, end and content.
  	 */
  	static final int ALL_BUT_NOT_CLAUSES_BITS = ALL_CLAUSES_BITS & ~NOT_CLAUSE_BITS;
  	
  	public BetweenSpans(SpanBetweenQuery spanBetweenQuery, AtomicReaderContext context, Bits acceptDocs, Map<Term,TermContext> termContexts) throws IOException {
  		query = spanBetweenQuery;
  		this.reader = context.reader();
  		// Get the spans of every clause
  		clauseSpans = new Spans[this.query.clauses.length];
  		for (int i=0; i<query.clauses.length; i++) {
  			clauseSpans[i] = query.clauses[i].getSpans(context, acceptDocs, termContexts);
  		}

  		// Set convenience pointers to the clauses, only the "not" clause is optional.
  		startSpan = clauseSpans[START_CLAUSE_NUM];
  		endSpan = clauseSpans[END_CLAUSE_NUM];
  		andContentSpan = clauseSpans[AND_CLAUSE_NUM];
  		// With only three clauses, notContentSpan stays null and no not check is made.
  		if (query.clauses.length > 3)
  			notContentSpan = clauseSpans[NOT_CLAUSE_NUM];
  	}

  	public Collection getPayload() throws IOException
  	{
  		return null;
  	}

  	public boolean isPayloadAvailable()
  	{
  		return false;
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
  		
  		// Matches queued for the previous doc are drained first, even after the clauses have run
  		// out.
  		if (outputPreviouslyComputedSpans())
  			return true;

  		
  		if (inProgress == false) return false;

  		if (matchDoc < 0) {
  			// Advance all clauses to their first doc
  			for (int i=0; i<clauseSpans.length; i++) {
  				if (clauseSpans[i].next() == false) {
  					// Only the not clause may be empty. It has the last index, so continue ends
  					// the loop.
  					if (i == NOT_CLAUSE_NUM) {
  						// This is OK.  "Not" clause is last
  						notContentSpan = null;
  						continue;
  					} else {
  						inProgress = false;
  						return false;
  					}
  				}
  			}
  			inProgress = initializeJumpToSameDoc();
  		}

  		return findNext();
  	}

  	public boolean skipTo(int target) throws IOException {

  		// Matches still queued for matchDoc come first when the target does not pass it.
  		if (target <= matchDoc && outputPreviouslyComputedSpans())
  			return true;

  		// Nothing left to process
  		if (inProgress == false) return false;

  		// A later target moves the clauses on; otherwise findNext goes on from where they are.
  		if (target > matchDoc) {
  			// Advance start, end and content to the target doc. jumpToSameDoc moves the not clause.
  			for (int i=0; i<numSameDocClauses; i++) {
  				if (clauseSpans[i].doc() < target && clauseSpans[i].skipTo(target) == false)
  					return false;
  			}

  			inProgress = initializeJumpToSameDoc();
  		}

  		return findNext();
  	}
  	
	int maxFindNextIndex = 0;
	/**
	 * One bit per clause that has left the current doc. The doc is finished once all four bits are
	 * set.
	 */
	int curDocClausesCompleted = 0;  // Bits complete for this document
  	
  	
  	/**
  	 * Locate the next matching span following the current point in this document.
  	 */
  	boolean findNext() throws IOException {
  		while (inProgress) {
  			int startPos, endPos, andPos, notPos;
  			
  			int which;

  	  		// Keep track of outstanding clauses complete and needing attention when jumping to next
  	  		// document
  	  		curDocClausesCompleted = 0;

  			startPos = startSpan.start();
  			endPos = endSpan.start();
  			andPos = andContentSpan.start();
  			if (notContentSpan != null)
  				notPos = notContentSpan.start();
  			else
  				notPos = Integer.MAX_VALUE;
  			

  			matchDoc = maxDoc;
			// With no not span on this doc, the not bit starts set and its position is infinite,
			// so it never wins the lowest-position choice.
			if (notContentSpan == null || notContentSpan.doc() != matchDoc) {
				// Set "not" to infinity if we don't have an "Not" span in doc
  	  			curDocClausesCompleted = NOT_CLAUSE_BITS;
  	  			notPos = Integer.MAX_VALUE;
  			}
  			
  			
  			// Reset(initialize) per-doc search variables
  			// No spans in this doc
  			potentialSpansInDoc = 0;
			// Resetting potentialSpansInDoc to 0 lets this doc overwrite the previous doc's
			// entries.
			outputCounter = 0;
			// Start spans left open in the previous doc are dropped.
			nesting = 0;
			
  	  		while (curDocClausesCompleted != ALL_CLAUSES_BITS) {

  	  			// Process the clause at the lowest position. On equal positions
  	  			// the end clause wins over the start clause, and the content
  	  			// clauses win over both; "not" wins over "and".
  	  			if (startPos < endPos) {
  	  				if (andPos < notPos)
  	  					which = startPos < andPos ? START_CLAUSE_NUM : AND_CLAUSE_NUM;
  	  				else
  	  					which = startPos < notPos ? START_CLAUSE_NUM : NOT_CLAUSE_NUM;
  	  			} else if (andPos < notPos) {
  	  				which = endPos < andPos ? END_CLAUSE_NUM : AND_CLAUSE_NUM;
  	  			} else {
  	  				which = endPos < notPos ? END_CLAUSE_NUM : NOT_CLAUSE_NUM;
  	  			}

  	  			if (which == START_CLAUSE_NUM) {
  	  				// We have a start tag.
  	  				// Start nested spans on internal stack
  	  				// Grab the next available simple span object
  	  				SimpleSpan sSpan = getNextSimpleSpan();

  	  				sSpan.startPos = startPos;

  	  				if (nesting >= MAX_NESTING) {
  	  					throw new IOException("Exceeded maximum nesting of tags for between operator = "+nesting);
  	  				}
  	  				
  	  				spanStack[nesting++] = sSpan;
  	  				if (moveClauseSpanToNext(START_CLAUSE_NUM)) {
  	  					startPos = startSpan.start();
  	  				} else {
  	  					// Integer.MAX_VALUE marks a clause as done with this doc, so it loses
  	  					// every comparison.
  	  					startPos = Integer.MAX_VALUE;
  	  				}
  	  			} else if (which == END_CLAUSE_NUM) {
  	  				// we have an end tag and a corresponding start tag
  	  				if (nesting > 0) {
  	  					// Content that ended after this end tag does not count for
  	  					// the start/end pair being closed.
  	  					
  	  					// Pop start flagged tag from stack
  	  					SimpleSpan sMatchingStartSpan = spanStack[--nesting];

  	  					// Here endPos is the earliest content end inside the pair. Content counts
  	  					// only if it ends at or before the point where this end tag starts. For
  	  					// example, start at 2, content 4-5, end tag at 7: 5 <= 7, so hasContent
  	  					// stays true.
  	  					sMatchingStartSpan.hasContent = sMatchingStartSpan.hasContent && sMatchingStartSpan.endPos <= endPos;
  	  					// The not clause excludes the pair only if its latest recorded end is at
  	  					// or before the start of the end tag.
  	  					sMatchingStartSpan.hasNotContent = sMatchingStartSpan.hasNotContent && sMatchingStartSpan.notEndPos <= endPos;
  	  					sMatchingStartSpan.complete = sMatchingStartSpan.hasContent && sMatchingStartSpan.hasNotContent == false;
  						
  	  					// From here on, endPos holds the end tag's end.
  	  					sMatchingStartSpan.endPos = endSpan.end();

  	  					// Now visit all content spans recorded inside the start/end pair that just
  	  					// completed at this nesting level. They are complete only if the pair is
  	  					// complete and they ended before the end tag; otherwise they are dropped.
  	  					for (int i = sMatchingStartSpan.index + 1; i < potentialSpansInDoc; i++) {
  	  						SimpleSpan outputSpan = outputSpans.get(i);
  	  						// Incomplete entries at this depth belong to the pair just closed.
  	  						// Deeper entries were already settled by inner end tags.
  	  						if (outputSpan.isContent && outputSpan.nesting == nesting && outputSpan.complete == false) {
  	  							if (sMatchingStartSpan.complete && outputSpan.endPos <= endPos) {
  	  								outputSpan.complete = true;
  	  							} else {
  	  								outputSpan.isContent = false;
  	  							}
  	  						}
  	  					}
  	  				}
  	  				// Advance to next end tag
  	  				if (moveClauseSpanToNext(END_CLAUSE_NUM)) {
  	  					endPos = endSpan.start();
  	  				} else {
  	  					endPos = Integer.MAX_VALUE;
  	  				}
  	  			}
  	  			// Content clause span at or ahead of other clauses
  	  			else if (which == AND_CLAUSE_NUM) {
  	  				// Content outside any start/end pair is skipped.
  	  				if (nesting > 0) {
	  	  				// Get current span being processed off top of stack
  	  					SimpleSpan sSpan = spanStack[nesting-1];
  	  					int andEnd = andContentSpan.end();

  	  					// Lookup the top of stack span.  Does it already have content?
  	  					if (sSpan.hasContent) {
  	  						// Because it already has content, we need to terminate early at shortest
  	  						// point
  	  						if (andEnd < sSpan.endPos) {
  	  							// Keeps the earliest content end, which the end tag check compares
  	  							// against.
  	  							sSpan.endPos = andEnd;
  	  						}
  	  					} else {
  	  						// Not set, go ahead and store start and end values
  	  						sSpan.hasContent = true;
  	  						sSpan.endPos = andEnd;
  	  					}

  	  					// Grab the next available simple span to record and start/end here
	  					SimpleSpan sSpanOnOutput = getNextSimpleSpan();

	  					sSpanOnOutput.startPos = andPos;
  	  					sSpanOnOutput.endPos = andEnd;
  	  					sSpanOnOutput.isContent = true;
  	  					// Records the depth of the innermost open pair. This is the value nesting
  	  					// has after that pair's end tag pops it.
  	  					sSpanOnOutput.nesting = nesting-1;
  	  				}

  	  				// Increment span counter - check termination
  	  				if (moveClauseSpanToNext(AND_CLAUSE_NUM)) {
  	  					andPos = andContentSpan.start();
  	  				} else {
  	  					andPos = Integer.MAX_VALUE;
  	  				}
  	  			}
  	  			// Find a negative match
  	  			else {
  	  				// A not span outside every open pair is ignored.
  	  				if (nesting > 0) {
	  					// This not clause must overlap any start and end pair that is 
	  					// currently being searched for in order to count against the match
  						SimpleSpan sSpan = spanStack[nesting-1];
  						int notEnd = notContentSpan.end();

	  					// Lookup the top of stack span.  Does it already have content?
  	  					if (sSpan.hasNotContent) {
  	  						// Because it already has content, we need to capture the "Latest" endPos
  	  						// so that we can use it to see if a not condition occurrs
  	  						if (sSpan.notEndPos < notEnd) {
  	  							sSpan.notEndPos = notEnd;
  	  						}
  	  					} else {
  	  						// Not set, go ahead and store start and end values
  	  						sSpan.hasNotContent = true;
  	  						sSpan.notEndPos = notEnd;
  	  					}
  	  					
  	  				}

  	  				// Increment span counter - check termination
  	  				if (moveClauseSpanToNext(NOT_CLAUSE_NUM)) {
  	  					notPos = notContentSpan.start();
  	  				} else {
  	  					notPos = Integer.MAX_VALUE;
  	  				}
  	  			}
  	  		}

  	  		// Update inProgress based on Spans alive values
  			// Try to ensure all clause spans are on this same document
  			if (inProgress)
  				inProgress =  jumpToSameDoc(maxFindNextIndex);

  			// matchDoc still names the doc just scanned, because jumpToSameDoc moves only the
  			// clauses and maxDoc. findNext sets matchDoc from maxDoc at the top of the next pass.
  			if (outputPreviouslyComputedSpans())
  				return true;
  		}

  		// No more matches, clear match state
  		matchDoc = -1;
  		matchStart = -1;
  		matchEnd = -1;

  		return false;
  	}
  	
	/**
	 * Modularize the addition to the output spans.
	 * 
	 * Removes the requirement for passing in start, end, and nesting values
	 * 
	 * Assumes that potentialSpansInDoc points to an entry on the outputSpans
	 * array that is free for use.  This free entry is then set and the 
	 * potentialSpansInDoc is incremented to point to the next free entry.
	 * 
	 * @return SimpleSpan array item set to current tracking characteristics
	 */
	SimpleSpan getNextSimpleSpan() {
		SimpleSpan sSpan;
		// Reuses a free entry when there is one, and grows the list only past its current size.
		if (potentialSpansInDoc >= outputSpans.size()) {
			// Exceeded current size.  Add to list!
			sSpan = new SimpleSpan();
			outputSpans.add(sSpan);
		} else {
			sSpan = outputSpans.get(potentialSpansInDoc);
			sSpan.initialize();
		}

		// Set index into collection of spans
		sSpan.index = potentialSpansInDoc++;
		
		return sSpan;
	}
  	
  	/**
  	 * Move clause span "i" to next span.
  	 * Return true if we are still in the current document.
  	 * 
  	 * @param i int
  	 * @throws IOException
  	 */
  	boolean moveClauseSpanToNext(int i) throws IOException {
  		boolean more = clauseSpans[i].next();

  		// A not clause that runs out is dropped. Any other clause running out ends the search.
  		if (more == false) {
  			if (i == NOT_CLAUSE_NUM)
  				notContentSpan = null;
  			else
  				inProgress = false;
  			curDocClausesCompleted |= (1<<i);
  			return false;
  		}

  		// If the doc moved, then set a new maxDoc
  		int doc = clauseSpans[i].doc();
  		// A clause on a later doc is done with this one.
  		if (doc > matchDoc) {
  			// Any move past the matchDoc means we are complete
  			// in this document.
  			if (i == NOT_CLAUSE_NUM) {
  				// The not clause does not have to share the doc with the others, so it never
  				// raises maxDoc.
  				curDocClausesCompleted |= (1<<i);
  				return false;
  			}

  			// If the doc is greater than maxDoc, then we set a new
  			// maxDoc when a clause span above the current max doc
  			if (doc > maxDoc) {
  				// Start count over at 1
  				maxDocCount = 1;
  				maxDoc = doc;
  				// jumpToSameDoc starts its scan at this clause.
  				maxFindNextIndex = i;
  			} else if (doc == maxDoc) {
  				maxDocCount++;
  			}

  			curDocClausesCompleted |= (1<<i);
  			
  			return false;
  		} 
  		
  		return true;
  	}
  	
  	/**
	 * This method scans the output collection and returns true if there is
	 * content available in the output.  When this occurs, it sets matchStart and 
	 * matchEnd to the output values before returning.  
	 * 
	 * If then returning true, the caller should return true to the calling program
	 * context because we have a match and the spanStart/End..., values are set to the
	 * positions provided by the current span output value.
	 */
	boolean outputPreviouslyComputedSpans() {
		// We've looped through the bottom of the stack and generated some output spans
		while(outputCounter < potentialSpansInDoc) {
			SimpleSpan sSpan = outputSpans.get(outputCounter++);
			// Start-tag entries are never output. Content entries are output only once their pair
			// has closed complete.
			if (sSpan.isContent && sSpan.complete) {
				matchStart = sSpan.startPos;
				matchEnd = sSpan.endPos;
				return true;
			}
		}
		
		return false;
	}

	int maxDoc = -1;
	int maxDocCount = 0;
	/**
	 * Start, end and content must share a doc. The not clause is checked separately.
	 */
	static final int numSameDocClauses = 3;  // First three clauses must be on same doc
	
	protected boolean initializeJumpToSameDoc() throws IOException {
  		// Figure out which clause is in the highest document
  		// Assume the same document until proven otherwise
  		maxDoc = -1;
  		maxDocCount  = 0;
  		int maxIndex = -1;

  		// Walk through the clauses that must match on the same doc.
  		// "NOT" clause if present does not get included in this loop.
  		for (int i=0; i<numSameDocClauses; i++) {
  			// Find our maximum doc and when it occurs.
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

  		// Move the clause spans that are before the maximum doc
		return jumpToSameDoc(maxIndex);
  	}


	boolean jumpToSameDoc(int maxIndex) throws IOException {

		// Loop over the start, end and "AND" clauses until all of them
		// are positioned on the same document.
		int loopIndex = maxIndex++;
		// Round-robin over the three required clauses, starting at maxIndex.
		if (loopIndex >= numSameDocClauses)
			loopIndex = 0;
		int doc;

		// Only clauses behind maxDoc are moved. An overshooting skip raises maxDoc and restarts
		// the count at 1, so earlier clauses are moved again on later passes.
		while (maxDocCount < numSameDocClauses) {
			doc = clauseSpans[loopIndex].doc();

			// Check for EOF
			if (doc < 0) return false;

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
			if (loopIndex >= numSameDocClauses)
				loopIndex = 0;
		}

		// startSpan, endSpan and andSpan are on the same doc.
		// notSpan might be earlier so we can only do a skipTo.
		if (notContentSpan != null) { 
			// Advance notSpansDoc if necessary
			if (notContentSpan.doc() < maxDoc) {
				// If the not clause has no doc at or after maxDoc, it is dropped and not read
				// again.
				if (notContentSpan.skipTo(maxDoc) == false)
					notContentSpan = null;
			}
		}

		return true;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.lucene.search.spans.Spans#cost()
	 */
	@Override
	public long cost() {
		return 1;
	}

  }
}
