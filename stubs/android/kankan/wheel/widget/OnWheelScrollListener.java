/*
 * Stand-in for kankan.wheel.widget.OnWheelScrollListener (a wheel widget library, not served).
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	/** A finger started dragging the wheel. */
	void onScrollingStarted(WheelView wheel);

	/** The finger let the wheel go; it rests on its current item. */
	void onScrollingFinished(WheelView wheel);
}
