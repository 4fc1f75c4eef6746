/*
 * Creates non-daemon threads at priority 9, named from a fixed prefix, the prefix passed to the
 * constructor and a counter kept per factory.
 */
package com.google.firebase.a;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Default ThreadFactory used for Firebase Storage tasks.
 */
final class w implements ThreadFactory {
  private final AtomicInteger threadNumber = new AtomicInteger(1);
  private final String threadNamePrefix;

  w(String threadNamePrefix) {
    this.threadNamePrefix = threadNamePrefix;
  }

  @Override
  public final Thread newThread(Runnable runnable) {
    // The counter starts at 1 and getAndIncrement is atomic, so with prefix "X" the threads are
    // FirebaseStorage-X1, then FirebaseStorage-X2, even when created concurrently.
    Thread thread = new Thread(runnable, "FirebaseStorage-" + threadNamePrefix + threadNumber.getAndIncrement());
    thread.setDaemon(false);
    thread.setPriority(9);
    return thread;
  }
}
