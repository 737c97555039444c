/*
 * Draws a scrolling waveform of byte samples over a grid, with time ticks, a label and a
 * description, and turns one-finger drags and two-finger pinches into vertical panning and
 * callbacks. Sizes, the sample buffer and the baseline are fixed on the first onDraw, so
 * replaceWave, appendWave and insertWave do nothing until the view has been drawn once. Each
 * onDraw clips, then draws grid, wave, time ticks, label and description in that order with one
 * shared Paint whose color and text size each step sets again. Horizontal scrolling and zoom are
 * passed to OnTouchCallback; the view itself only moves its Y origin and the description text.
 */
package com.CysaRen.cysaren;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

public class WaveWidget extends View {
    
	/**
	 * Zoom factor 1; setZoomIn reuses the touch-mode constant ZOOM (2) as the doubled factor.
	 */
	private static final int NORMAL = 1;
	private static final int TEXT_SIZE = 20;
	private static final int DESC_TEXT_SIZE = 30;
	private static final int SCALE_TEXT_HEIGHT = 8;
	private static final int SCALE_LINE_HEIGHT = 6;
	/**
	 * Every tenth grid line, counted from the left margin or outward from the baseline, gets the
	 * group color.
	 */
	private static final int CM_COUNT = 10;
	private static final int WAVE_LABEL_X_OFFSET = 25;
	private static final int WAVE_LABEL_Y_OFFSET = 50;
	
	//X轴坐标放大倍数
	private int mXZoomScale;
	//Y轴坐标放大倍数
	private int mYZoomScale;	
	//上一次触摸点
	private Point mPrePoint;
	/**
	 * Canvas of the onDraw call in progress; the draw helpers use it, so they only work during
	 * drawing.
	 */
	private Canvas mCanvas;
	private Paint mPaint;
	private int mWidth;
	private int mHeight;
	
	//Y轴坐标缩放比例	
	private int mYScale;
	/**
	 * Samples per time tick; drawTimeTag marks each sample index that is a multiple of this and
	 * labels it with the quotient.
	 */
	private int mSamplingRate;
	private int mOffset;    //时间刻度起始偏移
	//波形颜色
	private int mWaveColor;
	private int mGridColor;
	private int mGridGroupColor;
	private int mBaseLineColor;
	private int mTextColor;
	private String mStrLabel;
	private String mStrDesc;
	
	private int mXClipMargin;
	private int mYClipMargin;
	private int mXMargin;
	private int mYMargin;
	/**
	 * The Y range and the baseline value; maxV must differ from minV, because onDraw and
	 * setParameters both divide by their difference.
	 */
	private int mYMaxValue;
	private int mBaseValue;
	private int mYMinValue;
	/**
	 * Grid spacing in pixels at zoom 1; onDraw multiplies it by mXZoomScale and uses it for both
	 * directions.
	 */
	private int mGridSpan;
	/**
	 * Pixels per sample at zoom 1.
	 */
	private int mXRatio;
	/**
	 * Scales each sample before it is subtracted from mBaseValue in WaveFCalc.
	 */
	private float mYRatio;
	
	private int mWaveRectWidth;
	private int mWaveRectHeight;
	/**
	 * Set to the plot width, giving one sample slot per pixel.
	 */
	private int mBuffLength;
	private int mGridWidth;
	private int mGridHeight;
	/**
	 * Allocated on the first draw; only the first mWaveLength entries are valid.
	 */
	private byte []mWaveBuff;
	//基线的Y轴坐标
	private int mBaseLine;
	//原点Y坐标
	private int mYOrigin;
	private int mWaveLength = 0;
	private boolean mInitFlag = false;
	
	private boolean mTimeTagVisibility;

	
	/**
	 * X of the description text; it goes negative when a description wider than the plot is
	 * dragged left.
	 */
	private int desDisXOffset;
	private int desStrWidth;
	private OnTouchCallback onTouchCallback = null;
		
	public WaveWidget(Context context) {
		this(context, null);
	}
	
