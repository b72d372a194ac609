/*
 * Draws a circular gauge: a full background ring, a clockwise arc from twelve o'clock sized by
 * progress over maxProgress, a small tip mark, and optional centred text. The constructor takes
 * defaults from dimension resources, overrides them with the CircularProgress styled attributes,
 * builds the paints, and scales the text sizes by display width once. onMeasure forces a square
 * and fills the bounds that onDraw draws into. setProgress, setMaxProgress and the width and
 * colour setters redraw; setUnits, setMaxShown, setPercents, setDrawProgress and setTextVisible
 * only store a value that shows on the next redraw.
 */
package app.loader;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import com.brirevio.globe.de.R;

public class CircularProgressView extends View
{
    private int textColor;
	
	private Paint textPaint;
	private Paint tipPaint;
	private Paint unitPaint;
	private Paint percentPaint;
	
	private float progress;
	private float maxProgress;
	private float progressWidth;
	private float backgroundWidth;
	private float textSize;
	private float unitTextSize;
	private boolean textVisible;
	
	private int color;
	private boolean maxShown;
	private int backgroundColor = Color.GRAY;
	private Paint backgroundPaint;
	private Paint progressPaint;
	/**
	 * This is the ring rectangle, filled by onMeasure and read by onDraw for the oval, both arcs
	 * and the text baseline.
	 */
	private RectF bounds = new RectF();

	private String units;
	private boolean percents;
	
	private boolean drawProgress;
	private float cornerRadius;
	private Point displaySize;

	public CircularProgressView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		progress = 0;
		maxProgress = 100;
		
		progressWidth = getResources().getDimension(R.dimen.circular_progress_default_stroke_width);
		backgroundWidth = getResources().getDimension(R.dimen.circular_progress_default_background_stroke_width);
		textSize = getResources().getDimension(R.dimen.circular_progress_default_text_size);
		units = "%";		
		cornerRadius = 10;
		color = 0xff000000;
		textColor = Color.BLACK;		
		backgroundColor = Color.GRAY;
		drawProgress = true;
		
		displaySize = new Point();
		unitTextSize = getResources().getDimension(R.dimen.circular_progress_default_text_size);
		textVisible = true;
		
		//handle attribute set
		TypedArray attr = context.getTheme().obtainStyledAttributes(attrs, ProgressAttrs.CircularProgress, 0, 0);
		// Indices follow the order of ProgressAttrs.CircularProgress. Each read keeps the value
		// set above when the attribute is absent, and the array is recycled right after.
		progress = attr.getFloat(0, progress);
		maxProgress = attr.getFloat(1, maxProgress);
		progressWidth = attr.getDimension(2, progressWidth);
		backgroundWidth = attr.getDimension(3, backgroundWidth);
		textSize = attr.getDimension(6, textSize);
		unitTextSize = attr.getDimension(7, unitTextSize);
		color = attr.getColor(4, color);
		backgroundColor = attr.getColor(9, backgroundColor);
		textColor = attr.getColor(5, textColor);
		maxShown = attr.getBoolean(8, maxShown);
		attr.recycle();

		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setStyle(Style.STROKE);
		backgroundPaint.setStrokeWidth(backgroundWidth);

		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setColor(color);
		progressPaint.setStyle(Style.STROKE);
		progressPaint.setStrokeWidth(progressWidth);
		progressPaint.setStrokeJoin(Join.ROUND);
		progressPaint.setStrokeCap(Cap.ROUND);
		progressPaint.setPathEffect(new CornerPathEffect(cornerRadius));
		progressPaint.setAntiAlias(true);
		
		tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tipPaint.setColor(color);
		tipPaint.setStyle(Style.STROKE);
		tipPaint.setStrokeWidth(progressWidth);
		tipPaint.setStrokeJoin(Join.ROUND);
		tipPaint.setStrokeCap(Cap.ROUND);
		tipPaint.setPathEffect(new CornerPathEffect(cornerRadius));
		tipPaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Align.CENTER);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getSize(displaySize);
		
		// Integer division by the display width: on a 1080-pixel-wide display the number text
		// shrinks by 12 px (1080/90), the unit text by 13 px (1080/80), and the percent text grows
		// by 36 px (1080/30).
		textPaint.setTextSize(textSize - (displaySize.x / 90));
		
		unitPaint = new Paint();
		unitPaint.setAntiAlias(true);
		unitPaint.setColor(textColor);
		unitPaint.setTextSize(unitTextSize - (displaySize.x / 80));
		
		percentPaint = new Paint();
		percentPaint.setAntiAlias(true);
		percentPaint.setColor(textColor);
		percentPaint.setTextSize(unitTextSize + (displaySize.x / 30));
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		canvas.drawOval(bounds, backgroundPaint);
		
		// Example: progress 25 of 100 gives a 90° sweep, a quarter ring. A maxProgress of 0 makes
		// this float division give infinity, or NaN when progress is also 0.
		float angle = 360 * progress / maxProgress;
		
		if (textVisible){
			Rect hundredRect = new Rect ();
			// The width of "100" places the percent sign at a fixed offset whatever digits are
			// actually shown.
			unitPaint.getTextBounds("100", 0, 3, hundredRect);			
			
			Rect unitsRect = new Rect ();
			unitPaint.getTextBounds(units, 0, units.length(), unitsRect);
			
			Rect maxRect = new Rect ();
			unitPaint.getTextBounds(String.valueOf(maxProgress), 0, String.valueOf(maxProgress).length(), maxRect);
			
			// textPaint is centre-aligned, so centerX is used as is. unitPaint keeps the default
			// left alignment, so unitsX and maxX subtract half the measured width to centre.
			int maxX =(canvas.getWidth() / 2) - (maxRect.width() / 2);
		    int centerX = Math.abs(canvas.getWidth() / 2);
		    int unitsX = (canvas.getWidth() / 2) - (unitsRect.width() / 2);
		        
			// Example: progress 42.7 of 100 draws "42" above "/100 %", because the int casts
			// truncate.
			if (maxShown){
				canvas.drawText(String.valueOf((int) progress), centerX, bounds.centerY(), textPaint);
				canvas.drawText("/" + (int) maxProgress + " " + units, maxX, bounds.centerY() + unitTextSize, unitPaint);
			} 
			else
			{
				if (percents){					
					textPaint.setFakeBoldText(false);					
					canvas.drawText(String.valueOf((int) progress), centerX, bounds.centerY(), textPaint);
					// The percent sign sits the width of "100" plus 30 px right of centre, in the
					// larger percentPaint.
					canvas.drawText("%", centerX + hundredRect.width() + 30, bounds.centerY(), percentPaint);					
				}
				else canvas.drawText(String.valueOf((int) progress), centerX, bounds.centerY(), textPaint);
				
				canvas.drawText(units, unitsX, bounds.centerY() + unitTextSize + 10, unitPaint);
			}
		}
		
		if (drawProgress) 
			canvas.drawArc(bounds, -90, angle, false, progressPaint);
		// The tip is drawn even when drawProgress is false. Its 0.2° sweep with a round cap leaves
		// a dot at twelve o'clock.
		canvas.drawArc(bounds, -90, 0.2f, false, tipPaint);		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
	    int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
	    // Both sides take the smaller resolved size. Example: a 200 px square with strokes 10 and
	    // 6 insets by half the wider stroke, giving bounds 5..195, so the ring stays inside the
	    // view.
	    int min = Math.min(width, height);
	    setMeasuredDimension(min, min);
	    float highStroke = (progressWidth > backgroundWidth) ? progressWidth : backgroundWidth;
	    bounds.set(0 + highStroke / 2, 0 + highStroke / 2, min - highStroke / 2, min - highStroke / 2);	
	}
	
	public void setDrawProgress(boolean drawProgress)
	{
		this.drawProgress = drawProgress;
	}

	public void setUnits(String units)
	{
		this.units = units;		
	}	
	
	public void setMaxShown(boolean maxShown)
	{
		this.maxShown = maxShown;		
	}
	
	public void setProgress(float progress) 
	{
		// Only values above maxProgress are clamped; negatives pass through. Lowering the max
		// later does not re-clamp the stored progress.
		this.progress = (progress <= maxProgress) ? progress : maxProgress;
		invalidate();
	}
	
	public void setProgress(double progress) 
	{
		this.progress = (float) ((progress <= maxProgress) ? progress : maxProgress);
		invalidate();
	}

	public void setMaxProgress(float max) 
	{
		this.maxProgress = max;
		invalidate();
	}

	public void setProgressWidth(float progressWidth) 
	{
		this.progressWidth = progressWidth;
		progressPaint.setStrokeWidth(progressWidth);
		requestLayout();
		invalidate();
	}

	public void setBackgroundWidth(float backgroundWidth) 
	{
		this.backgroundWidth = backgroundWidth;
		backgroundPaint.setStrokeWidth(backgroundWidth);
		requestLayout();
		invalidate();
	}

	public void setColor(int color) 
	{
		this.color = color;
		progressPaint.setColor(color);
		tipPaint.setColor(color);
		invalidate();
		requestLayout();
	}
	
	public void setPercents(boolean percents) 
	{
		this.percents = percents;
	}	
	
	@Override
	public void setBackgroundColor(int color) 
	{
		this.backgroundColor = color;
		backgroundPaint.setColor(color);
		invalidate();
		requestLayout();
	}

	public void setProgressWithAnimation(float progress) 
	{
		setProgressWithAnimation(progress, 1500);
	}

	public void setProgressWithAnimation(float progress, int duration) {
		// ObjectAnimator drives the "progress" property through setProgress(float) by reflection
		// and eases out; the one-argument overload uses 1500 ms.
		ObjectAnimator animation = ObjectAnimator.ofFloat(this, "progress", progress);
		animation.setDuration(duration);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.start();
	}

	public void setTextVisible(boolean isVisible) {
		textVisible = isVisible;		
	}

}
