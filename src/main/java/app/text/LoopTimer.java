package app.text;

import app.timing.SessionTimer;

/**
 * The timer the background loops create; the same stopwatch as SessionTimer.
 */
public final class LoopTimer extends SessionTimer {
}
