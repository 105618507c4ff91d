/*
 * Collects touch strokes into one Path and draws it. onTouchEvent starts a subpath on down, adds a
 * curve for each move sample through curveTo, and ends with a straight line on lift. The last
 * touch point and the last midpoint are shared between the two methods and carry each curve on
 * from where the previous one ended. clear drops the whole drawing.
 */
package com.welrinix.ifterminal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a finger's strokes into _path, smoothed: each move is a curve through the midpoints of
 * the touch points, with the touch point itself as its control.
 */
public class SmoothSignatureView extends View {

    protected Paint _paint = new Paint();
    protected Path _path = new Path();
    protected float _strokeWidth;
    protected float _halfStrokeWidth;
    protected float _lastTouchX;
    protected float _lastTouchY;
    float _lastMidX;
    float _lastMidY;

    public SmoothSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _paint.setAntiAlias(true);
        // Stroke style outlines the path instead of filling it; round joins and caps hide the
        // seams between the short curves.
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeJoin(Paint.Join.ROUND);
        _paint.setStrokeCap(Paint.Cap.ROUND);
        setStrokeWidth(2f);
    }

    public void setStrokeWidth(float strokeWidth) {
        _strokeWidth = strokeWidth;
        _halfStrokeWidth = strokeWidth / 2;
        _paint.setStrokeWidth(strokeWidth);
    }

    public void clear() {
        _path.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(_path, _paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // These are read before curveTo moves them, so the redraw box spans from the previous
        // event's point to this one.
        float lastX = _lastTouchX;
        float lastY = _lastTouchY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _path.moveTo(x, y);
                _lastMidX = x;
                _lastMidY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    curveTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                curveTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // Finishes the stroke with a straight line from the last midpoint to the lift
                // point.
                _path.lineTo(x, y);
                break;
            default:
                return false;
        }
        invalidate((int) (Math.min(lastX, x) - _strokeWidth), (int) (Math.min(lastY, y) - _strokeWidth),
                (int) (Math.max(lastX, x) + _strokeWidth), (int) (Math.max(lastY, y) + _strokeWidth));
        _lastTouchX = x;
        _lastTouchY = y;
        return true;
    }

    /**
     * A quadratic curve from the last midpoint to the next, through the last touch point, drawn as
     * the cubic it equals.
     */
    void curveTo(float x, float y) {
        float midX = (_lastTouchX + x) / 2;
        float midY = (_lastTouchY + y) / 2;
        // Each control point lies two thirds of the way from an end to the touch point. From last
        // midpoint (0,0), with last touch (6,0) and new point (6,6), the new midpoint is (6,3) and
        // the controls are (4,0) and (6,1).
        _path.cubicTo(_lastMidX + 2 * (_lastTouchX - _lastMidX) / 3, _lastMidY + 2 * (_lastTouchY - _lastMidY) / 3,
                midX + 2 * (_lastTouchX - midX) / 3, midY + 2 * (_lastTouchY - midY) / 3, midX, midY);
        _lastMidX = midX;
        _lastMidY = midY;
        _lastTouchX = x;
        _lastTouchY = y;
    }
}
