/*
 * Base class for span queries built from an array of span clauses on one field. Subclasses name
 * the operator and may replace getSpans, which by default ANDs the clauses through
 * MultiOpAndSpans. Rewriting, term extraction, equality, hashing and printing all walk the same
 * clause array.
 */
package com.tallanix.solr.queryoperators;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.Bits;

public abstract class SpanMultiOpQuery extends SpanQuery {

    protected SpanQuery[] clauses;
    protected String field;

    /**
     * The field comes from the first clause only, so at least one clause is required.
     */
    SpanMultiOpQuery(SpanQuery[] clauses) {
      this.field = clauses[0].getField();
      this.clauses = clauses;
    }
    
    public Spans getSpans(AtomicReaderContext context, Bits acceptDocs, Map<Term,TermContext> termContexts) throws IOException {
    	return new MultiOpAndSpans(this, context, acceptDocs, termContexts);
    }
    
    
    @Override
    public Query rewrite(IndexReader reader) throws IOException {
      SpanMultiOpQuery clone = null;
      // A clone is made only when the first clause actually changes. For clauses [a, b, c] where
      // only b rewrites, this returns one clone holding [a, b', c].
      for (int i = 0 ; i < clauses.length; i++) {
        SpanQuery c = clauses[i];
        SpanQuery query = (SpanQuery) c.rewrite(reader);
        if (query != c) {                     // clause rewrote: must clone
          if (clone == null) {
            clone = (SpanMultiOpQuery) this.clone();
            clone.clauses = clauses.clone();  // clone() is shallow: keep this query's clauses
          }
          clone.clauses[i] = query;
        }
      }
      if (clone != null) {
        return clone;                        // some clauses rewrote
      } else {
        return this;                        // no clauses rewrote
      }
    }

    /** Returns the clauses in this query.
     */
    public SpanQuery[] getClauses() { return clauses; }



    /** Returns the name of the field present in our clauses.
     */
    public String getField() { return field; }

    public void extractTerms(Set terms) {
      for (final SpanQuery clause : clauses) {
        clause.extractTerms(terms);
      }
    }

    /**
     * The exact class must match, so two different subclasses with the same clauses are never
     * equal. Clauses are compared element by element, then the field and the boost.
     */
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      SpanMultiOpQuery that = (SpanMultiOpQuery) o;

      if (!Arrays.equals(clauses, that.clauses)) return false;
      if (!field.equals(that.field)) return false;
      return getBoost() == that.getBoost();
    }

    /**
     * The field is left out of the hash, but it always comes from the first clause, so equal
     * queries still hash the same.
     */
    public int hashCode() {
      int h = Arrays.hashCode(clauses);
      h ^= (h << 10) | (h >>> 23);
      h ^= Float.floatToRawIntBits(getBoost());
      return h;
    }

    public String getOperatorName() {
    	return "spanMultiOp<ERROR>";
    }
    
    /**
     * The field argument is passed through to each clause. For boost 2, the output looks like
     * "SpanAnd([x, y])^2.00", and the suffix is dropped when the boost is 1.0.
     */
    public String toString(String field) {
      StringBuffer buffer = new StringBuffer();
      
      buffer.append(getOperatorName()+"([");
      boolean first = true;
      for (SpanQuery clause : clauses) {
        if (!first)
          buffer.append(", ");
        first = false;
        buffer.append(clause.toString(field));
      }
      buffer.append("])");
      if (getBoost() != 1.0) {
        buffer.append(String.format("^%.2f", getBoost()));
      }
      return buffer.toString();
    }

}
