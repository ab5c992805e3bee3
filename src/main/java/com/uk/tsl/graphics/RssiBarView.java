package com.uk.tsl.graphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * This custom control provides an indication of the strength of RSSI via some color coded bars
 * 
 * Contains:
 * Inner bar (proportion of parent)
 *
 */
public class RssiBarView extends View
{	
	/**
	 * Stays null until onSizeChanged runs, and onDraw reads it without a check.
	 */
	private RectF	contentRect;
	
	private Paint	borderPaint = new Paint();
	private Paint	fillPaint = new Paint();
	
	// Axis lines
	private boolean	showAxis = true;			// Whether to show the axis lines
	private Paint	axisMajorPaint = new Paint();
	private Paint   axisMinorPaint = new Paint();

	/**
	 * Also decides which side of contentRect the bar length and the bar thickness are taken from.
	 */
	private boolean horizontal = false;			// Whether the value is shown along a horizontal row or a vertical column
	
	// The actual height of the column
	// Internal values are in the range 0.0f..1.0f but are scaled for the parent size during drawing
	private float	columnHeight = 0.0f;
	
	/**
	 * The stroke is centred on the rect edge, so onDraw shrinks the bar by this width and offsets
	 * it by half of it.
	 */
	private float	borderWidth = 1;
	
	private float	margin = 8;
	
	// How to size and position the bar in the parent rect. The actual width of the bar is the product of these
	// The smaller the number the smaller the bar. Default to 0.8 * 0.9 = 0.72 = 72% of parent size
	private float	barWidthScale = 0.8f;		// Width ratio of the bar to the parent rectangle. 
	/**
	 * onDraw clamps barWidthScale to at most 1.0 before multiplying by this. So this value is the
	 * widest the bar can ever be.
	 */
	private float	maxBarWidthScale = 0.9f;	// Maximum width ratio of the scaling width
	
	// Axis line drawing
	private int		axisMajorColor = Color.rgb( 100, 100, 100 );
	private int		axisMinorColor = Color.rgb( 140, 140, 140 );
	private int		axisNumberOfDivisions = 10;
	/**
	 * Must be greater than zero, or the major-line loop never advances.
	 */
	private int		axisMajorDivisionStep = 5;
	private float	axisStrokeWidth = 1;
	
	private int		barHighColor = Color.argb( 230, 242, 0, 0 );
	private int		barMediumColor = Color.argb( 230, 190, 190, 0 );
	private int		barLowColor = Color.argb( 230, 0, 130, 0 );
	/**
	 * Alpha 0, so by default the border stroke is drawn but cannot be seen.
	 */
	private int		barBorderColor = Color.argb( 0, 0, 0, 0 );
	

	public RssiBarView( Context context )
	{
		super( context );
	}
	
