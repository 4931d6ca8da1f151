/*
 * Holds one finger's trail: the points it passed through, oldest first, and a randomly chosen
 * color.
 */
package app.trail;

import android.graphics.Color;

import java.util.ArrayList;

public final class Trail {
    public final ArrayList points = new ArrayList<>();
    public final int color;
    /**
     * Starts at creation time, and is later moved only to the time of the oldest remaining point.
     */
    public long lastTimeMillis;

    public Trail(TrailView trailView, float x, float y) {
        points.add(new TrailPoint(x, y, System.currentTimeMillis()));
        // Random fully saturated, fully bright hue
        this.color = Color.HSVToColor(new float[]{(float) Math.random() * 360f, 1.0f, 1.0f});
        this.lastTimeMillis = System.currentTimeMillis();
    }
}
