/*
 * Stand-in for kankan.wheel.widget.OnWheelChangedListener (a wheel widget library, not served).
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	/**
	 * Called when the wheel's current item changes from oldValue to newValue.
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