	public WaveWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WaveWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
       this.mPrePoint = new Point(0, 0);
		this.mBaseLine=-1;
       this.mXZoomScale = NORMAL;
       this.mYZoomScale = NORMAL;
       this.mYScale=0;
       this.mSamplingRate=100;
       this.mXClipMargin=0;
       this.mYClipMargin=0;
       this.mXMargin=0;
       this.mYMargin=1;
       this.mYMaxValue=100;
       this.mBaseValue=50;
       this.mYMinValue=0;
       this.desDisXOffset = WAVE_LABEL_X_OFFSET;
       this.desStrWidth = 0;
       this.mGridSpan=1;
       this.mYRatio=1;
       this.mXRatio=1;
		this.mTimeTagVisibility=true;        
		// Set here, so colors passed to setColor before the first draw are kept.
		setDefaultColor();
       mPaint = new Paint(Paint.DITHER_FLAG);
       mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
       mPaint.setAntiAlias(true);
       mPaint.setDither(true);
    }
	
	public interface OnTouchCallback {
		public void onMove(int offset);
		public boolean onZoom(float nRate, int centerX);
	};
	
	public void setOnTouchCallback(OnTouchCallback onTouchCallback)
	{
		this.onTouchCallback = onTouchCallback;
	}
	
	//设置背景颜色
	public void setColor(int waveColor,int gridColor,int gridGroupColor,int baseLineColor,int textColor) {
	
		this.mWaveColor = waveColor;
		this.mGridColor = gridColor;
		this.mGridGroupColor = gridGroupColor;
		this.mBaseLineColor = baseLineColor;
		this.mTextColor=textColor;		
	}	
	private void setTextSize(int size) {
		if (mPaint!=null) {
			mPaint.setTextSize(size);
		}
	}
	
	/**
	 * 0 when idle, otherwise DRAG or ZOOM; set by onTouchEvent.
	 */
	private int mode = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private float startDis = 0;
	private PointF midPoint;

	/**
	 * Returns true only when the scale changed; it does not redraw.
	 */
	public boolean setZoomIn()
	{
		boolean bRet = false;
		if (mXZoomScale != ZOOM) {
        	mXZoomScale = ZOOM;
             mYZoomScale = ZOOM;	
             bRet = true;
		}
		return bRet;
	}
	
	public boolean setNormal()
	{
		boolean bRet = false;
		if (mXZoomScale != NORMAL) {
        	mXZoomScale = NORMAL;
             mYZoomScale = NORMAL;	
             bRet = true;
		}
		return bRet;
	}
	
	public int getZoomScale()
	{
		return mXZoomScale;
	}
	
	public int getNormalScale()
	{
		return NORMAL;
	}
	
	private void setDefaultColor()
    {
		this.mWaveColor = Color.BLACK;
		this.mGridColor = getResources().getColor(R.color.Orange);
		this.mGridGroupColor = Color.RED;
		this.mBaseLineColor = Color.BLUE;
		this.mTextColor = Color.BLUE;
    }

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		mCanvas = canvas;
		if (!this.mInitFlag) {
			this.mWidth = this.getWidth();
	        this.mHeight = this.getHeight();			
			// On the first draw, for example, a 202 px high view with margin 1 and range 0..100,
			// base 50, gives a 200 px plot, mBaseLine = 202 - 2 - 50*200/100 = 100 and mYScale =
			// 200/100 = 2.
			this.mWaveRectHeight=this.mHeight - this.mYMargin*2;
			this.mWaveRectWidth=this.mWidth - this.mXMargin*2;
			this.mBuffLength=mWaveRectWidth;
			this.mWaveBuff = new byte[this.mBuffLength];
			this.mBaseLine=this.mHeight - this.mYMargin*2
				- (this.mBaseValue-this.mYMinValue)*this.mWaveRectHeight/
				(this.mYMaxValue-this.mYMinValue);
			this.mYOrigin=mBaseLine;
			this.mYScale=this.mWaveRectHeight/(this.mYMaxValue-this.mYMinValue);
			// Integer division yields 0 when the value range exceeds the plot height, so it is
			// raised to 1.
			if (this.mYScale==0) {
				this.mYScale=1;
			}
			this.mInitFlag=true;
		}
		mGridWidth = mGridSpan * mXZoomScale;
		mGridHeight = mGridWidth;	
		setClip();
	   drawGrid();
	   drawWave();
	   drawTimeTag();
	   drawLabel(this.mStrLabel);
	   drawDescription(this.mStrDesc);
	}
	
	private void drawLine(int startX, int startY, int endX, int endY) {
		mCanvas.drawLine(startX, startY, endX, endY, mPaint);
	}
	
	private void drawText(String text, int x, int y) {
		mCanvas.drawText(text, x, y, mPaint);
	}
	
	private void setColor(int color) {
		mPaint.setColor(color);
	}
	
	private void setClip() {
		android.graphics.RectF rectF = new android.graphics.RectF(mXClipMargin, mYClipMargin,
				mWidth - 1 - mXClipMargin, mHeight - 1 - mYClipMargin);
		mCanvas.clipRect(rectF);
	}
	
	private void drawGrid() {
		//画竖网格
		int mm_Count = 0;
		// x > 0 skips a line on the view's left edge when the margin is 0.
		for (int x = mXMargin; x < mWaveRectWidth + mXMargin; x += mGridWidth, mm_Count++) {
			if (x > 0) {
				if (0 == mm_Count % CM_COUNT) {
					setColor(mGridGroupColor);
				} else {
					setColor(mGridColor);
				}
				drawLine(x, 0, x, mHeight - 1);
			}
		}		
		//画基线以下的网格
		mm_Count=0;
		// Steps down from the baseline; the baseline itself is skipped here and drawn after both
		// loops.
		for (int y = mBaseLine; y < mHeight - mYMargin; y += mGridHeight, mm_Count++) {				
			if (y == mBaseLine) {
			} else {
					if (0 == mm_Count % CM_COUNT) {
						setColor(mGridGroupColor);
					} else {
						setColor(mGridColor);
					}				
					drawLine(mXMargin, y, mWaveRectWidth + mXMargin - 1, y);
			}
		}
		//画基线以上的网格
		mm_Count=0;
		// Steps up from the baseline toward the top margin, counting lines outward the same way.
		for (int y = mBaseLine; y > mYMargin; y -= (mGridHeight), mm_Count++) {				
			if (y == mBaseLine) {
			} else {
				if (0 == mm_Count % CM_COUNT) {
					setColor(mGridGroupColor);
				} else {
					setColor(mGridColor);
				}								
				drawLine(mXMargin, y, mWaveRectWidth + mXMargin - 1, y);
			}
		}	
		//画基线
		setColor(mGridGroupColor);
		drawLine(mXMargin, mBaseLine, mWaveRectWidth + mXMargin - 1, mBaseLine);
		//画原点
		if(mBaseValue > mYMinValue) {//如果基线刻度大于Y 轴最小刻度值
			setColor(mBaseLineColor);			
			drawLine(mXMargin, mYOrigin,  mWaveRectWidth + mXMargin - 1, mYOrigin);
		}	
	  }
	/**
	 * Maps a sample to a screen y; higher values give smaller y, so they plot higher. If
	 * TypeCast.Byte2UInt returns 30, with ratio 1, base 50, zoom 1, mYScale 2 and origin 100: (50
	 * - 30) * 2 + 100 = 140. The scaled value is truncated to int.
	 */
	private int WaveFCalc(byte v_f) {
		int v_tmp= (int) (TypeCast.Byte2UInt(v_f) * this.mYRatio);
		v_tmp = this.mBaseValue - v_tmp;
		v_tmp *= mYZoomScale*this.mYScale;
		v_tmp += this.mYOrigin;
		return (v_tmp);
	}
	private void drawWave() {
		//画波，该方法在每次Onpaint里面调用
		if(this.mInitFlag){
			// Starts at the newest samples that fit: with 400 slots, zoom 2 and ratio 1, 200 fit,
			// so 350 stored samples start at index 150.
			int i=this.mWaveLength > mBuffLength / (mXZoomScale*this.mXRatio) ? this.mWaveLength
					- mBuffLength / (mXZoomScale*this.mXRatio) : 0;
			setColor(mWaveColor);
			// With fewer than two samples the loop draws nothing and this first value is not used.
			int d_height_pre = WaveFCalc(mWaveBuff[i]);
			int d_height;
			for (int x = 1; x < this.mWaveLength 
					&& x < mBuffLength / (mXZoomScale*this.mXRatio); x++) {				
				d_height = WaveFCalc(mWaveBuff[x + i]);
				// Each segment joins sample x-1 to x, spaced zoom * mXRatio pixels apart from the
				// left margin.
				drawLine((x - 1) * mXZoomScale*this.mXRatio+this.mXMargin, d_height_pre, mXZoomScale*x*this.mXRatio+this.mXMargin, d_height);
				d_height_pre = d_height;
			}
		}
	}
	
	private void drawTimeTag() 
	{

		if(this.mTimeTagVisibility)
		{
			String s_S;
			int s = 0;
			setTextSize(TEXT_SIZE);
			for (int x = mXMargin; x < mWaveRectWidth + mXMargin; x++) {
				// A tick falls on a pixel that starts a sample column whose index plus mOffset is
				// a multiple of the rate; with margin 0, zoom 2, rate 100 and offset 50, x = 100
				// is sample 50, index 100, labelled 1.
				if ((x-mXMargin) % mXZoomScale == 0
						&& ((x-mXMargin) / mXZoomScale + mOffset)
								% mSamplingRate == 0) {
					setColor(mTextColor);
					// The tick rises SCALE_LINE_HEIGHT pixels from the bottom, inside the vertical
					// clip margin.
					drawLine(x, mHeight - mYClipMargin - SCALE_LINE_HEIGHT - 1, x, mHeight
							- mYClipMargin - 1);
					s = (mOffset + x / mXZoomScale) / mSamplingRate;
					s_S = "" + s;
					Rect rect = new Rect();
					mPaint.getTextBounds(s_S, 0, s_S.length(), rect);
					setColor(mTextColor);
					// Centers the number on the tick using its measured width.
					drawText(s_S, x - rect.width() / 2, mHeight - mYClipMargin
							- SCALE_TEXT_HEIGHT);
				}
			}	
		}

		
	}

	private void drawLabel(String label)
	{
		if (label!=null) {
			setTextSize(TEXT_SIZE);
			setColor(mTextColor);
			// The label sits near the bottom left, while drawDescription puts the description near
			// the top at desDisXOffset.
			drawText(label, WAVE_LABEL_X_OFFSET, mHeight - WAVE_LABEL_Y_OFFSET);
		}
	}
	
	private void drawDescription(String desc)
	{
		if (desc!=null) {
			setTextSize(DESC_TEXT_SIZE);
			setColor(mTextColor);
			drawText(desc, this.desDisXOffset, WAVE_LABEL_Y_OFFSET);
		}
	}
	
	/**
	 * Number of samples that fit across the plot at the current zoom and X ratio.
	 */
	public int getShowBuffLength() {
		return (mBuffLength / (mXZoomScale*this.mXRatio));
	}
	/**
	 * Restores zoom 1 and puts the origin back on the baseline; the samples are kept.
	 */
	public void reset() {
		setNormal();
		this.mYOrigin=mBaseLine;
		invalidate();
	}

	public void clear() {
		reset();
		// Set after reset's invalidate, which is fine because the redraw is deferred and then sees
		// a length of 0.
		this.mWaveLength = 0;
	}
	
	public void setParameters(int maxV,int minV,int baseV,int rate,int cx,int cy,int mx,int my,int spn,int xratio,float yratio)
	{
		this.mYMaxValue=maxV;
		this.mYMinValue=minV;
		this.mBaseValue=baseV;
		this.mSamplingRate=rate;
		this.mXClipMargin=cx;
		this.mYClipMargin=cy;
		this.mXMargin=mx;
		this.mYMargin=my;
		//网格大小
		this.mGridSpan=spn;
		this.mXRatio=xratio;
		this.mYRatio=yratio;
		// Uses the height and plot height from the first draw; before it they are 0 and onDraw
		// recomputes this. mYScale and the buffer size are not recomputed here.
		this.mBaseLine=this.mHeight - this.mYMargin*2
				- (this.mBaseValue-this.mYMinValue)*this.mWaveRectHeight/
						(this.mYMaxValue-this.mYMinValue);
		this.mYOrigin=this.mBaseLine;
		
		invalidate();
	}
	
	/**
	 * No invalidate; the change shows on the next redraw.
	 */
	public void setTimeTagVisibility(boolean isVisible) 
	{
		this.mTimeTagVisibility=isVisible;
	}	
	
	public void setOffset(int offset) {
		mOffset = offset;
		invalidate();
	}
		
	public void setLabel(String label) {
		this.mStrLabel=label;
		invalidate();
	}	
	
	/**
	 * desc must not be null, as it is measured at once.
	 */
	public void setDescription(String desc) {
		this.mStrDesc=desc;
		
		setTextSize(DESC_TEXT_SIZE);
		Rect rect = new Rect();
		mPaint.getTextBounds(this.mStrDesc, 0, this.mStrDesc.length(), rect);
		this.desStrWidth = rect.width() + 4;
		this.desDisXOffset = WAVE_LABEL_X_OFFSET ;
		// Wider than the plot: start at 0 so a drag can scroll it. Fits but overflows at offset
		// 25: center it, for example (300 - 290) / 2 = 5 for a 290 px text in a 300 px plot.
		if(desStrWidth > this.mWaveRectWidth)
		{
			this.desDisXOffset = 0;
		}
		else if((desStrWidth+this.desDisXOffset) > this.mWaveRectWidth)
		{	
			this.desDisXOffset = (this.mWaveRectWidth - desStrWidth)/2;
		}
		
		invalidate();
	}

    public void replaceWave(byte []waveBuffer){
    	
    	if (this.mInitFlag) {
    		
            int copyLen = 0;
    		
        	// 长度大于容器
        	copyLen = waveBuffer.length > this.mWaveBuff.length ? this.mWaveBuff.length : waveBuffer.length;
          
        	System.arraycopy(waveBuffer, 0, this.mWaveBuff, 0, copyLen);
        	
        	invalidate();
    	}
    }
    /**
     * 从波的结尾往正方向添加波，满的话去掉之前的波数据
     * @param waveBuffer
     */
	public void appendWave(byte []waveBuffer){
		if (this.mInitFlag) {
			int wl = waveBuffer.length;
			int bl = this.mWaveBuff.length;
			// Chunks that are empty or longer than the whole buffer are ignored.
			if (wl<=0 || wl>bl) {
				return;
			}
			if (this.mWaveLength<bl) {
				if (wl<=bl-this.mWaveLength) {
					System.arraycopy(waveBuffer, 0, this.mWaveBuff, this.mWaveLength, wl);
					this.mWaveLength+=wl;
				} else {
					// Partly fits: keeps the newest old samples and fills the buffer. With 10
					// slots, 7 used and 5 new, old indices 2..6 move to 0..4 and the new data
					// fills 5..9, dropping the oldest 2.
					System.arraycopy(this.mWaveBuff, this.mWaveLength-bl+wl, this.mWaveBuff, 0, bl-wl);
					System.arraycopy(waveBuffer, 0, this.mWaveBuff, bl-wl, wl);
					this.mWaveLength=bl;
				}
			} else {
				// Buffer already full: drop the oldest wl samples and put the new ones at the end.
				System.arraycopy(this.mWaveBuff, wl, this.mWaveBuff, 0, bl-wl);
				System.arraycopy(waveBuffer, 0, mWaveBuff, bl-wl, wl);
			}
			invalidate();
		}
	}
	/**
	 * 插入波，将原来的数据往后移动，有截断
	 * @param waveBuffer
	 */
    public void insertWave(byte []waveBuffer){
		if (this.mInitFlag) {
			int wl = waveBuffer.length;
			int bl = this.mWaveBuff.length;
			if (wl<=0 || wl>bl) {
				return;
			}
			// Shifts existing data right by wl, losing the last wl entries, then puts the new
			// samples at the front; the length is capped at the buffer size.
			System.arraycopy(this.mWaveBuff, 0, this.mWaveBuff, wl, bl-wl);
			System.arraycopy(waveBuffer, 0, this.mWaveBuff, 0, wl);
			this.mWaveLength=this.mWaveLength+wl>bl?bl:this.mWaveLength+wl;
			invalidate();
		}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	// Masking drops the pointer index, so a second finger's down and up match the POINTER
    	// cases.
    	switch (event.getAction() & MotionEvent.ACTION_MASK) {
    	case MotionEvent.ACTION_DOWN:
    		mode = DRAG;
    		mPrePoint.set((int) event.getX(), (int) event.getY());
    		break;
    	case MotionEvent.ACTION_POINTER_DOWN:
    		mode = 0;
    		// A pinch starts only when the fingers are more than 10 px apart; otherwise mode stays
    		// 0 and moves are ignored.
    		startDis = distance(event);
    		if(startDis > 10)
    			mode = ZOOM;
    		break;
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_POINTER_UP:
    		// Lifting any finger ends the gesture; dragging resumes only after a new ACTION_DOWN.
    		mode = 0;
    		break;
    	case MotionEvent.ACTION_MOVE:
    		if (mode == DRAG) {
    			int x = (int) event.getX();
       		 	int y = (int) event.getY();
       		 	if(this.onTouchCallback != null)
       		 	{
       		 		// Previous minus current x, so dragging left gives a positive offset.
       		 		this.onTouchCallback.onMove(this.mPrePoint.x - x);
       		 	}
    			// The description scrolls only when wider than the plot, kept between 0 and plot
    			// width minus its width.
    			if(this.desStrWidth > this.mWaveRectWidth)
       		 	{
    				if(mPrePoint.x < x && this.desDisXOffset < 0)
    				{
    					this.desDisXOffset += (x - mPrePoint.x);
    					if(this.desDisXOffset > 0)
    					{
    						this.desDisXOffset = 0;
    					}
    				}
    				else if(mPrePoint.x > x && (this.desDisXOffset + this.desStrWidth) > this.mWaveRectWidth)
    				{
    					this.desDisXOffset -= (mPrePoint.x - x);
    					if((this.desDisXOffset + this.desStrWidth) <this.mWaveRectWidth )
    					{
							this.desDisXOffset = this.mWaveRectWidth - this.desStrWidth;
    					}
    				}
    			}
    			// Vertical drag moves the origin, clamped between mYMargin and mHeight - mYMargin.
    			this.mYOrigin += y - mPrePoint.y;
    			if(this.mYOrigin<this.mYMargin) {
    				this.mYOrigin = this.mYMargin;
    			}
    			if (this.mYOrigin>this.mHeight-this.mYMargin) {
    				this.mYOrigin = this.mHeight-this.mYMargin;
    			}
    			invalidate();
    			mPrePoint.set(x, y);
    		}else if(mode == ZOOM) {
    			float endDis = distance(event);
    			midPoint= mid(event);
    			if(endDis>10)
    			{
    				if(this.onTouchCallback != null)
    				{
    					// The rate is relative to the distance at pinch start, not the last move,
    					// so it is cumulative for the gesture. The center passed is half the
    					// midpoint x, and the view redraws only when onZoom returns true.
    					float rate = endDis/startDis;
    					if(this.onTouchCallback.onZoom(rate, (int)midPoint.x/NORMAL/2))
    					
    						invalidate();
    				}
    					
    			}
    		}
    		break;
    	}
    	return true;
    }
    
    private static float distance(MotionEvent event) {
    	// Uses only pointers 0 and 1.
    	float x = event.getX(1) - event.getX(0);
    	float y = event.getY(1) - event.getY(0);
    	return FloatMath.sqrt(x * x + y * y);
    }
   
    private static PointF mid(MotionEvent event) {
    	float midx = event.getX(1) + event.getX(0);
    	float midy = event.getY(1) + event.getY(0);
    	return new PointF(midx/2,midy/2);
    }
}
