/*
 * Measures time with System.nanoTime, which is monotonic, so wall-clock changes do not affect the
 * result.
 */
package app.timing;

/**
 * Stopwatch for the heartbeat and token refresh loops. state is 1 when reset, 2 while running and
 * 3 when stopped. A restart sets state 1 before start, which clears the elapsed time.
 */
public class SessionTimer {
    public int state = 1;
    public long startNanos;
    public long elapsedNanos;

    public void start() {
        // Starting from state 3 keeps elapsedNanos, so stop followed by start resumes and adds to
        // the earlier total.
        if (this.state == 1) {
            this.elapsedNanos = 0L;
        }
        this.startNanos = System.nanoTime();
        this.state = 2;
    }

    public void stop() {
        if (this.state == 2) {
            this.elapsedNanos += System.nanoTime() - this.startNanos;
        }
        this.state = 3;
    }

    public long getElapsedNanos() {
        // While running, the current interval is added without stopping the timer.
        if (this.state == 2) {
            return this.elapsedNanos + System.nanoTime() - this.startNanos;
        }
        return this.elapsedNanos;
    }
}
