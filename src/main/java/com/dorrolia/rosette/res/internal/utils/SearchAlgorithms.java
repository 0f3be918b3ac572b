package com.dorrolia.rosette.res.internal.utils;

public final class SearchAlgorithms {
  private SearchAlgorithms() {
  }

  /**
   * Binary search for sentence-detection.
   *
   * @return int The index of the lemma's sentence
   */
  public static int sentDetectionUsingBinarySearch(int[] sentenceBoundaries, final int lemmaIndex) {
    int low = 0;
    int high = sentenceBoundaries.length - 1;

    while (low <= high) {
      int mid = (low + high) / 2;
      // Gets the byte offset in the middle of the document - 0=first element
      if (sentenceBoundaries[mid] < lemmaIndex) {
        low = mid + 1;
        // If the lemma is in sentence n, the previous sentence
        // boundary is at position n-1 - the body must be in
        // sentence n.  If this element is < the test value,
        // search the next (n+1) element
      } else if (sentenceBoundaries[mid] <= lemmaIndex) {
        return (mid + 1);
        // Test element is >= lemma byte offset - mid is index
        // n-1, test value is <= byte offset, so mid is the
        // answer - the body must be in sentence mid+1
      } else if (sentenceBoundaries[mid] > lemmaIndex) {
        high = mid - 1;
        // Test val is too big, set the high index below the mid point
      }
    }
    // NOTE: if high becomes negative, the lemma precedes every
    // boundary, so return index 0
    if (high < 0) {
      low = 0;
    }
    return low;

  }
}
