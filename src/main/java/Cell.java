/**
 * Records which unit ids occupy one grid cell, and returns the cell to TileLevel once its last
 * occupant is released.
 */
public final class Cell
{
	public Cell()
	{
		occupants = new IntList(0);
	}

	protected final void release(int id)
	{
		occupants.remove(id);
		
		if(occupants.count == 0)
			TileLevel.freeCell(index);
	}

	protected final void reset(int index, int h, byte type)
	{
		this.index = index;
		gridIndex = h;
		typeId = type;
		// Clearing count reuses the list without allocating.
		occupants.count = 0;
	}

	public byte typeId;
	public int index;
	public int gridIndex;
	public IntList occupants;
}
