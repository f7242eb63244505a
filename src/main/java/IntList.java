/**
 * A growable list of ints; count is the number of values in use at the front of values.
 */
public final class IntList
{
	public IntList(int capacity)
	{
		values = new int[capacity];
	}

	/**
	 * Inserts value at index, moving the later values up by one.
	 */
	public final void add(int value, int index)
	{
		// Grows by four when full, so even capacity 0 works. index must lie in 0 to count.
		if(count == values.length)
		{
			int[] old = values;
			values = new int[old.length + 4];
			System.arraycopy(old, 0, values, 0, count);
		}

		System.arraycopy(values, index, values, index + 1, count - index);
		values[index] = value;
		count++;
	}

	/**
	 * Removes the first occurrence of value, if any.
	 */
	public final void remove(int value)
	{
		for(int i = 0; i < count; i++)
		{
			if(values[i] == value)
			{
				// count drops first, so count - 1 - i values move down; the slots past count keep
				// stale values.
				System.arraycopy(values, i + 1, values, i, --count - i);
				return;
			}
		}
	}

	public int[] values;
	public int count;
}
