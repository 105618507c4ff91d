/*
 * Touch-drawing view that keeps its drawing in a SignaturePath, so a signature can be exported as
 * a bitmap or JSON and loaded back. The path is created lazily at the view's current size and
 * resized in onSizeChanged. Down-then-up taps are handled here; every other touch goes to the
 * parent view.
 */
package com.welrinix.ifterminal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

public final class SignatureView extends SmoothSignatureView {
	
	/**
	 * Action of the previous touch event, used to spot a down followed directly by an up.
	 */
	protected int _lastAction;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_paint.setColor(Color.parseColor("darkgray"));
        setStrokeWidth(Utils.convertDpToPixel(3));
	}
	
	public void setPaintColor(int color)
	{
		// Both paints are set: the view's own, and the one the path uses for bitmaps.
		_paint.setColor(color);
		getSignaturePath().setPaintColor(color);
	}
	
	public Bitmap getSignatureBitmap()
	{
		return getSignaturePath().getSignatureBitmap();
	}
	
	public SignaturePath getSignaturePath()
	{
		// A missing path or one of another type is replaced by an empty SignaturePath; before
		// layout the size is 0 by 0, so points are clipped until onSizeChanged sets the real size.
		if (_path == null || !(_path instanceof SignaturePath)) {
			_path = new SignaturePath(getWidth(), getHeight());
		}
		return (SignaturePath)_path;
	}

	/**
	 * Used to set a pre-constructed path. Does not resize the path
	 */
	public void setSignaturePath(SignaturePath signaturePath)
	{
		_path = signaturePath;
	}

	public void loadPathFromJson(String json)
	{
		clear();
		// loadJson takes the size stored in the JSON, not the view's size.
		getSignaturePath().loadJson(json);
	}
	
	public String getSignatureJson()
	{
		return getSignaturePath().toJson();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed;
		requestFocus();

        int action = event.getAction();
        if (MotionEvent.ACTION_UP == action && _lastAction == MotionEvent.ACTION_DOWN) {
            // a tap that goes straight from down to up is drawn as a dot
            float x = event.getX();
            float y = event.getY();
            getSignaturePath().addCircle(x, y, _halfStrokeWidth, Path.Direction.CW);
            // Only the square reaching one stroke width from the dot in each direction is redrawn.
            invalidate((int)(x - _strokeWidth), (int)(y - _strokeWidth), (int)(x + _strokeWidth), (int)(y + _strokeWidth));
            _lastTouchX = x;
            _lastTouchY = y;
            _lastAction=action;
            consumed = true;
        } else {
            _lastAction=action;
            // Any other event, including an up that follows a move, goes to the parent's handling.
            consumed = super.onTouchEvent(event);
        }
        return consumed;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		SignaturePath signaturePath = getSignaturePath();
		// Keeps the clipping bounds and plain bitmap size in step with the view.
		signaturePath.setSize(w, h);
	}
	

	
}
