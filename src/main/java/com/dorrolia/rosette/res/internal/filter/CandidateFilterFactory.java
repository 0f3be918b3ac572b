/*
 * Maps a FilterOption to a new CandidateFilter instance. Only requiredContextFilter, tacKBFilter
 * and kbFilter are handled, and every other option throws IllegalArgumentException. The
 * tacKBFilter case reads a tab-separated resource on each call and passes the set of its
 * third-column values to the new filter.
 */
package com.dorrolia.rosette.res.internal.filter;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.clustering.FilterOption;
import com.dorrolia.rosette.res.internal.model.CandidateFilter;
import com.google.common.base.Charsets;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;

/**
 * Simple registry for candidate filters.
 * 
 * @see CandidateFilter
 */
public final class CandidateFilterFactory {

  public CandidateFilter newInstance(FilterOption option) {
    switch (option) {
    case requiredContextFilter:
      return new RequiredContextCandidateFilter();
    case tacKBFilter:
      // The resource name is resolved relative to PinKnowledgeBaseCandidateFilter's package, and
      // the file is read again for every new instance.
      Set<String> kb = loadClusterNames(PinKnowledgeBaseCandidateFilter.class.getResourceAsStream("tacid-to-enid-to-qid.tsv"));
      return new PinKnowledgeBaseCandidateFilter(kb);
    case kbFilter:
      return new KnowledgeBaseCandidateFilter();
    default:
      throw new IllegalArgumentException("No such candidate filter function with name:" + option.name());
    }
  }

  /**
   * Adds the third tab-separated column of each non-blank line to a set, so duplicates collapse;
   * for example, "a\tb\tc" adds "c". Try-with-resources closes the reader, and with it the stream.
   * Read errors become RosetteRuntimeException.
   */
  private Set<String> loadClusterNames(InputStream is) {
      Set<String> result = Sets.newHashSet();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charsets.UTF_8))) {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if ("".equals(line.trim())) {
                continue;
            }
            String[] split = line.split("\t");
            result.add(split[2]); // 0: tacid, 1: enid, 2: qid
        }
      } catch (IOException e) {
          throw new RosetteRuntimeException(e);
      }
      return result;
  }
  
}
