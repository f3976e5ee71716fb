/*
 * Draws LineChart onto a Canvas subclass that records drawText, drawLines and drawLine calls
 * instead of rendering. It then checks the label texts with their paint size and where the series
 * points land. Points come back from drawLines as segment endpoints, so the asserts compare
 * coordinates with each other rather than with fixed pixels.
 */
package com.sylavo.lib.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.sylavo.app.appaconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LineChartTest {

    @Test
    public void drawsSeriesWithYLabelsAtTheSetSize() {
        // Set up as the reading screen does: both sizes from its dimens, X labels hidden.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        float ySize = res.getDimension(R.dimen.linechart_y_label_size);
        LineChart chart = new LineChart(RuntimeEnvironment.getApplication());
        chart.setXTextSize(res.getDimension(R.dimen.linechart_x_label_size));
        chart.setYTextSize(ySize);
        chart.showXLabel(false);
        // X labels are set even though they are hidden; none of their texts may reach the canvas.
        chart.setXLabel(0, 2, 3, new DecimalFormat("0"));
        // Three labels from 0 to 10 give steps of (10 - 0) / (3 - 1) = 5, hence 0.0, 5.0 and 10.0.
        chart.setYLabel(0, 10, 3, new DecimalFormat("0.0"));
        chart.setDataSeries(new float[]{0, 1, 2}, new float[]{0, 10, 5});
        chart.layout(0, 0, 400, 200);

        List<String> texts = new ArrayList<>();
        List<float[]> lines = new ArrayList<>();
        chart.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // The paint's text size is appended so one string compare covers both text and
                // size.
                texts.add(text + "@" + paint.getTextSize());
            }

            @Override
            public void drawLines(float[] pts, Paint paint) {
                lines.add(pts);
            }
        });

        assertEquals(List.of("0.0@" + ySize, "5.0@" + ySize, "10.0@" + ySize), texts);
        float[] line = lines.get(0);
        // Two joined segments: up from the bottom-left corner to the top, then halfway down.
        assertEquals(8, line.length);
        // drawLines takes four floats per segment; three points give two segments, and the first
        // segment's end (2, 3) must equal the second's start (4, 5).
        assertEquals(line[2], line[4], 0);
        assertEquals(line[3], line[5], 0);
        // Screen Y grows downward: data 0 at the bottom has the largest Y, data 10 the smallest,
        // and 5 lies between them.
        assertTrue(line[1] > line[7] && line[7] > line[3]);
        // X grows from each point to the next.
        assertTrue(line[0] < line[2] && line[2] < line[6]);
    }

    @Test
    public void pointsSpanThePlotWidthWhateverTheXLabelRange() {
        // As the harmonics chart sets it: labels from order 1 to 3 over points at X 0, 1 and 2.
        LineChart chart = new LineChart(RuntimeEnvironment.getApplication());
        // The label range starts at 1 while data X starts at 0; the points must still fill the
        // axis.
        chart.setXLabel(1, 3, 3, new DecimalFormat("0"));
        chart.setYLabel(0, 10, 3, new DecimalFormat("0.0"));
        chart.setDataSeries(new float[]{0, 1, 2}, new float[]{10, 5, 0});
        chart.layout(0, 0, 400, 200);

        List<float[]> axes = new ArrayList<>();
        List<float[]> lines = new ArrayList<>();
        chart.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                axes.add(new float[]{startX, startY, stopX, stopY});
            }

            @Override
            public void drawLines(float[] pts, Paint paint) {
                lines.add(pts);
            }
        });

        // The X axis runs along the bottom of the plot from its left edge to its right edge.
        float[] xAxis = axes.get(1);
        // xAxis is taken from the second drawLine call, so this relies on the chart drawing the X
        // axis second; line[0] is the first point's X and line[6] the last point's X.
        float[] line = lines.get(0);
        assertEquals(xAxis[0], line[0], 0.01);
        assertEquals(xAxis[2], line[6], 0.01);
    }
}
