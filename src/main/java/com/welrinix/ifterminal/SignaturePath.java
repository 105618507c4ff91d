/*
 * Records a drawn signature both as an Android Path for display and as a list of dots, lines and
 * curves for JSON export and reload. Each drawing override checks its points against the width and
 * height, keeps or drops the segment, and advances _lastPoint, where the next segment starts;
 * moveTo only moves that point. loadJson rebuilds the path from JSON through the same overrides,
 * scaling to a target width, and toJson writes the history back out, shrunk to fit 2048 by 2048.
 * The bitmap methods draw the path with the shared paint, either as is or scaled and centered into
 * another size.
 */
package com.welrinix.ifterminal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignaturePath extends Path {
	
    /**
     * Start point of the next recorded segment; kept segments and moveTo advance it.
     */
    PointF _lastPoint = new PointF();
    /**
     * Holds every kept segment alongside the Path; toJson and the emptiness checks in the bitmap
     * methods read this list, not the Path.
     */
    List<Line> _history = new ArrayList<>();
    
    Paint _paint = new Paint();
    float _strokeWidth = 2f;
    /**
     * Bounds used to clip input and size bitmaps; while they are zero every point counts as
     * outside, so nothing is recorded.
     */
    int _width;
    int _height;
    
    /**
     * Largest exported size; bigger signatures are scaled down uniformly in toJson.
     */
    final static int MAX_WIDTH=2048;
    final static int MAX_HEIGHT=2048;
    /**
     * Base stroke width in density-independent pixels, converted when loadJson is given density
     * pixels.
     */
    final static float STROKE_WIDTH=2f;
    
    protected SignaturePath()
    {
    	_paint.setAntiAlias(true);
    	_paint.setColor(Color.parseColor("darkgray"));
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeJoin(Paint.Join.ROUND);
        _paint.setStrokeWidth(_strokeWidth);
    }
    
    public SignaturePath(int width, int height)
    {
    	this();
    	_width=width;
    	_height=height;
    }
    
    public SignaturePath(String signaturePathJson)
    {
    	this();
    	loadJson(signaturePathJson);
    }
    
    public SignaturePath(String signaturePathJson, int targetWidth, boolean isDensityPixels)
    {
    	this();
    	loadJson(signaturePathJson, targetWidth, isDensityPixels);
    }
    
    public void setSize(int width, int height)
    {
    	_width=width;
    	_height=height;
    }
    
    @Override
	public void addCircle(float x, float y, float radius, Direction dir) {
    	PointF nextPoint = new PointF(x,y);
    	boolean isWithinBounds = isPointWithinBounds(nextPoint);
    	if (isWithinBounds) {
    		super.addCircle(x, y, radius, dir);
    		_history.add(new Circle(nextPoint));
    	}
    	_lastPoint = nextPoint;
	}
    
    @Override
    public void lineTo(float x, float y)
    {
    	PointF nextPoint = new PointF(x,y);
    	// A line is kept if either end lies inside, so strokes crossing the edge survive; when
    	// both ends are outside it becomes a moveTo, so the next segment starts from the new
    	// point.
    	if (isPointWithinBounds(_lastPoint) || isPointWithinBounds(nextPoint)) {
    		super.lineTo(x, y);
    		_history.add(new Line(_lastPoint, nextPoint));
    		_lastPoint = nextPoint;
    	}
    	else {
    		moveTo(x,y);
    	}
    }

    
	@Override
	public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
    	PointF control1 = new PointF(x1, y1);
    	PointF control2 = new PointF(x2, y2);
    	PointF nextPoint = new PointF(x3,y3);
    	// The curve is kept if any of its four points is inside; otherwise the pen just moves to
    	// the end point.
    	if (isPointWithinBounds(_lastPoint) || isPointWithinBounds(control1) || isPointWithinBounds(control2) || isPointWithinBounds(nextPoint)) {
    		super.cubicTo(x1, y1, x2, y2, x3, y3);
    		_history.add(new BezierCurve(_lastPoint, control1, control2, nextPoint));
    		_lastPoint = nextPoint;
    	}
    	else {
    		moveTo(x3, y3);
    	}
	}

    
	@Override
	public void moveTo(float x, float y) {
		super.moveTo(x, y);
    	// No history entry is made, since each recorded segment carries its own start point.
    	_lastPoint = new PointF(x,y);
	}

	@Override
	public void reset() {
		super.reset();
		// Size and paint are kept; only the drawing and its history are cleared.
		_history.clear();
        _lastPoint = new PointF();
	}

	public List<Line> getHistory()
    {
    	// Returns the live list, so later drawing shows up in it and changes by callers affect
    	// export.
    	return _history;
    }

	public void setPaintColor(int color)
    {
    	_paint.setColor(color);
    }
    
    public Bitmap getSignatureBitmap()
    {
        Bitmap bitmap = null;
        // Returns null when nothing has been drawn or no size has been set.
        if (!_history.isEmpty() && _width > 0 && _height > 0) {
        	bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
        	Canvas canvas = new Canvas(bitmap);
        	canvas.drawPath(this, _paint);
        }
        return bitmap;
    }

    public Bitmap getSignatureBitmap(int targetWidth, int targetHeight)
    {
        Bitmap bitmap = null;
        if (!_history.isEmpty() && _width > 0 && _height > 0 && targetWidth > 0 && targetHeight > 0) {
        	bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        	Canvas canvas = new Canvas(bitmap);
        	// Example: a 400 by 200 path drawn into a 200 by 200 target gives xScale 0.5 and
        	// yScale 1, so scale is 0.5 and the 100-pixel-high drawing is centered with
        	// yTranslation (200 - 100) / 2 = 50.
        	float xScale=((float)targetWidth)/_width;
        	float yScale=((float)targetHeight)/_height;
        	float scale=Math.min(xScale, yScale);
        	int xTranslation = 0;
        	int yTranslation = 0;
        	if (xScale < yScale) {
        		yTranslation = (int)(targetHeight - _height*scale)/2;
        	}
        	else {
        		xTranslation = (int)(targetWidth - _width*scale)/2;
        	}
        	Path transformPath = new Path();
        	Matrix transformMatrix = new Matrix();
        	transformMatrix.postScale(scale, scale);
        	transformMatrix.postTranslate(xTranslation, yTranslation);
        	// Path.transform writes the scaled copy into transformPath and leaves this path
        	// unchanged.
        	transform(transformMatrix, transformPath);
        	canvas.drawPath(transformPath, _paint);
        }
        return bitmap;
    }

    public void loadJson(String json)
    {
    	// A target width of zero keeps the coordinates and size stored in the JSON.
    	loadJson(json, 0, false);
    }
    
    public void loadJson(String json, int targetWidth, boolean isDensityPixels)
    {
    	reset();
    	float densityScaler=1;
    	if (isDensityPixels) {
    		// In density mode the stroke width and target width are converted from dp to pixels; a
    		// zero target stays zero.
    		_strokeWidth = Utils.convertDpToPixel(STROKE_WIDTH);
    		targetWidth = (int)Utils.convertDpToPixel(targetWidth);
    		_paint.setStrokeWidth(_strokeWidth);
    	}
    	try {
    		JSONObject signatureJson = new JSONObject(json);
    		int jsonWidth = signatureJson.getInt("width");
    		int jsonHeight = signatureJson.getInt("height");
    		// A zero or negative stored size is rejected, which also keeps the scaler below from
    		// dividing by zero.
    		if (jsonWidth <= 0 || jsonHeight <= 0) {
    			throw new RuntimeException(String.format("json signature has invalid size: %d x %d", jsonWidth, jsonHeight));
    		}
    		// The size must be set before any point is added, because the drawing overrides clip
    		// against it.
    		if (targetWidth <= 0) {
    			_width=jsonWidth;
    			_height=jsonHeight;
    		}
    		else {
    			// Example: a stored 500 by 300 with a target of 1000 gives densityScaler 2 and a
    			// 1000 by 600 size, with every coordinate doubled.
    			densityScaler = ((float)targetWidth)/jsonWidth;
    			_width=targetWidth;
    			_height=(int)(jsonHeight * densityScaler);
    		}
    		JSONArray lines = signatureJson.getJSONArray("lines");
    		for (int i = 0; i < lines.length(); i++)
    		{
    			JSONArray line = lines.getJSONArray(i);
    			// Entry length selects the shape: 2 is a dot, 4 a straight line, 8 a cubic curve
    			// given as start, two control points and end; any other length throws.
    			if (line.length() == 2) {
    				float x = line.getInt(0) * densityScaler;
    				float y = line.getInt(1) * densityScaler;
    				// Dots are circles of half the stroke width, so they match the thickness of
    				// the strokes.
    				addCircle(x, y, _strokeWidth/2, Direction.CW);
    			}
    			else if (line.length() == 4) {
    				float x1 = line.getInt(0) * densityScaler;
    				float y1 = line.getInt(1) * densityScaler;
    				float x2 = line.getInt(2) * densityScaler;
    				float y2 = line.getInt(3) * densityScaler;
    				// Each entry holds its own start, so the pen moves there before the segment is
    				// drawn.
    				moveTo(x1, y1);
    				lineTo(x2, y2);
    			}
    			else if (line.length() == 8) {
    				float x1 = line.getInt(0) * densityScaler;
    				float y1 = line.getInt(1) * densityScaler;
    				float control1X = line.getInt(2) * densityScaler;
    				float control1Y = line.getInt(3) * densityScaler;
    				float control2X = line.getInt(4) * densityScaler;
    				float control2Y = line.getInt(5) * densityScaler;
    				float x2 = line.getInt(6) * densityScaler;
    				float y2 = line.getInt(7) * densityScaler;
    				moveTo(x1, y1);
    				cubicTo(control1X, control1Y, control2X, control2Y, x2, y2);
    			}
    			else {
    				throw new RuntimeException(String.format("json signature line has invalid length: %d", line.length()));
    			}
    		}
    	} catch (JSONException e) {
    		// JSON errors are wrapped unchecked; the path may already hold the entries read before
    		// the failure.
    		throw new RuntimeException("error parsing json signature", e);
    	}
    }
    
    public String toJson()
    {
    	if (_history.isEmpty()) {
    		// Nothing drawn gives null rather than an empty JSON object.
    		return null;
    	}
    	JSONObject signatureJson = new JSONObject();
    	try {
    		double scale=1;
    		if (_width > MAX_WIDTH || _height > MAX_HEIGHT) {
    			// Example: 4096 by 1024 gives scale min(0.5, 2) = 0.5, stored as 2048 by 512 with
    			// all coordinates halved and truncated to integers.
    			scale=Math.min(((double)MAX_WIDTH)/_width, ((double)MAX_HEIGHT)/_height);
    		}
    		signatureJson.put("width", (int)(_width*scale));
    		signatureJson.put("height", (int)(_height*scale));
    		JSONArray lines = new JSONArray();
    		for (Line pathLine : _history) {
    			JSONArray line = new JSONArray();
    			// Circle must be tested first, because its start equals its end and the
    			// zero-length check below would skip it.
    			if (pathLine instanceof Circle) {
    				line.put((int)(pathLine.start.x * scale));
    				line.put((int)(pathLine.start.y * scale));
    			}
    			else if (pathLine instanceof BezierCurve) {
    				BezierCurve pathCurve = (BezierCurve) pathLine;
    				line.put((int)(pathLine.start.x * scale));
    				line.put((int)(pathLine.start.y * scale));
    				line.put((int)(pathCurve.control1.x * scale));
    				line.put((int)(pathCurve.control1.y * scale));
    				line.put((int)(pathCurve.control2.x * scale));
    				line.put((int)(pathCurve.control2.y * scale));
    				line.put((int)(pathLine.end.x * scale));
    				line.put((int)(pathLine.end.y * scale));
    			}
    			else if (pathLine.start.x != pathLine.end.x || pathLine.start.y != pathLine.end.y) {
    				line.put((int)(pathLine.start.x * scale));
    				line.put((int)(pathLine.start.y * scale));
    				line.put((int)(pathLine.end.x * scale));
    				line.put((int)(pathLine.end.y * scale));
    			}
    			else {
    				continue;
    			}
    			lines.put(line);
    		}
    		signatureJson.put("lines", lines);
    	} catch (JSONException e) {
    		throw new RuntimeException(String.format("error trying to generate signature json: %s", e.getMessage()));
    	}
    	return signatureJson.toString();
    }
    
    /**
     * A straight segment from start to end, and the base type the history holds; the subclasses
     * are told apart with instanceof.
     */
    public class Line
    {
    	public Line(PointF start, PointF end)
    	{
    		this.start=start;
    		this.end=end;
    	}
    	public PointF start;
    	public PointF end;
    }
    
    /**
     * A dot, stored as a Line whose start and end are the same point.
     */
    public class Circle
    extends Line
    {
    	public Circle(PointF point)
    	{
    		super(point, point);
    	}
    }

    /**
     * A cubic curve; start and end come from Line, and the two control points are added here.
     */
    public class BezierCurve
    extends Line
    {
    	public BezierCurve(PointF start, PointF control1, PointF control2, PointF end)
    	{
    		super(start, end);
    		this.control1=control1;
    		this.control2=control2;
    	}
    	public PointF control1;
    	public PointF control2;
    }
    
    private boolean isPointWithinBounds(PointF point) {
    	// The range is half-open, so x equal to _width is outside, and with a zero size no point
    	// is inside.
    	return 0 <= point.x && point.x < _width && 0 <= point.y && point.y < _height;
    }
    

}
