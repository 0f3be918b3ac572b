package com.dorrolia.rosette.res.internal.utils;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.google.common.base.Charsets;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.io.Resources;

import java.io.IOException;
import java.util.List;

/*
 * Class to handle Term Overrides.  Results in overrides.get(<searchTerm>) -> override
 *
 * This includes spelling overrides (such as common transliterations)
 * and common abbreviations (such as NY -> New York)
 */
public final class TermOverrides {

  /**
   * A term can map to several overrides; a repeated pair is kept once.
   */
  private static Multimap<String, String> overrides = HashMultimap.create();

  private TermOverrides() {

  }

  // read each line from term-overrides.txt in the following form and add it as mapping k -> v
  // k       v
  // Sedan       Seidan


  static {
    List<String> lines = null;
    try {
      // The resource is resolved relative to this class's package.
      lines = Resources.readLines(TermOverrides.class.getResource("term-overrides.txt"),
          Charsets.UTF_8);
    } catch (IOException e) {
      throw new RosetteRuntimeException(e);
    }
    for (String line : lines) {
      // A blank line has one field and aborts class initialization. Fields after the second are
      // ignored.
      String[] split = line.trim().split("\t");
      if (split.length < 2) {
        throw new RosetteRuntimeException("Not enough fields in term-overrides.txt: "
            + line.trim());
      }
      overrides.put(split[0], split[1]);
    }
  }
  /**
   * Joins all overrides for the term with single spaces, in unspecified order for several values.
   * An unknown term comes back unchanged.
   */
  public static String getOverride(String term) {
    if (overrides.containsKey(term)) {
      StringBuilder strb = new StringBuilder();
      for (String override : overrides.get(term)) {
        strb.append(override + " ");
      }
      return strb.toString().trim();
    } else {
      return term;
    }
  }
}
