/*
 * Callbacks for moving a list item between positions and deleting one.
 */
package com.belribex.taskkiller;

public interface DropListener {
	public abstract void drop(int from, int to);
	public abstract void onDeleteClicked(int position);
}
