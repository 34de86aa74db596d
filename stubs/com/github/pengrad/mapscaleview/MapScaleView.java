// Stand-in for com.github.pengrad.mapscaleview.MapScaleView (the third-party map scale bar, not
// served): a small view showing the scale for the zoom and latitude it is given. Metres per dp are
// 156543.03392 * cos(latitude) / 2^zoom (a 256 dp world at zoom 0); the bar takes the longest round
// distance (1, 2 or 5 times a power of ten) that fits the view's width, with its label above it.
package com.github.pengrad.mapscaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class MapScaleView extends View {
    private static final double FEET_PER_METRE = 3.2808399;
    private static final double FEET_PER_MILE = 5280.0;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float zoom = -1f;
    private double latitude;
    private boolean miles;

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        barPaint.setColor(Color.parseColor("#333333"));
        barPaint.setStrokeWidth(1.5f * density);
        barPaint.setStyle(Paint.Style.STROKE);
    }

    public void update(float zoom, double latitude) {
        this.zoom = zoom;
        this.latitude = latitude;
        invalidate();
    }

    public void setColor(int color) {
        textPaint.setColor(color);
        barPaint.setColor(color);
        invalidate();
    }

    public void setIsMiles(boolean miles) {
        this.miles = miles;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int wantW = Math.round(100 * density) + getPaddingLeft() + getPaddingRight();
        int wantH = Math.round(fm.descent - fm.ascent + 4 * density + barPaint.getStrokeWidth())
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wantW, widthMeasureSpec), resolveSize(wantH, heightMeasureSpec));
    }

    /** The largest 1, 2 or 5 times a power of ten not above the value. */
    private static double roundDown(double value) {
        double power = Math.pow(10, Math.floor(Math.log10(value)));
        double first = value / power;
        return (first >= 5 ? 5 : first >= 2 ? 2 : 1) * power;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (zoom < 0) {
            return;
        }
        double metresPerPx = 156543.03392 * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom) / density;
        float maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (metresPerPx <= 0 || maxWidth <= 0) {
            return;
        }
        double maxMetres = maxWidth * metresPerPx;
        String label;
        double metres;
        if (miles) {
            double feet = maxMetres * FEET_PER_METRE;
            if (feet >= FEET_PER_MILE) {
                double mi = roundDown(feet / FEET_PER_MILE);
                metres = mi * FEET_PER_MILE / FEET_PER_METRE;
                label = format(mi) + " mi";
            } else {
                double ft = roundDown(feet);
                metres = ft / FEET_PER_METRE;
                label = format(ft) + " ft";
            }
        } else if (maxMetres >= 1000) {
            double km = roundDown(maxMetres / 1000);
            metres = km * 1000;
            label = format(km) + " km";
        } else {
            metres = roundDown(maxMetres);
            label = format(metres) + " m";
        }
        float barWidth = (float) (metres / metresPerPx);
        float left = getPaddingLeft();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textBase = getPaddingTop() - fm.ascent;
        canvas.drawText(label, left, textBase, textPaint);
        float barY = textBase + fm.descent + 2 * density;
        canvas.drawLine(left, barY, left + barWidth, barY, barPaint);
        canvas.drawLine(left, barY - 4 * density, left, barY, barPaint);
        canvas.drawLine(left + barWidth, barY - 4 * density, left + barWidth, barY, barPaint);
    }

    private static String format(double value) {
        return value >= 1 ? String.valueOf(Math.round(value)) : String.valueOf(value);
    }
}
