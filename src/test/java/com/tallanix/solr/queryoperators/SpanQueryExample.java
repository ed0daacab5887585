package com.tallanix.solr.queryoperators;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * Indexes each line of a file as one document in memory and runs a SpanAnd or SpanBetween query
 * over it, printing the hits and the spans.
 *
 * Usage: SpanQueryExample &lt;docs file&gt; and &lt;clause&gt;...
 *    or: SpanQueryExample &lt;docs file&gt; between &lt;start&gt; &lt;end&gt; &lt;content&gt; [&lt;not&gt;]
 *
 * A clause is a word, or a word with '*' as a wildcard.
 */
public class SpanQueryExample {

	static final String FIELD = "f";

	public static void main(String[] args) throws IOException {
		if (args.length < 3 || !(args[1].equals("and") || args[1].equals("between"))) {
			System.err.println("usage: <docs file> and <clause>...\n   or: <docs file> between <start> <end> <content> [<not>]");
			System.exit(2);
		}
		List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
		SpanQuery[] clauses = clauses(Arrays.copyOfRange(args, 2, args.length));

		SpanQuery query;
		try {
			query = args[1].equals("and") ? new SpanAndQuery(clauses) : new SpanBetweenQuery(clauses);
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.exit(2);
			return;
		}

		IndexSearcher searcher = new IndexSearcher(index(lines.toArray(new String[0])));
		System.out.println("query: " + query);
		for (int doc : hits(searcher, query))
			System.out.println("hit doc " + doc + ": " + lines.get(doc));
		for (int[] span : spans(searcher, query)) {
			List<String> words = Arrays.asList(lines.get(span[0]).trim().split("\\s+"));
			System.out.println("span doc " + span[0] + " " + span[1] + "-" + span[2] + ": "
					+ String.join(" ", words.subList(span[1], span[2])));
		}
	}

	/** A word gives a SpanTermQuery, a word with '*' a wildcard query wrapped as a span query. */
	static SpanQuery clause(String word) {
		Term term = new Term(FIELD, word);
		if (word.contains("*"))
			return new SpanMultiTermQueryWrapper<WildcardQuery>(new WildcardQuery(term));
		return new SpanTermQuery(term);
	}

	static SpanQuery[] clauses(String... words) {
		SpanQuery[] clauses = new SpanQuery[words.length];
		for (int i=0; i<words.length; i++)
			clauses[i] = clause(words[i]);
		return clauses;
	}

	/** Indexes each line as one document, in memory, split on whitespace. */
	static DirectoryReader index(String... lines) throws IOException {
		RAMDirectory directory = new RAMDirectory();
		IndexWriter writer = new IndexWriter(directory,
				new IndexWriterConfig(Version.LATEST, new WhitespaceAnalyzer()));
		for (String line : lines) {
			Document doc = new Document();
			doc.add(new TextField(FIELD, line, Field.Store.NO));
			writer.addDocument(doc);
		}
		writer.close();
		return DirectoryReader.open(directory);
	}

	/** The documents the searcher finds for the query, in doc order. */
	static int[] hits(IndexSearcher searcher, Query query) throws IOException {
		ScoreDoc[] scoreDocs = searcher.search(query, Math.max(1, searcher.getIndexReader().maxDoc())).scoreDocs;
		int[] docs = new int[scoreDocs.length];
		for (int i=0; i<docs.length; i++)
			docs[i] = scoreDocs[i].doc;
		Arrays.sort(docs);
		return docs;
	}

	/** Each span of the query as the searcher rewrote it: {doc, start, end}. */
	static List<int[]> spans(IndexSearcher searcher, Query query) throws IOException {
		SpanQuery rewritten = (SpanQuery) searcher.rewrite(query);
		List<int[]> result = new ArrayList<int[]>();
		for (AtomicReaderContext leaf : searcher.getIndexReader().leaves()) {
			Spans spans = rewritten.getSpans(leaf, leaf.reader().getLiveDocs(), new HashMap<Term, TermContext>());
			while (spans.next())
				result.add(new int[] {leaf.docBase + spans.doc(), spans.start(), spans.end()});
		}
		return result;
	}
}