	public RssiBarView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		
	}
		
	public RssiBarView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}

	public int getAxisMajorColor()
	{
		return axisMajorColor;
	}

	public int getAxisMajorDivisionStep()
	{
		return axisMajorDivisionStep;
	}

	public int getAxisMinorColor()
	{
		return axisMinorColor;
	}

	public int getAxisNumberOfDivisions()
	{
		return axisNumberOfDivisions;
	}

	public float getAxisStrokeWidth()
	{
		return axisStrokeWidth;
	}

	public int getBarBorderColor()
	{
		return barBorderColor;
	}

	public int getBarHighColor()
	{
		return barHighColor;
	}

	public int getBarLowColor()
	{
		return barLowColor;
	}

	public int getBarMediumColor()
	{
		return barMediumColor;
	}

	public float getBarWidthScale()
	{
		return barWidthScale;
	}

	public float getBorderWidth()
	{
		return borderWidth;
	}

	public float getColumnHeight()
	{
		return columnHeight;
	}

	public float getMargin()
	{
		return margin;
	}

	public float getMaxBarWidthScale()
	{
		return maxBarWidthScale;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw( Canvas canvas )
	{
		// Draw the axis lines first
		if( showAxis )
		{
			axisMajorPaint.setColor( axisMajorColor );
			axisMajorPaint.setStrokeWidth( axisStrokeWidth );
			axisMajorPaint.setAntiAlias( true );

			axisMinorPaint.setColor( axisMinorColor );
			axisMinorPaint.setStrokeWidth( axisStrokeWidth );
			axisMinorPaint.setAntiAlias( true );

			// The margin on the axis is equal to the stroke width
			float axisLength = (horizontal ? contentRect.width() : contentRect.height()) - (axisStrokeWidth * 2);
			float axisDivisionLength = axisLength / axisNumberOfDivisions;
			
			// Four floats per line (startX, startY, stopX, stopY), one slot for each division
			// index including both ends.
			float[] axisLines = new float[ (axisNumberOfDivisions  + 1) * 4];
				
			// With 10 divisions and step 5 this fills indices 0, 5 and 10, giving full-width lines
			// at 0%, 50% and 100%.
			for( int index = 0; index <= axisNumberOfDivisions; index += axisMajorDivisionStep)
			{
				float startX, startY, stopX, stopY;
				
				if( horizontal )
				{
					// Example: length 200 and stroke 1 give axisLength 198 and divisions of 19.8.
					// Index 10 lands at 198.5, inside the rect.
					startX = stopX = (contentRect.left + (index * axisDivisionLength) + (axisStrokeWidth / 2));
					startY = contentRect.top;
					stopY = startY + contentRect.height();
				}
				else
				{
					startX = contentRect.left;
					stopX = startX + contentRect.width();
					startY = stopY = (contentRect.top + (index * axisDivisionLength) + (axisStrokeWidth / 2));
				}
				
				axisLines[ (index * 4) ] = startX;
				axisLines[ (index * 4) + 1] = startY;
				axisLines[ (index * 4) + 2] = stopX;
				axisLines[ (index * 4) + 3] = stopY;
			}
	
			canvas.drawLines( axisLines, axisMajorPaint );
			
			// Minor ticks span the maximum bar thickness, centred across the bar. For example, a
			// width of 100 at scale 0.9 gives length 90 and offset 5.
			float minorDivisionLength = horizontal ? contentRect.height() * maxBarWidthScale : contentRect.width() * maxBarWidthScale;
			float minorDivisionOffset = ((horizontal ? contentRect.height() : contentRect.width()) - minorDivisionLength) / 2;

			// A fresh array, so major coordinates from the first pass are not drawn again with the
			// minor paint.
			axisLines = new float[ (axisNumberOfDivisions + 1)  * 4];
			for( int index = 0; index <= axisNumberOfDivisions; index++)
			{
				if( index % axisMajorDivisionStep != 0 )
				{
					float startX, startY, stopX, stopY;
					
					if( horizontal )
					{
						startX = stopX = (contentRect.left + (index * axisDivisionLength) + (axisStrokeWidth / 2));
						startY = contentRect.top + minorDivisionOffset;
						stopY = startY + minorDivisionLength;
					}
					else
					{
						startX = contentRect.left + minorDivisionOffset;
						stopX = startX + minorDivisionLength;
						startY = stopY = (contentRect.top + (index * axisDivisionLength) + (axisStrokeWidth / 2));
					}
					
					axisLines[ (index * 4) ] = startX;
					axisLines[ (index * 4) + 1] = startY;
					axisLines[ (index * 4) + 2] = stopX;
					axisLines[ (index * 4) + 3] = stopY;
				}

				// Draw out the minor lines
				canvas.drawLines( axisLines, axisMinorPaint );
			}

		}
		
		// Draw the bar and border
		
		// Ensure that the maximum obeys the user's requested width
		float sizeWidth = Math.min( barWidthScale, 1.0f ) * maxBarWidthScale;

		// The margin is defined as half the remaining distance
		margin = ((1.0f - sizeWidth) * (horizontal ? contentRect.height() :contentRect.width())) / 2;

		// Example, vertical 100x200, default scales and border 1: sizeWidth 0.72, margin 14, width
		// 71, height 199.
		float width, height;
		if( horizontal )
		{
			// For a horizontal bar the height is constant
			width = (contentRect.width()) - borderWidth;
			height = (sizeWidth * contentRect.height()) - borderWidth;
		}
		else
		{
			width = (sizeWidth * contentRect.width()) - borderWidth;
			height = (contentRect.height()) - borderWidth;
		}
		
		// The available width for the contents of the cell
		float availWidth = (horizontal ? contentRect.width() : contentRect.height()) - borderWidth;
		
		// The column height is the height of the filled part
		float barHeight = (horizontal ? columnHeight * width : (1.0f - columnHeight) * height);
		
		borderPaint.setColor( barBorderColor );
		borderPaint.setStrokeWidth( borderWidth );
		borderPaint.setStyle( Paint.Style.STROKE );
		borderPaint.setAntiAlias( true );
		
		// Fixed color positions along the bar:
		// 10% is highColor
		// 40% is mediumColor
		// 100% is lowColor
		
		final int[] sRssiColors = {barHighColor, barMediumColor, barLowColor };
		// The gradient spans the whole available length, not the filled part, so a short bar shows
		// only the colours near its base.
		final float[] sRssiColorPositions = {0.1f, 0.4f, 1.0f };
		
		// The paint is reused between draws, so the shader must be cleared here or the previous
		// gradient would still apply.
		if( columnHeight > 0 )
		{
			if( horizontal )
			{
				fillPaint.setShader( new LinearGradient( availWidth, 0, 0, 0, sRssiColors, sRssiColorPositions, Shader.TileMode.CLAMP ) );
			}
			else
			{
				fillPaint.setShader( new LinearGradient( 0, 0, 0, availWidth, sRssiColors, sRssiColorPositions, Shader.TileMode.CLAMP ) );
			}
		}
		else
		{
			fillPaint.setShader( null );
			fillPaint.setColor( barLowColor );
		}

		fillPaint.setStyle( Paint.Style.FILL );
		fillPaint.setAntiAlias( true );
		
		float barLeft, barTop, barRight, barBottom;
		
		if( horizontal )
		{
			barLeft = contentRect.left + borderWidth / 2f;
			barTop = contentRect.top + margin + borderWidth / 2f;
			// Example: a 200-wide row gives width 199, and columnHeight 0.5 gives a bar 99.5 long
			// from the left.
			barRight = barLeft + barHeight;
			barBottom = barTop + height;
		}
		else
		{
			barLeft = contentRect.left + margin + borderWidth / 2f;
			// barHeight is the empty part above the fill, so the bar grows upward from the bottom.
			barTop = contentRect.top + barHeight + borderWidth / 2f;
			barRight = barLeft + width;
			barBottom = height;
		}
		
		RectF barRect = new RectF( barLeft, barTop, barRight, barBottom );
		
		// Draw the bar and border
		canvas.drawRect( barRect, fillPaint );
		// Drawn after the fill so the stroke sits on top of the bar edge.
		canvas.drawRect( barRect, borderPaint );
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSizeChanged( int width, int height, int oldWidth, int oldHeight )
	{
		super.onSizeChanged( width, height, oldWidth, oldHeight );

		float	xPadding = getPaddingLeft() + getPaddingRight();
		float	yPadding = getPaddingTop() + getPaddingBottom();
		
		// Padding only reduces the size here, and the origin stays at 0,0.
		contentRect = new RectF( 0, 0, width - xPadding, height - yPadding );
	}
	
	/**
	 * The colour and size setters do not invalidate, so their changes show on the next redraw.
	 */
	public void setAxisMajorColor( int axisMajorColor )
	{
		this.axisMajorColor = axisMajorColor;
	}
	
	public void setAxisMajorDivisionStep( int axisMajorDivisionStep )
	{
		this.axisMajorDivisionStep = axisMajorDivisionStep;
	}
	
	public void setAxisMinorColor( int axisMinorColor )
	{
		this.axisMinorColor = axisMinorColor;
	}
	
	public void setAxisNumberOfDivisions( int axisNumberOfDivisions )
	{
		this.axisNumberOfDivisions = axisNumberOfDivisions;
	}
	
	public void setAxisStrokeWidth( float axisStrokeWidth )
	{
		this.axisStrokeWidth = axisStrokeWidth;
	}
	
	public void setBarBorderColor( int barBorderColor )
	{
		this.barBorderColor = barBorderColor;
	}
	
	public void setBarHighColor( int barHighColor )
	{
		this.barHighColor = barHighColor;
	}
	
	public void setBarLowColor( int barLowColor )
	{
		this.barLowColor = barLowColor;
	}
	
	public void setBarMediumColor( int barMediumColor )
	{
		this.barMediumColor = barMediumColor;
	}
	
	public void setBarWidthScale( float barWidthScale )
	{
		// Values above 1.0 are treated as 1.0 when drawing.
		this.barWidthScale = barWidthScale;
	}
	
	public void setBorderWidth( float borderWidth )
	{
		this.borderWidth = borderWidth;
	}
	
	/**
	 * The column height determines the drawn height of the column
	 * The valid range is 0.0f - 1.0f
	 * 
	 * @param columnHeight the default is 0.0f i.e. a zero-height column
	 */
	public void setColumnHeight( float columnHeight )
	{
		this.columnHeight = columnHeight;
		invalidate();
	}
	
	/**
	 * A boolean flag indicating whether the bar displays horizontally (true) or not(False)
	 * 
	 * @param horizontal
	 */
	public void setHorizontal( boolean horizontal )
	{
		this.horizontal = horizontal;
		invalidate();
	}
	
	public void setMargin( float margin )
	{
		// onDraw recomputes margin from the width scales before using it, so a value set here is
		// replaced on the next draw.
		this.margin = margin;
	}
	
	/**
	 * The maximum extent of the width of this column as a percentage of the available width
	 * This value may be reduced to provide gap between the columns
	 * 
	 * and controls the height when displaying horizontally
	 * 
	 * @param maxBarWidthScale the maximum allowed width the default is 0.9f i.e. up to 90% of the available width
	 */
	public void setMaxBarWidthScale( float maxBarWidthScale )
	{
		this.maxBarWidthScale = maxBarWidthScale;
	}
	
	public void setShowAxis( boolean showAxis )
	{
		this.showAxis = showAxis;
		invalidate();
	}
	
}
