/*
 * Drives CircularProgressView with a canvas that records text and arc sweeps instead of drawing
 * them. The test checks the measured size, that progress above the max is clamped, and the drawn
 * values for a partial progress.
 */
package app.loader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CircularProgressViewTest {

    /** Records what the view draws. */
    static final class RecordingCanvas extends Canvas {
        /**
         * Only drawText and drawArc are overridden, so only text and sweep angles are recorded.
         */
        final List<String> texts = new ArrayList<>();
        final List<Float> sweeps = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            sweeps.add(sweepAngle);
        }
    }

    @Test
    public void measuresSquareClampsProgressToMaxAndDraws() {
        CircularProgressView view = new CircularProgressView(RuntimeEnvironment.getApplication(), null);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // With exact specs of 300 by 200, the view takes the smaller side and ends up a 200 by 200
        // square.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        view.setMaxProgress(50);
        // Progress 80 is above the max of 50 and is clamped, so the text shows 50 and the arc
        // sweeps the full 360 degrees.
        view.setProgress(80f);
        view.setMaxShown(true);
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        assertTrue(canvas.texts.toString(), canvas.texts.contains("50"));
        assertTrue(canvas.sweeps.contains(360f));

        // 12.5 of 50 is a quarter, so the sweep is 360 * 12.5 / 50 = 90 degrees, while the text
        // shows only the whole part, 12.
        view.setProgress(12.5);
        canvas = new RecordingCanvas();
        view.draw(canvas);
        assertTrue(canvas.texts.contains("12"));
        assertTrue(canvas.sweeps.contains(90f));
    }
}
