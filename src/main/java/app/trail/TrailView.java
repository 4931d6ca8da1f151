package app.trail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class TrailView extends View {

    public Paint paint;
    public ArrayList trails;
    public HashMap pointerTrails;

    @Override
    public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
        insets.getSystemWindowInsetBottom();

        return insets;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        final long currentTimeMillis = System.currentTimeMillis();
        final Iterator iter = trails.iterator();
        while (iter.hasNext()) {
            final Trail trail = (Trail) iter.next();

            final ArrayList trailPoints = trail.points;
            // Only released trails idle over 2000 ms shrink; each frame drops one point and moves
            // lastTimeMillis to the new oldest point, so the tail keeps receding while that point
            // is stale; the trail goes once its last point is dropped.
            if (!pointerTrails.containsValue(trail)
                    && currentTimeMillis - trail.lastTimeMillis > 2000) {

                // Shrink released trails from their oldest end
                if (trailPoints.size() > 0) {
                    if (!trailPoints.isEmpty()) {
                        trailPoints.remove(0);
                        if (!trailPoints.isEmpty()) {
                            final TrailPoint first = (TrailPoint) trailPoints.get(0);
                            trail.lastTimeMillis = first.timeMillis;
                        }
                    }

                    if (trailPoints.isEmpty()) {
                        iter.remove();
                        continue;
                    }
                }
            }

            // Nothing to draw with fewer than two points
            if (trailPoints.size() < 2) {
                continue;
            }

            final Path path = new Path();

            // Draw the path
            path.moveTo(((TrailPoint) trailPoints.get(0)).posX, ((TrailPoint) trailPoints.get(0)).posY);

            // Each segment is stroked separately to get its own alpha and width, then the path
            // restarts at the midpoint.
            for (int i = 1; i < trailPoints.size(); i++) {
                // Smooth the line through the midpoints of consecutive points
                final TrailPoint previous = (TrailPoint) trailPoints.get(i - 1);
                final TrailPoint point = (TrailPoint) trailPoints.get(i);
                final float xMid = (point.posX + previous.posX) / 2;
                final float yMid = (point.posY + previous.posY) / 2;
                // The first segment runs straight to the first midpoint; later ones curve with the
                // shared point as control.
                if (i == 1) {
                    path.lineTo(xMid, yMid);
                } else {
                    path.quadTo(previous.posX, previous.posY, xMid, yMid);
                }

                final long timeDiff = currentTimeMillis - point.timeMillis;
                // Alpha fades linearly over 2000 ms of point age, clamped to 0..1; a 500 ms old
                // point gives 0.75, alpha 191.
                final float opacity = Math.max(0, Math.min(1, 1 - (timeDiff / 2000f)));
                // Width tapers from old end to new: with 10 points, i=1 gives 8.5 and i=9 gives
                // 36.5.
                final float strokeWidth = (5 + ((float) i / trailPoints.size()) * 35);
                final int color = trail.color;
                paint.setColor(Color.argb((int) (opacity * 255), Color.red(color), Color.green(color),
                        Color.blue(color)));
                paint.setStrokeWidth(strokeWidth);

                canvas.drawPath(path, paint);
                path.reset();
                path.moveTo(xMid, yMid);
            }
        }
        // Requesting another frame on every draw keeps the fade animating.
        invalidate();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        requestApplyInsets();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        final int index = ev.getActionIndex();
        final int pid = ev.getPointerId(index);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // DOWN event
                if (!pointerTrails.containsKey(pid)) {
                    final float x = ev.getX(index);
                    final float y = ev.getY(index);
                    final Trail trail = new Trail(this, x, y);
                    pointerTrails.put(pid, trail);
                    trails.add(trail);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // MOVE event
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    final int pointerId = ev.getPointerId(i);

                    // Find if a trail exists for this ID
                    final Trail trail  = (Trail) pointerTrails.get(pointerId);
                    if (trail != null) {
                        // Append the new position
                        final float x = ev.getX(i);
                        final float y = ev.getY(i);
                        trail.points.add(new TrailPoint(x, y, System.currentTimeMillis()));
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // UP event
                // Remove point entry
                pointerTrails.remove(pid);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Dropping the mapping marks the trail released; it stays in trails and fades out.
                // A cancel ends the whole gesture, so it releases every pointer's trail.
                if (action == MotionEvent.ACTION_CANCEL) {
                    pointerTrails.clear();
                } else {
                    pointerTrails.remove(pid);
                }
                break;
            }
        }
        invalidate();
        // Consuming the event keeps later MOVE and UP events coming to this view.
        return true;
    }

    public TrailView(Context context) {
        super(context);
        // onDraw strokes open paths segment by segment; round caps join the segments smoothly.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        trails = new ArrayList();
        pointerTrails = new HashMap();
    }
}
