/*
 * Holds a delay that starts at a fixed minimum of 1, with a caller-given maximum.
 */
package app.prefs;

public final class Backoff {
  private final int minDelay;
  private final int maxDelay;
  private int currentDelay;

  public Backoff(int maxDelay) {
    this.minDelay = 1;
    this.maxDelay = maxDelay;
    this.currentDelay = minDelay;
  }
}
