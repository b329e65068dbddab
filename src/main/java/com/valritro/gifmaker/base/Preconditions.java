/*
 * Argument checks that throw with the given message when they fail; checkNotNull returns its
 * argument, so a check can sit inside an assignment.
 */
package com.valritro.gifmaker.base;

public final class Preconditions {
  private Preconditions() {
  }

  public static <T> T checkNotNull(T reference, String message) {
    if (reference == null) {
      throw new NullPointerException(message);
    }

    return reference;
  }

  public static void checkArgument(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }
}
