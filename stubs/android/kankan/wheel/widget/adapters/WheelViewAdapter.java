/*
 * Stand-in for kankan.wheel.widget.adapters.WheelViewAdapter (a wheel widget library, not
 * served): the items a WheelView shows.
 */
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {
	int getItemsCount();

	/**
	 * The text of the item at index, null outside 0..getItemsCount()-1.
	 */
	CharSequence getItemText(int index);
}
