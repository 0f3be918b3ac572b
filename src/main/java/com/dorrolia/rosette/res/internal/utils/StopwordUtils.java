/*
 * Loads an English stopword list once, when the class is initialized, and answers case-insensitive
 * membership queries against it. Each word maps to the languages it is a stopword in, which here
 * is only English. A read failure aborts class initialization.
 */
package com.dorrolia.rosette.res.internal.utils;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.util.LanguageCode;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSetMultimap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;

/*
 * Utility methods for stopwords.
 */
public final class StopwordUtils {
  private static ImmutableMultimap<String, LanguageCode> stopwords;

  static {
    try (Reader reader = new InputStreamReader(StopwordUtils.class.getResourceAsStream(
        "/com/dorrolia/rosette/res/internal/lucene/stopwords-eng.txt"),
        Charsets.UTF_8)) {
      final ImmutableSetMultimap.Builder<String, LanguageCode> builder = new
          ImmutableSetMultimap.Builder<String, LanguageCode>();
      BufferedReader br = new BufferedReader(reader);
      String line;
      // Lines are trimmed and lowercased with the English locale to match the lowercasing in both
      // lookups; the set multimap drops duplicate lines.
      while ((line = br.readLine()) != null) {
        builder.put(line.trim().toLowerCase(Locale.ENGLISH), LanguageCode.ENGLISH);
      }
      stopwords = builder.build();
    } catch (IOException e) {
      throw new RosetteRuntimeException(e);
    }
  }

  private StopwordUtils() {

  }

  /**
   * Ignores language: returns true if the word is in the list for any language.
   */
  public static boolean isStopword(String s) {
    return stopwords.containsKey(s.toLowerCase(Locale.ENGLISH));
  }

  /**
   * With the current list only ENGLISH can match, so any other code returns false.
   */
  public static boolean isStopword(String s, LanguageCode langCode) {
    final ImmutableCollection<LanguageCode> langCodes =
        stopwords.get(s.toLowerCase(Locale.ENGLISH));
    return langCodes.contains(langCode);
  }

}
