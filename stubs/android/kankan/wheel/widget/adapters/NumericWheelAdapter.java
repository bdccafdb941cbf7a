/*
 * Stand-in for kankan.wheel.widget.adapters.NumericWheelAdapter (a wheel widget library, not
 * served): the whole numbers from min to max, one item each.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter implements WheelViewAdapter {

	private final int mMin;
	private final int mMax;

	/**
	 * The context is not needed: the wheel draws the items itself.
	 */
	public NumericWheelAdapter(Context context, int min, int max) {
		mMin = min;
		mMax = max;
	}

	@Override
	public int getItemsCount() {
		return mMax - mMin + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount())
			return null;
		return String.valueOf(mMin + index);
	}
}
