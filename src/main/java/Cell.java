public final class Cell
{
	public Cell()
	{
		occupants = new IntList(0);
	}

	protected final void release(int id)
	{
		// The cell is given back to the engine when its last occupant leaves.
		occupants.remove(id);
		
		if(occupants.size == 0)
			Engine.freeCell(index);
	}

	protected final void reset(int index, int h, byte type)
	{
		this.index = index;
		height = h;
		typeId = type;
		// Clearing size reuses the list without allocating.
		occupants.size = 0;
	}

	public byte typeId;
	public int index;
	public int height;
	public IntList occupants;
}
