/*
 * Draws a multi-series trend chart as an Android view. Data arrives as frames of sample rows
 * through appendTrend and insertTrend, and frames are laid out left to right in fixed-width time
 * slots. onDraw recomputes the pixel layout for the current width and mode through genDrawRefer on
 * every pass. It then draws, in order, the legend, the frames with their separators and value
 * grid, and the cursor with the value nearest to it. Touch input drags or taps the cursor, or
 * reports swipes through OnTouchCallback. Layout fields stay 0 until the first draw, and
 * setParameters must run before setColors and setDescriptor.
 */
package com.CysaRen.cysaren;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TrendWidget extends View	
{	
	public final static int MSG_UPDATE_TRENDWIDGET = 0xff;
	
	/**
	 * Display modes accepted by setMode, which ignores values outside
	 * TREND_MODE_1HOUR..TREND_MODE_YEAR; each selects one layout branch in genDrawRefer.
	 */
	public final static int TREND_MODE_1HOUR = 1;
	public final static int TREND_MODE_4HOURS = 2;
	public final static int TREND_MODE_12HOURS = 3;
	public final static int TREND_MODE_DAY = 4;
	public final static int TREND_MODE_WEEK = 5;
	public final static int TREND_MODE_1MONTH = 6;
	public final static int TREND_MODE_3MONTH = 7;
	public final static int TREND_MODE_6MONTH = 8;
	public final static int TREND_MODE_YEAR = 9;
	
	private final static int TEXT_SIZE = 18;
	private final static int GRID_STORK_W = 1;
	private final static int TREND_STORK_WIDTH = 3;
	private final static int TREND_VALUE_DOT_R = 2;
	private final static int Y_TOP_MARGIN = 10;
	
	private Canvas mCanvas;
	private Paint mPaint=new Paint(Paint.DITHER_FLAG);	
	
	private int mWidth;
	private int mHeight;
	/**
	 * Plot width in pixels: the view width minus the widest Y-axis tag and one pixel. genDrawRefer
	 * divides it into slots and margins.
	 */
	private int mBuffLength;	

	private int mDotColor;
	private int mColors[]={0x00000000};
	private String mLabel[]=new String[1];
	private float mMaxValue = 100;
	private float mMinValue = 0;
	private int mCount = 1;
	private int mGridsPerGroup;
	private float mSpan= 20;	
	/**
	 * Measured only on a draw that finds it 0, so a later range change through setParameters is
	 * not re-measured.
	 */
	private int mTagWidth = 0;
	private Rect mRect = new Rect();
	
	private int mMode = TREND_MODE_WEEK;
	private ArrayList<DataManager.TrendFrame> mTrendFrameList = new ArrayList<DataManager.TrendFrame>(); 
	
	/**
	 * Samples per frame slot in most modes, and 30 (one per day) in 6MONTH and YEAR. Times mStep
	 * it gives the width of each empty slot in drawTrend.
	 */
	private int mStdFrameSize;
	/**
	 * Number of slots across the plot, and also the list capacity enforced by appendTrend and
	 * insertTrend.
	 */
	private int mMaxFrames;
	
	private boolean mReady = false;
	/**
	 * X pixel of the cursor line. 0 means not placed yet, and the next draw puts it at
	 * xLeftMargin.
	 */
	private int mCursorX = 0;
	/**
	 * Set once the finger has drifted 5 pixels while down. It blocks the grab timer and stops a
	 * release from counting as a tap.
	 */
	private boolean isMoving = false;
	private boolean mIsFloatType = false;
	
	private boolean isGrab = false;
	private boolean isRelease = true;	// 按下后鼠标是否离开
	private int touchX_Pre;
	private int lastDownX;
	private Timer mTimer;
	private OnTouchCallback mTouchCallback = null;	
	/**
	 * Accumulated drag distance, positive when the finger moves left. It is reset after each
	 * reported swipe and on release.
	 */
	private int mMoveCnt = 0;	
	private int mWaveRectHeight;
	private int xLeftMargin;
	private int xRightMargin;
	private int yTopLabelHeight;
	private int yBottomTextHeight;
	/**
	 * Pixels per sample along X.
	 */
	private int mStep;
	private String mTimeTag;
	
	private String point,hour,minute,second,averagepre,averagesuf;
	/*
	 * 坐标系规划:
	 * Y：[0 ~ pixel height)
	 * X：[0 ~ pixel width - xLeftMargin - xRightMargin)
	 */
	
	public TrendWidget(Context context)
	{
		this(context, null);
	}
	
	public TrendWidget(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public TrendWidget(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		
		point = context.getString(R.string.app_point);
		hour = context.getString(R.string.app_hour);
		minute = context.getString(R.string.app_min);
		second = context.getString(R.string.app_second);
		averagepre = context.getString(R.string.app_averageof_pre);
		averagesuf = context.getString(R.string.app_averageof_suf);
	}
	
	/**
	 * The color and label arrays are reallocated only when count changes, which discards earlier
	 * colors and labels. span must be above zero, as the tag and grid loops step from min to max
	 * by it.
	 */
	public void setParameters(int count, float max, float min, float span, int gridspergroup)
	{
		mMaxValue = max;
		mMinValue = min;
		mSpan = span;
		mGridsPerGroup = gridspergroup;
		
		if(count != mCount)
		{
			mColors = new int[count];
			mLabel = new String[count];
			mCount = count;
		}
		
		this.invalidate();
	}	
	
	/**
	 * Indexes outside 0..mCount-1 are ignored.
	 */
	public void setColors(int index, int color)
	{
		if(mCount > 0 && index >= 0 && index < mCount)
		{
			mColors[index] = color;
		}
	}
	
	public void setDotColor(int color)
	{
		mDotColor = color;
	}
	
	/***
	 * @brief 通过资源ID，从xml文件中获取颜色值
	 * @param resColor
	 */
	public void setResColors(int[] resColor)
	{
		int len = resColor.length;
		// The new array takes the length of resColor, independent of the mCount set by
		// setParameters.
		mColors = new int[len];
		for(int i = 0; i < len; i++)
			mColors[i] = getResources().getColor(resColor[i]);
	}
	
	public void setDotResColor(int resColor)
	{
		mDotColor = getResources().getColor(resColor);
	}
	
	public void setDescriptor(String notice[])
	{
		mLabel = notice;
	}
	
	public void setValueType(boolean isfloat)
	{
		mIsFloatType = isfloat;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Layout is recomputed on every draw from the current size, so a resized view gets a fresh
		// mBuffLength before genDrawRefer runs.
		mCanvas = canvas;		
		mWidth = this.getWidth();
		mHeight = this.getHeight();
		
		// Legend area gets one text row per series. The bottom area holds two text lines (date and
		// time) plus 10 pixels.
		yTopLabelHeight = mCount * TEXT_SIZE;	// 标签字符高度像素级个数
		yBottomTextHeight = TEXT_SIZE*2 + 10;
		
		SetTextSize(TEXT_SIZE);
		if(mTagWidth == 0)
		{
			// Finds the widest Y tag over min, min+span, ..., max, so the axis labels fit left of
			// xLeftMargin.
			for(float value = mMinValue; value <= mMaxValue; value += mSpan)
			{
				String s1 = new String(value + "");
				mPaint.getTextBounds(s1, 0, s1.length(), mRect);
				int wd = mRect.width();
				
				if(mTagWidth < wd)
					mTagWidth = wd;	
			}
		}
		mBuffLength = mWidth - mTagWidth - 1;
		
		genDrawRefer();
		
		if(mCursorX == 0)
			mCursorX = xLeftMargin;
		
		// Example: a 300-pixel-high view with one series gives 300 - (18 + 46 + 10) = 226 pixels
		// of plot height.
		mWaveRectHeight = mHeight - (yTopLabelHeight + yBottomTextHeight + Y_TOP_MARGIN);
		setClip();
		// drawTrend must run before drawCursor, because it sets xRightMargin, which the cursor
		// text clamps against.
		drawLabel();
		drawTrend();
		drawCursor();
		
		mReady = true;
	}
	
	private void setClip()
	{
		RectF rectf = new RectF(0, 0, mWidth, mHeight);
		mCanvas.clipRect(rectf);
	}
	
	private void drawLine(int x1, int y1, int x2, int y2)
	{
		mCanvas.drawLine(x1, y1, x2, y2, mPaint);
	}
	
	private void drawCircle(int x, int y, int r)
	{
		mCanvas.drawCircle(x, y, r, mPaint);
	}
	
	private void drawCircle(int x, int y, int r, int storkWidth)
	{
		mPaint.setStrokeWidth(storkWidth);
		drawCircle(x, y, r);
	}
	
	private void drawLine(int x1, int y1, int x2, int y2, int width)
	{
		mPaint.setStrokeWidth(width);
		drawLine(x1, y1, x2, y2);
	}
	
	private void drawText(String text, int x, int y, int storkWidth)
	{
		mPaint.setStrokeWidth(storkWidth);
		mCanvas.drawText(text, x, y, mPaint);	
	}
	
	private void setColor(int color)
	{
		mPaint.setColor(color);
	}
	
	public void SetResColor(int color)
	{
		int rgb = getResources().getColor(color);
		setColor(rgb);
	}
	
	public void SetTextSize(int size)
	{
		if(mPaint != null)
			mPaint.setTextSize(size);
	}
	
	/**
	 * Maps a value linearly into the plot, with larger values higher. Example: min 0, max 100,
	 * height 300, plot 226, value 50 gives 50*226/100 = 113 and Y = 300 - 46 - 113 - 1 = 140; max
	 * gives 27, just above the plot top at 28.
	 */
	private int TrendFCalc(float trend)
	{
		int Y_f;
		
		if(trend < 0)	// 无效值，不绘制
			Y_f = -1;
		else
		{
			trend -= mMinValue;
			trend *= mWaveRectHeight;
			trend /= (mMaxValue - mMinValue);
			
			Y_f = mHeight - yBottomTextHeight - (int)trend - 1;
		}
		
		return Y_f;
	}
	
	/**
	 * The cursor is green while grabbed and red otherwise. It reads five samples centred near the
	 * cursor and prints the nearest non-zero one for each series.
	 */
	private void drawCursor()
	{
		if(isGrab)
			setColor(0xff00ff00);
		else
			setColor(Color.RED);
		drawLine(mCursorX, yTopLabelHeight + Y_TOP_MARGIN, mCursorX, mHeight - yBottomTextHeight - 1, GRID_STORK_W);// 游标线
		
		// 计算游标xc在trend中对应的索引tindex
		int tindex = (mCursorX - xLeftMargin) / mStep - 2;
		
		// tindex counts samples from the plot's left edge, minus 2, so the window tindex..tindex+4
		// straddles the cursor.
		int tlength = 0;
		boolean searched = false;
		int length = mTrendFrameList.size();
		float[][] nbh = new float[2][5];	// 两行五列，2代表最多是双参数
		int Tlength = 0;
		if(length > 0)
		{
			float trend[][] = mTrendFrameList.get(0).getTrendData();
			Tlength = trend.length;
		}
		
		// Frames are treated as one joined sequence; tlength is the running sample count. Example:
		// two 60-sample frames and tindex 70 skip frame 0 and read samples 10..14 of frame 1 (70 +
		// j - 120 + 60).
		for(int i = 0; i < length && !searched; i++)
		{
			// 找到符合要求的数据最合适的数据帧
			float trend[][] = mTrendFrameList.get(i).getTrendData();
			
			tlength += trend[0].length;
			for(int j = 0; j < 5; j++)
			{
				int gindex = tindex + j - tlength + trend[0].length;
				// Window positions before the first sample or past the data stay 0, which the next
				// step treats as no value.
				if(tindex + j >= 0 && tindex + j < tlength && gindex >= 0)
				{
					nbh[0][j] = trend[0][gindex];
					if(Tlength > 1)
						nbh[1][j] = trend[1][gindex];
					
					if(j == 5)
						searched = true;
				}
			}
		}
		
		// 计算离游标线最近并且不为0的的趋势点
		int index = -1;
		// Preference order 2, 1, 3, 0, 4, i.e. centre first and then alternating outward, left
		// before right.
		if(nbh[0][2] != 0 || (Tlength > 1 && nbh[1][2] != 0))
			index = 2;
		else if(nbh[0][1] != 0 || (Tlength > 1 && nbh[1][1] != 0))
			index = 1;
		else if(nbh[0][3] != 0 || (Tlength > 1 && nbh[1][3] != 0))
			index = 3;
		else if(nbh[0][0] != 0 || (Tlength > 1 && nbh[1][0] != 0))
			index = 0;
		else if(nbh[0][4] != 0 || (Tlength > 1 && nbh[1][4] != 0))
			index = 4;
		
		// 获取要动态绘制的数值
		if(index != -1)
		{
			float value = nbh[0][index];
			
			SetTextSize(30);	// 设置游标处数据字体大小
			setColor(Color.RED);
			
			String s;
			if(mIsFloatType)
				s = String.format("%4.1f", value);
			else
				s = String.format("%d", (int)value);
			
			mPaint.getTextBounds(s, 0, s.length(), mRect);
			// The text's right edge sits half a step left of the cursor. It is kept within
			// xLeftMargin..xRightMargin and between the max and min rows.
			int xxc = mCursorX - mStep/2 - mRect.width();
			if(xxc < xLeftMargin)
				xxc = xLeftMargin;
			else if(xxc + mRect.width() > xRightMargin)
				xxc = xRightMargin - mRect.width();
			// The first series' value is drawn one text height above its point, while the second
			// is drawn below it at 383, so they don't overlap.
			int xyc = TrendFCalc(value) - mRect.height();
			if(xyc < TrendFCalc(mMaxValue))
				xyc = TrendFCalc(mMaxValue);
			else if(xyc + mRect.height() > TrendFCalc(mMinValue))
				xyc = TrendFCalc(mMinValue) - mRect.height();
			
			drawText(s, xxc, xyc, TREND_VALUE_DOT_R);			// 游标处数字显示
			
			if(Tlength > 1)
			{	// 第二个参数游标线数值显示
				value = nbh[1][index];
				
				SetTextSize(30);	// 设置游标处数据字体大小
				setColor(Color.RED);
				
				if(mIsFloatType)
					s = String.format("%4.1f", value);
				else
					s = String.format("%d", (int)value);
				
				mPaint.getTextBounds(s, 0, s.length(), mRect);
				xxc = mCursorX - mStep/2 - mRect.width();
				if(xxc < xLeftMargin)
					xxc = xLeftMargin;
				else if(xxc + mRect.width() > xRightMargin)
					xxc = xRightMargin - mRect.width();
				xyc = TrendFCalc(value) + mRect.height();
				if(xyc < TrendFCalc(mMaxValue))
					xyc = TrendFCalc(mMaxValue);
				else if(xyc + mRect.height() > TrendFCalc(mMinValue))
					xyc = TrendFCalc(mMinValue) - mRect.height();
				
				drawText(s, xxc, xyc, TREND_VALUE_DOT_R);			// 游标处数字显示
			}
		}
	}
	
	// 顶部文本说明
	private void drawLabel()
	{				
		// Each non-null label gets an 80-pixel line in its series color, dots in the dot color at
		// both ends, and the text 10 pixels to the right.
		SetTextSize(TEXT_SIZE);
		for(int i = 0; i < mCount; i++)
		{	
			
			if(mLabel[i] != null)
			{
				setColor(mColors[i]);
				// Example: series 0 sits at y = 18 - 10 = 8, and series 1 at 26.
				int yy = (i + 1) * TEXT_SIZE - Y_TOP_MARGIN;
				drawLine(xLeftMargin, yy, xLeftMargin + 80, yy, TREND_STORK_WIDTH);
				setColor(mDotColor);					// 绘制当前趋势的浮点位置
				drawCircle(xLeftMargin, yy, TREND_VALUE_DOT_R, GRID_STORK_W);
				drawCircle(xLeftMargin + 80, yy, TREND_VALUE_DOT_R, GRID_STORK_W);
				setColor(mColors[i]);
				drawText(mLabel[i], xLeftMargin + 80 + 10, (i + 1) * TEXT_SIZE, 0);
				mPaint.getTextBounds(mLabel[i], 0, mLabel[i].length(), mRect);		
			}
		}
		
		SetTextSize(TEXT_SIZE + 4);
		// mRect still holds the bounds of the last text measured, usually the last non-null label.
		// The scale text goes 50 pixels beyond that label's width.
		drawText(mTimeTag, xLeftMargin + 80 + 10 + mRect.width() + 50, TEXT_SIZE , 0);//绘制scale文本
	}
	
	// 绘制趋势图
	private void drawTrend()
	{
		int xbak;
		int x = xLeftMargin; int y;
		
		int length = mTrendFrameList.size();
		// Previous positive value and X per series survive across frames, so lines join the last
		// point of one frame to the first of the next. Both arrays hold two series.
		float vPreNoneZero[] = {0, 0};
		int xPre[] = {0, 0};
		
		int i;
		for(i = 0; i < length; i++)
		{
			float trend[][] = mTrendFrameList.get(i).getTrendData();
			int Tlength = trend.length;
			xbak = x;
			
			int color;
			int storkWidth;
			boolean hasTimetag = mTrendFrameList.get(i).hasTimetag();
			String strdate = mTrendFrameList.get(i).getDate();
			String strtime = mTrendFrameList.get(i).getTime();
			// A frame with a time tag gets a heavy black separator with the date centred on it
			// (kept at X 0 or more) and the time below. Untagged frames get a thin gray one.
			if(hasTimetag)
			{			
				setColor(Color.BLACK);
				// Uses the height left in mRect by earlier measurements, before the date is
				// measured.
				y = mHeight - yBottomTextHeight + mRect.height();
				
				if(strdate != null)
				{
					mPaint.getTextBounds(strdate, 0, strdate.length(), mRect);
					int gap = x - mRect.width()/2;
					gap = gap > 0 ? gap : 0;
					drawText(strdate, gap, y, 0);
				}
				
				if(strtime != null)
				{
					y += mRect.height() + 2;
					mPaint.getTextBounds(strtime, 0, strtime.length(), mRect);
					drawText(strtime, x - mRect.width()/2, y, 0);
				}
				color = R.color.Black;
				storkWidth = 2;
			}
			else
			{
				color = R.color.DarkGray;
				storkWidth = 1;
			}
			
			SetResColor(color);
			drawLine(x-1, yTopLabelHeight + Y_TOP_MARGIN, x-1, mHeight - yBottomTextHeight - 1, storkWidth);// 趋势线示
			
			// Every series in a frame starts at the frame's left X, so rows overlay each other in
			// the same slot.
			for(int k = 0; k < Tlength; k++)
			{
				x = xbak;
				float t[] = trend[k];
				
				int tlength = t.length;
				for(int j = 0; j < tlength; j++)
				{
					float tmp = t[j];
					
					// Only positive samples are plotted. Zero or negative marks a gap, and the
					// line skips to the next positive sample of that series.
					if(tmp > 0)
					{
						setColor(mDotColor);					// 绘制当前趋势的浮点位置
						drawCircle(x - mStep/2, TrendFCalc(tmp), TREND_VALUE_DOT_R, 2);
						if(vPreNoneZero[k] > 0) // 只限非0参数字值趋势
						{
							setColor(mColors[k]);
							drawLine(xPre[k] - mStep/2, TrendFCalc(vPreNoneZero[k]), x - mStep/2, TrendFCalc(tmp), GRID_STORK_W);
						}
						vPreNoneZero[k] = tmp;	// 因为两个参数是共存的，故用不会用到0值表示无效数据作区分
						xPre[k] = x;
					}
					
					x += mStep;
				}
			}
		}
		
		// Separator closing the filled frames. In day, 12-hour, month and year modes a partly
		// filled chart gets a thin gray line here; otherwise the case falls through to the heavy
		// black default.
		int color;
		int storkWidth;
		switch(mMode)
		{
		case TREND_MODE_DAY:
		case TREND_MODE_12HOURS:
		case TREND_MODE_1MONTH:
		case TREND_MODE_YEAR:
			if(i > 0 && i < mMaxFrames)
			{
				color = R.color.DarkGray;
				storkWidth = 1;
				break;
			}
		default:
			color = R.color.Black;
			storkWidth = 2;
			break;
		}
		SetResColor(color);
		drawLine(x, yTopLabelHeight + Y_TOP_MARGIN, x, mHeight - yBottomTextHeight - 1, storkWidth);// 趋势线示				
		// Empty slots up to mMaxFrames still get separators, so the plot keeps its full width
		// before data arrives.
		for(;i<mMaxFrames;i++){
			switch(mMode)
			{
			case TREND_MODE_DAY:
			case TREND_MODE_12HOURS:
			case TREND_MODE_1MONTH:
			case TREND_MODE_YEAR:
				boolean hasTimeTag = true;
				switch(mMode)
				{
				case TREND_MODE_12HOURS:
				case TREND_MODE_YEAR:
					// Example: in 12-hour mode slots i = 2, 5, 8 get heavy lines and the rest thin
					// ones; day mode uses every sixth slot (i = 5, 11, ...).
					if((i+1) % 3 != 0)
						hasTimeTag = false;
					break;
				case TREND_MODE_DAY:
					if((i+1) % 6 != 0)
						hasTimeTag = false;
					break;
				case TREND_MODE_1MONTH:
					// Month mode marks every fifth day up to day 25, plus the final slot whatever
					// its number.
					if(((i+1) % 5 != 0 || i>=25) && i+1!=mMaxFrames)
						hasTimeTag = false;
					break;
				default:
					break;
				}
				
				// A tagged slot skips this break and falls into default, giving a heavy black
				// line.
				if(!hasTimeTag)
				{
					color = R.color.DarkGray;
					storkWidth = 1;
					break;
				}
			default:
				color = R.color.Black;
				storkWidth = 2;
				break;
			}
			x += mStdFrameSize * mStep;
			SetResColor(color);
			
			drawLine(x-1, yTopLabelHeight + Y_TOP_MARGIN, x-1, mHeight - yBottomTextHeight - 1, storkWidth);// 趋势线示				
		}
		// Right edge of the drawn plot, used for cursor text clamping and for tap bounds.
		xRightMargin = x-1;
		
		setColor(Color.GRAY);
		SetTextSize(TEXT_SIZE);
		
		int trendHeightStart = mHeight - mWaveRectHeight - yBottomTextHeight;
		// Example: min 0, span 20, mGridsPerGroup 2 labels 0, 40 and 80 with heavy lines, while
		// 20, 60 and 100 get thin ones.
		for(float m = mMinValue; m <= mMaxValue; m += mSpan) // 趋势线数值刻度
		{
			int ym = TrendFCalc(m);
			if((m - mMinValue) % (mGridsPerGroup * mSpan) == 0)
			{
				SetResColor(R.color.Black);
				drawLine(xLeftMargin, ym, x, ym, 2);
				
				// Whole values print without a decimal part, e.g. 40 rather than 40.0.
				String s = m == (int) m ? (int) m + "" : m + "";
				mPaint.getTextBounds(s, 0, s.length(), mRect);
				drawText(s, xLeftMargin - mRect.width(), ym, 0);
			}
			else
			{				
				SetResColor(R.color.DarkGray);
				drawLine(xLeftMargin, ym, x, ym, GRID_STORK_W);
			}				
		}
	}
	
	public void setMode(int mode)
	{
		// A new mode resets the cursor and drops all frames, because slot sizes differ between
		// modes.
		if(mode >= TREND_MODE_1HOUR && mode <= TREND_MODE_YEAR && mMode != mode)
		{
			mMode = mode;
			mCursorX = 0;
			clearTrend();
			
			genDrawRefer();
			
			// Month mode does not set mMaxFrames in genDrawRefer, so it starts at 30 here and
			// changes only through setMaxFrames.
			if(mMode == TREND_MODE_1MONTH)
				mMaxFrames = 30;// 初始默认为30天，由用户手动设置改变
		}
	}
	
	public int getMode()
	{
		return mMode;
	}
	
	public void clearTrend()
	{
		mTrendFrameList.clear();	
		this.invalidate();
	}
	
	/**
	 * Accepted only in month mode for 28..31 days; the frame list is cleared because slot
	 * positions shift.
	 */
	public void setMaxFrames(int day)
	{
		if(mMode == TREND_MODE_1MONTH)
		{
			if(day >= 28 && day <= 31)
			{
				mTrendFrameList.clear();
				mMaxFrames = day;
			}
		}
	}
	
	// 太新的数据在数组的末尾
	public void appendTrend(DataManager.TrendFrame frame)
	{
		int trendlen = mTrendFrameList.size();
		// Newest frames go at the end. When full, the oldest frame at index 0 is dropped; before the
		// first draw sets the limit (0), nothing is.
		if(mMaxFrames > 0 && trendlen >= mMaxFrames)
			mTrendFrameList.remove(0);
		
		mTrendFrameList.add(frame);		
		this.invalidate();
	}
	
	public void insertTrend(DataManager.TrendFrame frame)
	{
		int trendlen = mTrendFrameList.size();
		// Older frames go at the front. When full, the last frame is dropped (none before the first
		// draw sets the limit).
		if(mMaxFrames > 0 && trendlen >= mMaxFrames)
			mTrendFrameList.remove(mMaxFrames-1);		
		
		mTrendFrameList.add(0, frame);
		this.invalidate();
	}
	
	/**
	 * Picks the table entry, no larger than mult, that leaves the smallest remainder of
	 * mBuffLength % (entry * div). Each candidate must also be no larger than the current pick. A
	 * tie keeps the earlier entry. An entry whose group is wider than mBuffLength is never chosen.
	 * If no entry fits, mult is returned unchanged, but at least 1, as callers divide by it. Example:
	 * width 1000, div 24, mult 41 in {60,30,20,15,10} gives 20, with remainder 40.
	 */
	private int calMinMarginMult(int[] multTable, int mult, int div)
	{
		int mult_opt = Math.max(mult, 1);
		int margin_min = mBuffLength;
		
		int M;
		for(int i = 0; i < multTable.length; i++)
		{
			if(multTable[i] <= mult_opt)
			{
				M = multTable[i];
				int margin = mBuffLength % (M * div);
				if(margin < margin_min)
				{
					margin_min = margin;
					mult_opt = multTable[i];
				}
			}
		}
		
		return mult_opt;
	}
	
	/**
	 * Derives mStep, mStdFrameSize, mMaxFrames, xLeftMargin and the scale text from mBuffLength
	 * and mode. Most modes center the plot with half the leftover width as the left margin.
	 */
	private void genDrawRefer()
	{			
		switch(mMode)
		{
		case TREND_MODE_1HOUR:
			mStep = 1;
			mStdFrameSize = 150;	// 秒
			// Example: width 1000 gives 6 slots of 150 pixels and a left margin of (1000 - 900)/2
			// = 50.
			mMaxFrames = mBuffLength / mStdFrameSize;
			xLeftMargin = (mBuffLength - mStdFrameSize * mMaxFrames)/2;
			
			mTimeTag = "1 "+point+"="+averagepre+"4 "+second+averagesuf;
			break;				
		case TREND_MODE_4HOURS:
			mMaxFrames = 4;			
			int M = mBuffLength / 4;
			int[] multTable = {360, 240, 180, 120, 60};
			// Example: width 1000 gives M 250, so 240 is picked (remainder 40), with step 1000/960
			// = 1, margin 20 and 3600/240 = 15 seconds per point.
			mStdFrameSize = calMinMarginMult(multTable, M, 4);
			mStep = mBuffLength / (4 * mStdFrameSize);			
			xLeftMargin = mBuffLength % (4 * mStdFrameSize) / 2;
			
			mTimeTag = "1 "+point+"="+averagepre+(3600/mStdFrameSize)+" "+second+averagesuf;
			break;
		case TREND_MODE_12HOURS:
			mMaxFrames = 12;
			M = mBuffLength / 12;
			multTable = new int[] {120, 60, 30, 20};// 尽可能让每小时选择120，不满足再依次选择更低的多项式以优化空间
			mStdFrameSize = calMinMarginMult(multTable, M, 12);
			mStep = mBuffLength / (12 * mStdFrameSize);
			xLeftMargin = mBuffLength % (12 * mStdFrameSize) / 2;
			
			if(mStdFrameSize == 120)
				mTimeTag = "1 "+point+"="+averagepre+"30 "+second+averagesuf;
			else
				mTimeTag = "1 "+point+"="+averagepre+(60/mStdFrameSize)+" "+minute+averagesuf;
			break;
		case TREND_MODE_DAY:
			mMaxFrames = 24;
			M = mBuffLength / 24;
			multTable = new int[] {60, 30, 20, 15, 10};// 尽可能让每小时选择60，不满足再依次选择更低的多项式以优化空间
			mStdFrameSize = calMinMarginMult(multTable, M, 24);
			// Continuing the table example: frame size 20 gives step 1000/480 = 2, margin 20 and
			// 60/20 = 3 minutes per point.
			mStep = mBuffLength / (24 * mStdFrameSize);
			xLeftMargin = mBuffLength % (24 * mStdFrameSize) / 2;
						
			mTimeTag = "1 "+point+"="+averagepre+60/mStdFrameSize+" "+minute+averagesuf;
			break;
		case TREND_MODE_WEEK:
			mStep = 1;
			M = mBuffLength / 7;
			
			int N = 7;
			// An exact fit is reduced by one, so the chosen slot is narrower than a seventh of the
			// width.
			if(M * N == mBuffLength)
				M = M - 1;
			multTable = new int[] {144, 96, 72, 48, 36, 32, 24};
			// Takes the largest entry not above M. If M is below 24, mStdFrameSize keeps its
			// earlier value.
			for(int i = 0; i < multTable.length; i++)
			{
				if(M >= multTable[i])
				{
					mStdFrameSize = multTable[i];
					break;
				}
			}
			
			mMaxFrames = 7;
			xLeftMargin = (mBuffLength - mStdFrameSize * mMaxFrames)/2;
			
			// Example: width 1000 gives M 142, slot 96, margin (1000 - 672)/2 = 164 and 288/96*5 =
			// 15 minutes per point.
			mTimeTag = "1 "+point+"="+averagepre+288/mStdFrameSize*5+" "+minute+averagesuf;
			break;
		case TREND_MODE_1MONTH:
			M = mBuffLength / 31;
			multTable = new int[] {24, 12, 8, 6};// 尽可能让每天选择24，不满足再依次选择更低的多项式以优化空间
			mStdFrameSize = calMinMarginMult(multTable, M, 31);
			mStep = mBuffLength / (31 * mStdFrameSize);
			xLeftMargin = mBuffLength % (31 * mStdFrameSize) / 2;
						
			mTimeTag = "1 "+point+"="+averagepre+24/mStdFrameSize+" "+hour+averagesuf;
			break;
		case TREND_MODE_3MONTH:
			M = mBuffLength / 92;
			multTable = new int[] {12, 8, 6, 4, 3, 2, 1};// 尽可能让每天选择12，不满足再依次选择更低的多项式以优化空间
			// Here M becomes samples per day, and a slot holds 30 days' worth. Example: width 1000
			// gives M 2, step 1000/184 = 5, slot 60, margin 40 and 12 hours per point.
			M = calMinMarginMult(multTable, M, 92);
			mStep = mBuffLength / (92 * M);
			mStdFrameSize = M * 30;
			mMaxFrames = 3;
			xLeftMargin = mBuffLength % (92 * M) / 2;
						
			mTimeTag = "1 "+point+"="+averagepre+24/M+" "+hour+averagesuf;
			break;
		case TREND_MODE_6MONTH:
			// One sample per day: 184 days across six 30-day slots.
			mStep = mBuffLength / 184;
			mStdFrameSize = 30;	// 天
			mMaxFrames = 6;
			xLeftMargin = (mBuffLength - mStep*184)/2;
				
			mTimeTag = "1 "+point+"="+averagepre+"24 "+hour+averagesuf;
			break;
		case TREND_MODE_YEAR:
			M = mBuffLength / 366;
			mStdFrameSize = 30;
			
			// Narrower than 366 pixels: one pixel per day, with slots counted as about 30-pixel
			// months. Example: width 700 gives (700/61)*2 = 22 slots, and remainder 29 adds none.
			if(M == 0)
			{
				mStep = 1;
				mMaxFrames = (mBuffLength / 61)*2;
				if(mBuffLength % 61 > 30)// 用户体验优化：当剩余空间宽度大于半个月的宽度时
					mMaxFrames++;
			}
			else
			{
				mStep = M;
				mMaxFrames = 12;
			}
			
			xLeftMargin = (mBuffLength - mStep*366)/2;
			
			mTimeTag = "1 "+point+"="+averagepre+"24 "+hour+averagesuf;
			break;
		}
		
		// Y-axis tags are drawn ending at xLeftMargin, so the margin never drops below the widest
		// tag.
		if(xLeftMargin < mTagWidth)
			xLeftMargin = mTagWidth;
	}
	
	public int getStdFrameSize()
	{
		return mStdFrameSize;
	}
	
	public int getMaxFrames()
	{
		return mMaxFrames;
	}
	
	/**
	 * Becomes true after the first completed draw, when layout values such as mMaxFrames are set.
	 */
	public boolean isReady()
	{
		return mReady;
	}
	
	public void update()
	{
		this.invalidate();
	}
	
    public interface OnTouchCallback
    {
        void onCursorGrab(View view);
        void onMove(View view, boolean isLeft);
    }
    
    public void setTouchCallback(OnTouchCallback touchcallback)
    {
    	mTouchCallback = touchcallback;
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Always returns true, so the view receives the whole gesture through ACTION_UP.
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			int down_x = (int)event.getX();
			touchX_Pre = down_x;
			lastDownX = down_x;
			
			// Pressing within 30 pixels of the cursor starts a 500 ms hold timer; only one timer
			// exists at a time.
			if(touchX_Pre - mCursorX <= 30 && touchX_Pre - mCursorX >= -30)	// 点住游标出现定时
			{	
				if(mTimer == null)
				{
					mTimer = new Timer();
					isRelease = false;
					TimerTask task = new TimerTask()
					{
						public void run()
						{
							// Runs on the Timer's own thread. The grab happens only if the finger
							// is still down and no movement was registered; the timer then
							// discards itself.
							if(isRelease)
								;
							else if(!isMoving 
									&& lastDownX - touchX_Pre <= 30 && lastDownX - touchX_Pre >= -30)// 未发生滑动事件
							{
								if(mTouchCallback != null)
									mTouchCallback.onCursorGrab(TrendWidget.this);
								
								isGrab = true;
							}
							
							mTimer.purge();
							mTimer.cancel();
							mTimer = null;
						}
					};
					mTimer.schedule(task, 500);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int cur_x = (int)event.getX();
			// Example: moving from x 200 to 190 adds 10, i.e. leftward movement counts as
			// positive.
			mMoveCnt += touchX_Pre - cur_x;
			touchX_Pre = cur_x;
			
			if(!isGrab)
			{
				// Ungrabbed drags report a swipe every 40 pixels; isRelease is set so a pending
				// hold timer won't grab.
				if((mMoveCnt >= 40 || mMoveCnt <= -40) && mTouchCallback != null)
				{
					mTouchCallback.onMove(TrendWidget.this, mMoveCnt > 0);
					mMoveCnt = 0;
					isRelease = true;
				}
			}
			else				 // 更新
			{
				// While grabbed, the cursor follows the finger and each move redraws the view.
				mCursorX = touchX_Pre;
				this.invalidate();
			}
			
			if(mMoveCnt >= 5 || mMoveCnt <= -5)	// 避免微小的滑动都被截获
				isMoving = true;
			break;
		case MotionEvent.ACTION_UP:
			touchX_Pre = (int)event.getX();
			mMoveCnt = 0;
			
			// Releasing a grab redraws so the cursor turns red again. Otherwise, a still tap
			// inside the plot moves the cursor to the tap.
			if(isGrab)
			{
				isGrab = false;
				this.invalidate();
			}
			else if(!isMoving && touchX_Pre >= xLeftMargin && touchX_Pre <= xRightMargin)
			{	// 点了趋势线
				mCursorX = touchX_Pre;
				this.invalidate();
			}
			
			isRelease = true;
			isMoving = false;
			break;
		}	
		
		return true;
	}
}
