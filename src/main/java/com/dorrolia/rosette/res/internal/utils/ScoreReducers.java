/*
 * Provides shared functions that reduce a sequence of float scores to one double: average, sum,
 * maximum and minimum. Maximum and minimum each come in two variants, one that returns an infinity
 * for empty input and one that returns 0.0. Each function is a stateless constant, so any caller
 * can reuse the same instance. A null element throws NullPointerException when it is unboxed.
 */
package com.dorrolia.rosette.res.internal.utils;

import com.google.common.base.Function;

/**
 * Class holding scoring methods.
 */
public final class ScoreReducers {
  private ScoreReducers() {

  }

  /**
   * Empty input returns 0.0 instead of dividing by zero; [1, 2, 4] gives 7 / 3, about 2.33.
   */
  public static final Function<Iterable<Float>, Double> AVERAGE_FUNCTION
      = new Function<Iterable<Float>, Double>() {
    @Override
    public Double apply(final Iterable<Float> floats) {
      double result = 0.0;
      int count = 0;
      for (Float score: floats) {
        result = result + score;
        ++count;
      }
      return (count > 0 ? result / count : 0.0);
    };

    @Override
    public String toString() {
      return "AVERAGE FUNCTION";
    }
  };

  /**
   * Empty input returns negative infinity, so callers must handle that value or use
   * MAX_FUNCTION_0.
   */
  public static final Function<Iterable<Float>, Double> MAX_FUNCTION
      = new Function<Iterable<Float>, Double>() {
    @Override
    public Double apply(final Iterable<Float> floats) {
      double result = Double.NEGATIVE_INFINITY;
      for (Float score: floats) {
        if (score > result) {
          result = score;
        }
      }
      return result;
    }

    @Override
    public String toString() {
      return "MAX FUNCTION DEFAULT -INF";
    }
  };

  public static final Function<Iterable<Float>, Double> MIN_FUNCTION
      = new Function<Iterable<Float>, Double>() {
    @Override
    public Double apply(final Iterable<Float> floats) {
      double result = Double.POSITIVE_INFINITY;
      for (Float score: floats) {
        if (score < result) {
          result = score;
        }
      }
      return result;
    }

    @Override
    public String toString() {
      return "MIN FUNCTION DEFAULT +INF";
    }
  };

  /**
   * Returns 0.0 only for empty input; [-3, -1] still gives -1.0.
   */
  public static final Function<Iterable<Float>, Double> MAX_FUNCTION_0
      = new Function<Iterable<Float>, Double>() {
    @Override
    public Double apply(final Iterable<Float> floats) {
      double result = Double.NEGATIVE_INFINITY;
      int count = 0;
      for (Float score: floats) {
        ++count;
        if (score > result) {
          result = score;
        }
      }
      if (count == 0) {
        return 0.0;
      }
      return result;
    }

    @Override
    public String toString() {
      return "MAX FUNCTION DEFAULT 0";
    }
  };

  /**
   * Same as MIN_FUNCTION except that empty input gives 0.0; [2, 5] gives 2.0.
   */
  public static final Function<Iterable<Float>, Double> MIN_FUNCTION_0
      = new Function<Iterable<Float>, Double>() {
    @Override
    public Double apply(final Iterable<Float> floats) {
      double result = Double.POSITIVE_INFINITY;
      int count = 0;
      for (Float score: floats) {
        ++count;
        if (score < result) {
          result = score;
        }
      }
      if (count == 0) {
        return 0.0;
      }
      return result;
    }

    @Override
    public String toString() {
      return "MIN FUNCTION DEFAULT 0";
    }
  };


  /**
   * Empty input sums to 0.0; unlike the other functions, it keeps Object's toString.
   */
  public static final Function<Iterable<Float>, Double> SUM_FUNCTION
      = new Function<Iterable<Float>, Double>() {
    @Override
    public Double apply(final Iterable<Float> floats) {
      double result = 0.0;
      for (Float score: floats) {
        result = result + score;
      }
      return result;
    }
  };

}
