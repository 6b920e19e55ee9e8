/**
 * A list of ints of a fixed capacity: a stack for the menu's back history, and the race view's
 * sprite lists.
 */
public final class MarkerList {
	public int[] positions;
	public int count;

	public MarkerList(int capacity) { positions = new int[capacity]; }

	public final void push(int value) { positions[count++] = value; }

	public final int pop() { return positions[--count]; }

	/** Puts value at index, moving the later entries up. */
	public final void insert(int value, int index) {
		System.arraycopy(positions, index, positions, index + 1, count - index);
		positions[index] = value;
		count++;
	}

	public final void clear() { count = 0; }
}
