/*
 * Wraps an input document, building a text wrapper once from its text and passing the date, id and
 * chain lookups through to the input document.
 */
package com.dorrolia.rosette.res.internal.model;

import com.dorrolia.rosette.dm.internal.TextWrapper;
import com.dorrolia.rosette.res.RESInputDocument;
import com.dorrolia.rosette.res.internal.utils.TextUtils;

import java.util.Date;

public class RESDocument {
  private final RESInputDocument inputDocument;
  private final TextWrapper textWrapper;

  RESDocument(RESInputDocument inputDocument) {
    this.inputDocument = inputDocument;
    // Built once in the constructor, so every getTerm call reuses the same wrapper.
    this.textWrapper = new TextWrapper(inputDocument.getText());
  }

  public static RESDocument create(RESInputDocument inputDocument) {
    return new RESDocument(inputDocument);
  }

  public TextWrapper getTextWrapper() {
    return textWrapper;
  }

  public Date getDate() {
    return inputDocument.getProcessDate();
  }

  public String getDocId() {
    return inputDocument.getDocId();
  }

  public int findIndocChain(int startChar, int endChar) {
    // Passes the character offsets through unchanged to the input document.
    return inputDocument.findIndocChain(startChar,endChar);
  }

  public String getTerm(int tokenIndex) {
    return TextUtils.getTerm(textWrapper, tokenIndex);
  }
}
