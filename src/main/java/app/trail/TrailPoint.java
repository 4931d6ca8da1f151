/*
 * Immutable touch sample: a position plus the wall-clock time, in milliseconds, when it was
 * recorded.
 */
package app.trail;

public final class TrailPoint {
    public final float posX;
    public final float posY;
    public final long timeMillis;
    public TrailPoint(float posX, float posY, long timeMillis) {
        this.posX = posX;
        this.posY = posY;
        this.timeMillis = timeMillis;
    }
}
