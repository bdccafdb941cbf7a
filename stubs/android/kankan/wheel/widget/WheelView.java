/*
 * Stand-in for kankan.wheel.widget.WheelView (a wheel widget library, not served): a vertical
 * wheel that draws its adapter's items around the current one and is turned by dragging. Each
 * change of the current item, by dragging or by setCurrentItem, is reported to the changing
 * listeners; a drag, or an animated setCurrentItem, is reported to the scrolling listeners when it
 * starts and when it ends.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {

	/** Items drawn: the current one and two on each side. */
	private static final int VISIBLE_ITEMS = 5;

	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCenterPaint = new Paint();
	private WheelViewAdapter mAdapter;
	private int mCurrentItem;
	/** How far the current item is dragged from its rest position, in pixels. */
	private float mOffset;
	private float mLastY;
	private boolean mScrolling;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
				getResources().getDisplayMetrics()));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mCenterPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		mAdapter = adapter;
		mCurrentItem = Math.max(0, Math.min(mCurrentItem, itemsCount() - 1));
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * An index outside the adapter's items is taken to the nearest item.
	 */
	public void setCurrentItem(int index) {
		if (itemsCount() == 0)
			return;
		index = Math.max(0, Math.min(index, itemsCount() - 1));
		if (index == mCurrentItem)
			return;
		int old = mCurrentItem;
		mCurrentItem = index;
		invalidate();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners))
			listener.onChanged(this, old, index);
	}

	/**
	 * Animated, the wheel turns to the item as a scroll: the scrolling listeners hear it start and
	 * end around the change (at once, as no frames are drawn here). Not animated, as above.
	 */
	public void setCurrentItem(int index, boolean animated) {
		index = Math.max(0, Math.min(index, itemsCount() - 1));
		if (!animated || index == mCurrentItem) {
			setCurrentItem(index);
			return;
		}
		for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners))
			listener.onScrollingStarted(this);
		setCurrentItem(index);
		for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners))
			listener.onScrollingFinished(this);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	private int itemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private float itemHeight() {
		return mTextPaint.getTextSize() * 1.8f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float width = mTextPaint.measureText("0000");
		for (int i = 0; i < itemsCount(); i++)
			width = Math.max(width, mTextPaint.measureText(mAdapter.getItemText(i).toString()));
		int w = (int) width + getPaddingLeft() + getPaddingRight() + (int) itemHeight();
		int h = (int) (itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float itemHeight = itemHeight();
		float centerY = getHeight() / 2f;
		canvas.drawRect(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, mCenterPaint);
		float baseline = -(mTextPaint.ascent() + mTextPaint.descent()) / 2;
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			CharSequence text = mAdapter == null ? null : mAdapter.getItemText(mCurrentItem + i);
			if (text == null)
				continue;
			mTextPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(text.toString(), getWidth() / 2f, centerY + i * itemHeight + mOffset + baseline, mTextPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || itemsCount() == 0)
			return false;
		float itemHeight = itemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mScrolling) {
				mScrolling = true;
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners))
					listener.onScrollingStarted(this);
			}
			// Dragging down brings the items above into the middle.
			mOffset += event.getY() - mLastY;
			mLastY = event.getY();
			while (mOffset >= itemHeight / 2 && mCurrentItem > 0) {
				mOffset -= itemHeight;
				setCurrentItem(mCurrentItem - 1);
			}
			while (mOffset <= -itemHeight / 2 && mCurrentItem < itemsCount() - 1) {
				mOffset += itemHeight;
				setCurrentItem(mCurrentItem + 1);
			}
			mOffset = Math.max(-itemHeight / 2, Math.min(itemHeight / 2, mOffset));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mOffset = 0;
			invalidate();
			if (mScrolling) {
				mScrolling = false;
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners))
					listener.onScrollingFinished(this);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				performClick();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
