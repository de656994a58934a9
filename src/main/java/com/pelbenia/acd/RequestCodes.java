package com.pelbenia.acd;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntents that differ only in their extras count as the
 * same one, so each gets a code of its own.
 */
public final class RequestCodes {

  private static final AtomicInteger lastCode = new AtomicInteger();

  private RequestCodes() {
  }

  /** A request code not returned before in this process */
  public static int next() {
    return lastCode.incrementAndGet();
  }
}
