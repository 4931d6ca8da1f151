/*
 * Robolectric tests that drive the app from its launcher intent down to the drawn pixels. start()
 * builds MainActivity and pulls its single content child out as a TrailView. touch() builds
 * synthetic MotionEvents that are dispatched to that view. Results are read from the view's trails
 * and pointerTrails fields, or from a bitmap that frame() renders. Tests that check pixels use
 * NATIVE graphics mode so Robolectric really rasterizes the drawing.
 */
package app.trail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/**
 * Each job of the app, from its launcher activity through the TrailView it shows.
 */
@RunWith(RobolectricTestRunner.class)
public final class TrailAppTest {

    /** The launcher intent that the package manager resolves from the manifest. */
    static Intent launchIntent() {
        // Resolving through the package manager checks that the manifest declares MainActivity as
        // the launcher, which startShowsTrailView asserts.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("app.trail");
    }

    /** Starts the app and returns the view that fills its content. */
    static TrailView start() {
        // setup() runs the activity through create, start, resume and a layout pass, so the view
        // already has the nonzero size that frame() needs.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent())
                .setup().get();
        final ViewGroup content = activity.findViewById(android.R.id.content);
        // Exactly one child shows that setContentView installed the TrailView alone.
        assertEquals(1, content.getChildCount());
        return (TrailView) content.getChildAt(0);
    }

    /** A touch event whose pointer i has id ids[i] at (xy[2i], xy[2i+1]). */
    static MotionEvent touch(int action, int[] ids, float... xy) {
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        // xy must hold two values per id, or indexing past its end throws.
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta state, device, flags and source are zero and precision is 1, so only the
        // action, ids and coordinates differ between events.
        return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static void assertPoints(Trail trail, float... xy) {
        final ArrayList points = trail.points;
        // Half the coordinate count is the expected number of points; positions are compared with
        // zero tolerance, so they must be stored unchanged.
        assertEquals(xy.length / 2, points.size());
        for (int i = 0; i < points.size(); i++) {
            assertEquals(xy[2 * i], ((TrailPoint) points.get(i)).posX, 0);
            assertEquals(xy[2 * i + 1], ((TrailPoint) points.get(i)).posY, 0);
        }
    }

    static Bitmap frame(TrailView view) {
        // A fresh ARGB_8888 bitmap is fully transparent, so alpha 0 at a pixel means nothing was
        // drawn there.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static final int[] FIRST = {0};
    static final int[] BOTH = {0, 1};
    /**
     * Puts pointer index 1 into the action's index bits: with BOTH, that is the pointer with id 1.
     */
    static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void startShowsTrailView() {
        assertEquals(MainActivity.class.getName(), launchIntent().getComponent().getClassName());
        final TrailView view = start();
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void oneFingerDrawsItsTrailInItsColourAndALoneTapNothing() {
        final TrailView view = start();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, FIRST, 50, 50));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, FIRST, 50, 50));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, FIRST, 20, 100));
        // Moves to x = 60, 100, 140 and 180, giving five points with the down at 20.
        for (int x = 60; x <= 180; x += 40) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, FIRST, x, 100));
        }
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, FIRST, 180, 100));

        // The lone tap still adds a trail at index 0, yet the clear pixel at (50, 50) shows that
        // it paints nothing; the drag is index 1.
        assertEquals(2, view.trails.size());
        assertTrue(view.pointerTrails.isEmpty());
        final Trail trail = (Trail) view.trails.get(1);
        assertPoints(trail, 20, 100, 60, 100, 100, 100, 140, 100, 180, 100);

        final Bitmap bitmap = frame(view);
        // (100, 100) lies on the horizontal stroke from x 20 to 180.
        final int pixel = bitmap.getPixel(100, 100);
        assertTrue(Color.alpha(pixel) > 200);
        // A tolerance of 2 per channel allows for rounding in blending.
        assertEquals(Color.red(trail.color), Color.red(pixel), 2);
        assertEquals(Color.green(trail.color), Color.green(pixel), 2);
        assertEquals(Color.blue(trail.color), Color.blue(pixel), 2);
        // The tap and everything off the path stay clear.
        assertEquals(0, Color.alpha(bitmap.getPixel(50, 50)));
        assertEquals(0, Color.alpha(bitmap.getPixel(100, 200)));
    }

    @Test
    public void severalFingersEachExtendTheirOwnTrailUntilACancelReleasesThemAll() {
        final TrailView view = start();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, FIRST, 10, 10));
        view.dispatchTouchEvent(touch(SECOND_DOWN, BOTH, 10, 10, 200, 200));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, BOTH, 20, 20, 210, 210));
        // A second down of a tracked pointer starts nothing; an untracked pointer's move adds nothing.
        view.dispatchTouchEvent(touch(SECOND_DOWN, BOTH, 20, 20, 210, 210));
        // Id 7 has no trail, so its point at (90, 90) is dropped.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[]{0, 1, 7}, 30, 30, 220, 220, 90, 90));

        assertEquals(2, view.trails.size());
        // Trails keep the order in which their pointers went down.
        assertPoints((Trail) view.trails.get(0), 10, 10, 20, 20, 30, 30);
        assertPoints((Trail) view.trails.get(1), 200, 200, 210, 210, 220, 220);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, BOTH, 30, 30, 220, 220));
        assertTrue(view.pointerTrails.isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void releasedTrailRecedesFromItsOldestEndAndGoesWhileAHeldOneKeepsItsPoints() throws Exception {
        final TrailView view = start();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, FIRST, 10, 10));
        view.dispatchTouchEvent(touch(SECOND_DOWN, BOTH, 10, 10, 100, 100));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, BOTH, 20, 20, 110, 110));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, BOTH, 30, 30, 120, 120));
        // With no index bits, the pointer at index 0 (id 0) is released, while id 1 stays held.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, BOTH, 30, 30, 120, 120));
        final Trail released = (Trail) view.trails.get(0);
        final Trail held = (Trail) view.trails.get(1);

        // Fresh points are opaque and a fresh release keeps its tail; both fade after 2000 ms.
        assertTrue(Color.alpha(frame(view).getPixel(110, 110)) > 200);
        assertEquals(3, released.points.size());

        // Sleeping past the 2000 ms limit makes every point stale by the next draw.
        Thread.sleep(2100);
        // The held trail is no longer painted, although its points remain.
        assertEquals(0, Color.alpha(frame(view).getPixel(110, 110)));
        // Each drawn frame drops one point from the oldest end of the released trail: 3 points
        // become 2 here, then 1 at the next frame.
        assertPoints(released, 20, 20, 30, 30);
        frame(view);
        assertPoints(released, 30, 30);
        assertTrue(view.trails.contains(released));
        frame(view);
        // The frame that takes its last point also removes the trail from the list.
        assertFalse(view.trails.contains(released));
        // Holding the pointer keeps all points even after they stop being drawn.
        assertPoints(held, 100, 100, 110, 110, 120, 120);
    }
}
