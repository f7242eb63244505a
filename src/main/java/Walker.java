/**
 * Moves one unit over the tile grid held in TileLevel, with 18 units per tile across and in
 * height. tryMove checks the target tile with findBlocker, claims the new cell and sets a
 * velocity. step, called each tick, then drives advance until the unit reaches a tile edge, which
 * frees the old cell and may start the next step. adjustOffset finds the surface under the unit
 * from tile layers and lower units and applies falling. Per-type settings come from six-byte rows
 * of unitData, and queued script slots run at the end of every step.
 */
public final class Walker
{	
	////////////
	// FIELDS //
	////////////
	// An integer representing the X-coordinate of the unit's
	// position
	public int tileX;
	// An integer representing the Y-coordinate of the unit's
	// position
	public int tileY;
	public int id; 
	/**
	 * 0 while standing and 1 during a move; it also selects the even (standing) or odd (moving)
	 * entries of frameIndices and frameTicks.
	 */
	public int moveState; 
	public IntList pendingSlots = new IntList(
		0);
	public int facing;
	public int lastDir;
	public int speed;
	public int dx;
	public int dy;
	/**
	 * Vertical velocity: tryMove sets it for directions 6 and 7, adjustOffset lowers it by 6 per
	 * call while falling and zeroes it on landing.
	 */
	public int zOffset;
	/**
	 * initialize sets -1, and a negative count only keeps decrementing, so it never triggers the
	 * chaining or the flag reset in advance.
	 */
	public int stepsLeft;
	public int type;
	public int flags;
	/**
	 * Offsets from tileX and tileY run from 0 to 18 and reset to 0 when a move ends.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * Base height on the same 18-per-tile scale; pos plus byte 0 of the type's unitData row is
	 * treated as the unit's top.
	 */
	public int pos;
	/**
	 * During a horizontal move this holds two cells, with index 0 always the cell at tileX, tileY.
	 */
	public byte[] cellSlots;
	public byte[] frameIndices;
	public byte[] frameTicks;
	public byte[] drawIds;
	/**
	 * Six bytes per type, read from type * 6: byte 0 is the height above pos, byte 1 the step-up
	 * allowance, then speed, default flags, layer count and draw id base.
	 */
	public static byte[] unitData;
	public static byte[][] frameSets;
	public static byte[][] paths;

	///////////////
	// FUNCTIONS //
	///////////////
	protected final void initialize(int x, int y, int pos, int id, int type) 
	{
		//reset the positioning of the object
		this.tileX = x;
		this.tileY = y;
		this.pos = pos;
		
		// grab the object's settings
		this.type = type;
		// Type 3, for example, reads unitData[18] to unitData[23].
		int row = this.type * 6;
		this.speed = unitData[row + 2];
		this.flags = unitData[row + 3];
		byte layerCount = unitData[row + 4];
		this.id = id;
		
		// setup data
		this.facing = 0;
		// Two animation entries per drawn layer: even indexes for standing and odd indexes for
		// moving.
		this.frameIndices = new byte[layerCount << 1];
		this.frameTicks = new byte[layerCount << 1];
		this.drawIds = new byte[layerCount];
		
		for(int slot = this.frameTicks.length; --slot >= 0;){
			this.frameIndices[slot] = 0;
			this.frameTicks[slot] = 0;
		}
		
		// setup the draw id data
		this.updateDrawIds();
		this.stepsLeft = -1;
	}

	protected final boolean tryMove(int dir)
	{
		
		// Directions 0 to 3 step +y, +x, -y and -x; 4 means the current facing and 5 its opposite,
		// so facing 1 gives (1 + 2) & 3 = 3; 6 and 7 move only vertically.
		if(dir == 4)
			dir = facing;
		else if(dir == 5)
			dir = facing + 2 & 3;
		
		if(moveState == 1)
			return false;
		
		int stepX = 0;
		int stepY = 0;
		switch(dir)
		{
		case 0:
			stepY = 1;
			break;

		case 1:
			stepX = 1;
			break;

		case 2:
			stepY = -1;
			break;

		case 3:
			stepX = -1;
			break;
		}
		// -999 means blocked or off the grid, otherwise the height to stand at; for 6 and 7 the
		// current tile is checked.
		int blocker = findBlocker(tileX + stepX, tileY + stepY, dir);
		// Units with flag 0x20 ignore a blocked result.
		if(blocker == -999 && (flags & 0x20) == 0)
		{
			return false;
		}
		
		if(type == 0 && zOffset != 0 && zOffset <= 12 && blocker >= pos)
			return false;
		
		switch(dir)
		{
		case 0:
			// For +y and +x the claimed cell goes after the current one; a negative result from
			// placeUnit leaves cellSlots unchanged.
			byte cellId = (byte)TileLevel.placeUnit(id, tileX + (tileY + 1) * TileLevel.width);
			if(cellId >= 0)
				cellSlots = (new byte[] { cellSlots[0], cellId });
			break;

		case 1:
			cellId = (byte)TileLevel.placeUnit(id, tileX + 1 + tileY * TileLevel.width);
			if(cellId >= 0)
				cellSlots = (new byte[] { cellSlots[0], cellId });
			break;

		case 2:
			// For -y and -x the tile coordinate changes at once and the offset counts down from
			// 18, so offsets are always measured from the lower-index tile.
			offsetY = 18;
			cellId = (byte)TileLevel.placeUnit(id, tileX + --tileY * TileLevel.width);
			if(cellId >= 0)
				cellSlots = (new byte[] { cellId, cellSlots[0] });
			break;

		case 3:
			offsetX = 18;
			cellId = (byte)TileLevel.placeUnit(id, --tileX + tileY * TileLevel.width);
			if(cellId >= 0)
				cellSlots = (new byte[] { cellId, cellSlots[0] });
			break;
		}
		// advance treats speed as ticks per tile.
		dx = dy = 0;
		switch(dir)
		{
		case 0:
			dy = speed;
			break;

		case 1:
			dx = speed;
			break;

		case 2:
			dy = -speed;
			break;

		case 3:
			dx = -speed;
			break;

		case 6:
			zOffset = speed;
			break;

		case 7:
			zOffset = -speed;
			break;
		}
		moveState = 1;
		lastDir = dir;
		return true;
	}

	protected final void releaseCells()
	{
		// Releasing can free a cell in TileLevel once it becomes empty.
		int j = cellSlots.length;
		while(--j >= 0) 
			TileLevel.cells[cellSlots[j]].release(id);
		
		cellSlots = new byte[0];
	}

	protected final int findBlocker(int x, int y, int dir) 
	{
		if(x < 0 || y < 0 || x >= TileLevel.width || y >= TileLevel.height)
			return -999;
		
		int i2 = type * 6;
		int j2 = y * TileLevel.width + x;
		// -2 marks a grid entry whose tile type and occupants are held in a Cell found by
		// findCell.
		int cellType = TileLevel.cellGrid[j2];
		int k2 = -999;
		
		if(cellType == -2)
		{
			int l = TileLevel.findCell(j2);
			if(l >= 0)
			{
				Cell cell = TileLevel.cells[l];
				cellType = cell.typeId;
				
				// Units with flag 8 skip unit collision; otherwise every other occupant whose
				// height range overlaps this unit's range is checked.
				if((flags & 8) == 0)
				{
					int l5 = cell.occupants.count;
					while(--l5 >= 0)
					{
						int j6 = cell.occupants.values[l5];
						if(j6 == id)
						{
							continue;
						}
						Walker gameObject = TileLevel.units[j6];
						boolean notBehind = true;
						int diff = pos - gameObject.pos;
						// For example, our pos 10 and their pos 0 with height 18 give diff 10,
						// which lies inside (-ourHeight, 18).
						if(diff > -unitData[i2 + 0] && diff < unitData[gameObject.type * 6 + 0] 
						   && (gameObject.flags & 8) == 0)
						{
							// Pushable units (flag 4) are moved along at our speed, except when a
							// type 0 unit meets a type 22 unit; if the push fails, their top
							// becomes the blocker.
							if((gameObject.flags & 4) != 0 && (type != 0 || type == 0 
						        && gameObject.type != 22))
							{
								// try to push the other unit along in the same direction
								int lastSpeed = gameObject.speed;
								gameObject.speed = speed;
								if(!gameObject.tryMove(dir))
								{
									gameObject.speed = lastSpeed;
									k2 = gameObject.pos + unitData[gameObject.type * 6 + 0];
									// The move is blocked when pos plus the step-up allowance is
									// still below the blocker's top.
									if(pos + unitData[i2 + 1] < k2)
										return -999;
								}
							}
							else if(!notBehind || pos + unitData[i2 + 1] >= gameObject.pos + unitData[gameObject.type * 6 + 0]) 
							{
								// A unit that cannot be pushed can be climbed only when its top is
								// within the allowance.
								k2 = gameObject.pos + unitData[gameObject.type * 6 + 0];
							}
							else
								return -999;
						}
						if(!notBehind)
							return -999;
					}
				}
			}
		}
		
		// Masking maps a negative byte type into 0..255 for indexing the layer tables.
		cellType &= 0xff;
	    if(k2 == -999 && cellType >= 0)
	    {
    		int length = TileLevel.tileLayers[cellType].length;
    		
			// l2 walks up the stack, starting at the tile's base height and adding each layer's
			// thickness from tileInfo byte 3.
			int l2 = TileLevel.tileOffsets[cellType];

			for(int j3 = 0; j3 < length; j3++)
			{
			    int j5 = TileLevel.tileInfo[(TileLevel.tileLayers[cellType][j3] & 0xff) * 6 + 3] & 0xff;
    			byte byte1 = TileLevel.tileInfo[(TileLevel.tileLayers[cellType][j3] & 0xff) * 6 + 4];

			    // A layer that starts at or above our top cannot block, so the blocker found so
			    // far is final.
			    if(l2 >= pos + unitData[i2 + 0])
				    return k2;

    			// Layers of kind -2 (tileInfo byte 4) can be passed through and only add height.
    			if(byte1 != -2)
			    {
				    byte byte2 = TileLevel.tileInfo[(TileLevel.tileLayers[cellType][j3] & 0xff) * 6 + 5];
				    if(byte1 > 0)
				    {
					    // Kinds above 1 are stairs: approached in direction byte 5, or from above
					    // the top, only the first step counts. With thickness 18, kind 3, pos 0
					    // and allowance 6, the blocker is 6 and the move passes; from another side
					    // it is 18 and the move fails.
					    if(byte1 > 1)
					    {
    						if(dir == byte2 || pos >= l2 + j5)
    							k2 = l2 + j5 / byte1;
						    else
							    k2 = l2 + j5;
					    } else
					    {
				    		// Kind 1 blocks up to its full top.
				    		k2 = l2 + j5;
					    }
				    } 
				    else if((byte2 & 8) != 0)
				    {
				        // With bit 8 set in byte 5, the direction comes from the high nibble; the
				        // blocker drops to the layer base when moving in that direction or the one
				        // before it, or from above the top, and otherwise stays as it was.
				        int collide = 1;
					byte byte3 = (byte)(byte2 >> 4);
					if(dir != byte3 && (dir + 1 & 3) != byte3 && pos < l2 + j5)
					    collide = 0;
					if(collide != 0)
					    k2 = l2;
				} 
				else if(dir == byte2 || pos >= l2 + j5)
				    k2 = l2;
				else
				    k2 = l2 + j5;
				// Plain kind-0 layers count from their base when entered in direction byte 5 or
				// from above, and from their top otherwise.
				if(pos + unitData[i2 + 1] < k2)
				    return -999;
			    }
			    l2 += j5;
			}
			// A tile with no solid layer below our top gives -999, which tryMove treats as
			// blocked.
			return k2;
		} else
		{
			return k2;
		}
	    }

	/**
	 * Offsets follow offset = 18 * k / speed, so each tick adds 18 / speed: with dx 6, offsetX
	 * goes 0, 3, 6 and so on up to 18 in six ticks. The ±9 before the truncating division rounds
	 * to the nearest k, and the negative branch counts down the same way, so dx -6 takes 18 to 15
	 * to 12.
	 */
	protected final void advance() 
	{
		boolean arrived = false;
		int i2 = type * 6;
		
		if(dx != 0)
		{
			if(dx > 0)
			{
				offsetX = 18 * ((offsetX * dx + 9) / 18 + 1);
				offsetX /= dx;
			} else
			{
				offsetX = 18 * ((offsetX * dx - 9) / 18 + 1);
				offsetX /= dx;
			}
		} else
		if(dy != 0)
		{
			if(dy > 0)
			{
				offsetY = 18 * ((offsetY * dy + 9) / 18 + 1);
				offsetY /= dy;
			} else
			{
				offsetY = 18 * ((offsetY * dy - 9) / 18 + 1);
				offsetY /= dy;
			}
		} else
		if(zOffset != 0)
		{
			// Vertical moves scale pos by zOffset in the same way.
			int k3 = pos * zOffset;
			if(k3 > 0)
			{
				pos = 18 * ((k3 + 9) / 18 + 1);
				pos /= zOffset;
			} else
			{
				pos = 18 * ((k3 - 9) / 18 + 1);
				pos /= zOffset;
			}
		}
		
		// Horizontal moves end when both offsets are multiples of 18, and vertical moves end when
		// pos is a multiple of 18.
		if(lastDir != 6 && lastDir != 7)
		{
			if(offsetX % 18 == 0 && offsetY % 18 == 0)
			{
				arrived = true;
			}
		} else
		if(pos % 18 == 0)
				arrived = true;
		
		if(arrived)
		{
			// swap the cells if the move is complete
			switch(lastDir)
			{
			// For +y and +x the old cell is slot 0 and the coordinate advances here; for -y and -x
			// it is slot 1 and the coordinate already moved in tryMove. Vertical moves keep
			// cellSlots.
			case 0:
				byte byte1 = cellSlots[0];
				cellSlots = (new byte[] { 
					cellSlots[1] });
				TileLevel.cells[byte1].release(id);
				tileY++;
				break;

			case 1:
				byte1 = cellSlots[0];
				cellSlots = (new byte[] { 
					cellSlots[1] });
				TileLevel.cells[byte1].release(id);
				tileX++;
				break;

			case 2:
			case 3:
				byte1 = cellSlots[1];
				cellSlots = (new byte[] { 
					cellSlots[0] });
				TileLevel.cells[byte1].release(id);
				break;
			}

			offsetY = 0;
			offsetX = 0;
			stepsLeft--;
			// Flag 1 animates while moving: each odd tick entry advances by 4, one frame per
			// facing, and wraps to 0 past the end of its frame set.
			if((flags & 1) != 0)
			{
			    int k5 = frameTicks.length + moveState;
			    do
			    {
			    	k5 -= 2;
			    	if(k5 < 0)
			    		break;
			    	frameTicks[k5] += 4;
			    	if(frameTicks[k5] >= frameSets[frameIndices[k5]].length)
			    		frameTicks[k5] = 0;
			    }while(true);
			    updateDrawIds();
			}
			// moveState must drop to 0 before the chained tryMove, which refuses while it is 1.
			moveState = 0;
			adjustOffset();
			
			// keep trying to move if I still need to
			if(stepsLeft > 0 && !tryMove(lastDir))
				stepsLeft = 0;
			
			// back to normal settings if I'm done moving
			if(stepsLeft == 0 && (flags & 2) == 0)
			{
				// The type's default flags come back unless flag 2 keeps the current ones.
				flags = unitData[i2 + 3];
			}
		} else
		if((flags & 1) != 0)
		{
			int l5 = frameTicks.length + moveState;
			do
			{
				l5 -= 2;
				if(l5 < 0)
					break;
				frameTicks[l5] += 4;
				if(frameTicks[l5] >= frameSets[frameIndices[l5]].length)
					frameTicks[l5] = 0;
			} while(true);
			updateDrawIds();
		}
	}

	/**
	 * For each layer, the frame byte at facing plus tick, in the set chosen by moveState, is added
	 * to unitData byte 5; a frame of -1 hides the layer.
	 */
	protected final void updateDrawIds()
	{
	    int i1 = -1;
	    int j1 = 0;
	    int k1 = frameTicks.length >> 1;
		while(--k1 >= 0)
		{
		    byte byte1 = frameSets[frameIndices[(k1 << 1) + moveState]][facing + frameTicks[(k1 << 1) + moveState]];
		    if(byte1 != -1)
		    	drawIds[k1] = (byte)(unitData[type * 6 + 5] + byte1);
		   	else
		   		drawIds[k1] = -1;
		}
	}

	/**
	 * Queues the slot only when its ByteTable cursor is at the start, rewinding a finished script
	 * first, so a script already running is not added again.
	 */
	protected final void queueSlot(int slot)
	{
		if(TileLevel.scripts[slot].cursor == TileLevel.scripts[slot].rows.length)
			TileLevel.scripts[slot].cursor = 0;
		
		if(TileLevel.scripts[slot].cursor == 0)
			pendingSlots.add(slot, pendingSlots.count);
	}

	/**
	 * Takes the highest surface across the unit's cells and the tops of units below it, then
	 * applies falling or landing. j2 0 is the cell at tileX, tileY, so slopes use the offset in
	 * the other cell and 18 minus the offset in this one.
	 */
	private final void adjustOffset()
	{
	    int newOffset = -999;
	    int i2 = type * 6;
	    
	    int j2 = cellSlots.length;
		while(--j2 >= 0)
		{
			Cell cell = TileLevel.cells[cellSlots[j2]];

			int k2 = cell.typeId & 0xff;
			int i3 = TileLevel.tileLayers[k2].length;
			int tmpOffset = TileLevel.tileOffsets[k2];

			for(int j3 = 0; j3 < i3; j3++)
			{
				int i4 = TileLevel.tileInfo[(TileLevel.tileLayers[k2][j3] & 0xff) * 6 + 3] & 0xff;
	    	    byte byte0 = TileLevel.tileInfo[(TileLevel.tileLayers[k2][j3] & 0xff) * 6 + 4];
			    
			    // A solid layer at or above our top ends this cell's scan; if rising by zOffset
			    // would reach it, the surface is cleared, and setting j2 to -1 stops the cell loop
			    // after this cell's occupant pass.
			    if(tmpOffset >= pos + unitData[i2 + 0] && byte0 != -2)
			    {
			    	// a layer blocks the way up: no surface to stand on
			    	if(tmpOffset < pos + zOffset + unitData[i2 + 0])
			    	{
			    		newOffset = -999;
			    		j2 = -1;
			    	}
			    	break;
			    }

			    if(byte0 != -2)
			    {
					int surface = i4;
				    byte byte1 = TileLevel.tileInfo[(TileLevel.tileLayers[k2][j3] & 0xff) * 6 + 5];
    				// Kind 0 is a ramp whose surface grows with the offset along direction byte 5;
    				// thickness 18 and offsetX 9 give 9. Bit 8 first remaps the direction against
    				// lastDir, and directions off the axis keep the full thickness.
    				if(byte0 == 0)
				    {
					    if((byte1 & 8) != 0)
					    {
							byte1 = (byte)(byte1 >> 4);
							if((lastDir & 1) == (byte1 & 1))
							{
							    if(lastDir != byte1)
							    	byte1 ^= 1;
							} else
							if(((lastDir + 1) & 3) == byte1)
							    byte1 ^= 1;
						}
						if((lastDir & 1) == (byte1 & 1))
						{
						    switch(byte1)
						    {
						    case 0:
						    	if(j2 != 0)
						    		surface = i4 * offsetY / 18;
						    break;

						    case 1:
						    	if(j2 != 0)
						    		surface = i4 * offsetX / 18;
						    break;

						    case 2:
						    	if(j2 == 0)
						    		surface = i4 * (18 - offsetY) / 18;
						    break;

						    case 3:
						    	if(j2 == 0)
						    		surface = i4 * (18 - offsetX) / 18;
						    break;
						    }
					    }
				    }    				
				    else if(byte0 != 1 && (lastDir & 1) == (byte1 & 1))
				    {
				        // Stairs rise in byte0 equal steps: thickness 18, kind 3 and offsetY 7
				        // give 6 * ((7 - 1) / 6 + 1) = 12.
				        switch(byte1)
					    {
					    case 0:
					    	if(j2 != 0)
					    		surface = (i4 / byte0) * ((offsetY - 1) / (18 / byte0) + 1);
					    break;
	
					    case 1:
					    	if(j2 != 0)
					    		surface = (i4 / byte0) * ((offsetX - 1) / (18 / byte0) + 1);
						break;
	
					    case 2:
					    	if(j2 == 0)
					    		surface = (i4 / byte0) * ((18 - offsetY - 1) / (18 / byte0) + 1);
					    break;
	
					    case 3:
					    	if(j2 == 0)
					    		surface = (i4 / byte0) * ((18 - offsetX - 1) / (18 / byte0) + 1);
					    break;
					    }
				    }
				    if(tmpOffset + surface > newOffset)
				    	newOffset = tmpOffset + surface;
			    }
			    tmpOffset += i4;
			}
			// Lower units in the same cell can support this one; the scan stops at the first unit
			// whose base is above our top.
			if((flags & 8) == 0)
			{
				int k3 = cell.occupants.count;
				for(int l3 = 0; l3 < k3; l3++)
				{
					int l2 = cell.occupants.values[l3];
					if(l2 == id)
					{
						continue;
					}
					Walker gameObject = TileLevel.units[l2];
					
					if((gameObject.flags & 8) != 0)
						continue;
					
					if(gameObject.pos > pos + unitData[i2 + 0])
						break;
					
					// Footprints overlap when, on each axis, the tiles match or the unit on the
					// higher tile has the smaller offset.
					if(((gameObject.tileX >= tileX) || (gameObject.offsetX > offsetX)) && ((gameObject.tileX <= tileX) || (gameObject.offsetX < offsetX)) && ((gameObject.tileY >= tileY) || (gameObject.offsetY > offsetY)) && ((gameObject.tileY <= tileY) || (gameObject.offsetY < offsetY)))
					{
						int objAltitude = gameObject.pos + unitData[gameObject.type * 6 + 0];
						if(pos > gameObject.pos && objAltitude > newOffset)
							newOffset = objAltitude;
					}
				}
			}
		}
		// Without flag 0x20 each call lowers zOffset by 6 and moves pos by it, snapping to the
		// surface once pos reaches it: pos 20 over surface 18 becomes 14, then 18 with zOffset 0.
		// With no surface only zOffset changes.
		if((flags & 0x20) == 0)
		{
		    if(newOffset == -999)
		    {
			    zOffset -= 6;
		    } else
		    {
			    if(newOffset <= pos)
			    {
				    zOffset -= 6;
				    pos += zOffset;
			    }
			    if(newOffset >= pos)
			    {
				    pos = newOffset;
				    zOffset = 0;
			    }
		    }
		}
	}

	/**
	 * Checks the tile in front of facing. Mode 0 returns its grid index if it holds layer target,
	 * mode 3 if its tile type equals target; modes 1 and 2 return an overlapping occupant whose
	 * type or id equals target. Otherwise, or off the grid, it returns -1.
	 */
	protected final int findNeighbor(int mode, int target)
	{
		int i2 = type * 6;
		int j2 = 0;
		int l2 = tileX;
		int i3 = tileY;
		switch(facing)
		{
		case 0:
			i3++;
			break;

		case 1:
			l2++;
			break;

		case 2:
			i3--;
			break;

		case 3:
			l2--;
			break;
		}
		if(l2 < 0 || i3 < 0 || l2 >= TileLevel.width || i3 >= TileLevel.height)
		{
			return -1;
		}
		Cell cell = null;
		int j3 = i3 * TileLevel.width + l2;
		byte byte0 = TileLevel.cellGrid[j3];
		
		switch(mode)
		{
			case 0: //TILE
				if(byte0 == -2)
					byte0 = TileLevel.cells[TileLevel.findCell(j3)].typeId;
				
				if(byte0 >= 0)
				{
					int j5 = TileLevel.tileLayers[byte0].length;
					
					for(int k5 = 0; k5 < j5; k5++)
					{
						if((TileLevel.tileLayers[byte0][k5] & 0xff) == 
								target)
						{
							return j3;
						}
					}
				}
			break;
	
			case 1: //OBJECT
			case 2: //OBJECT
				if(byte0 != -2)
					break;
				
				cell = TileLevel.cells[TileLevel.findCell(j3)];
				int l3 = cell.occupants.count;
				
				do {
					if(--l3 < 0)
						break;
					j2 = cell.occupants.values[l3];
					Walker gameObject = TileLevel.units[j2];
					// The heights overlap when their base lies within our span, or their top lies
					// inside it below our top.
					if((pos <= gameObject.pos && pos + unitData[i2 + 0] > gameObject.pos)  
					      || (pos < gameObject.pos + unitData[gameObject.type * 6 + 0] && 
							  pos + unitData[i2 + 0] > gameObject.pos + 
							  unitData[gameObject.type * 6 + 0]))
					{
						switch(mode)
						{
							case 1:
								if(gameObject.type == target)
									return j2;
								break;
							case 2:
								if(j2 == target)
									return j2;
								break;
						}
					}
				} while(true);
				
				return -1;
	
			case 3:
				if(byte0 == -2)
					byte0 = TileLevel.cells[TileLevel.findCell(j3)].typeId;
				
				if(byte0 == target)
					return j3;
				break;
		}
		return -1;
	}

	/**
	 * Looks on the current tile. Mode 0 returns 0 if the unit stands exactly on top of the layer
	 * target; modes 1 and 2 return a unit whose height overlaps.
	 */
	protected final int findOccupant(int mode, int target)
	{
		int i2 = type * 6;
		int j2 = tileY * TileLevel.width + tileX;
		
		// Only shared cells (grid value -2) are searched, through slot 0, which is this tile.
		if(TileLevel.cellGrid[j2] == -2)
		{
			if(cellSlots.length <= 0)
				return -1;
			
			Cell cell = TileLevel.cells[cellSlots[0]];
			switch(mode)
			{
				case 0: // check tile
                    byte byte1 = cell.typeId;
                    if(byte1 >= 0)
                    {
                        int k2 = byte1 & 0xff;
                        int l2 = TileLevel.tileLayers[k2].length;
                        int i3 = TileLevel.tileOffsets[k2];
                        int j3 = 0;
                        do
                        {
                            // The scan stops at a layer that starts at or above our top; mode 0
                            // needs the target layer's top to equal pos exactly.
                            if(j3 >= l2 || i3 >= pos + 
                                       unitData[i2 + 0])
                                break;
                            int k3 = TileLevel.tileLayers[k2][j3] & 0xff;
                            if(k3 == target && 
                                   i3 + TileLevel.tileInfo[k3 * 6 + 3] == pos)
                                return 0;
                            i3 += TileLevel.tileInfo[k3 * 6 + 3] & 0xff;
                            j3++;
                        } while(true);
                    }
                    break;

                case 1:
				case 2:
					if(cell.occupants.count > 1)
					{
						int l3 = cell.occupants.count;
						int j4 = 0;
						do
						{
							if(--l3 < 0)
								break;
							j4 = cell.occupants.values[l3];
							if(id == j4)
								continue;
							Walker gameObject = TileLevel.units[j4];
							if(mode == 1 && gameObject.type != 
									target || mode == 2 && 
									j4 != target)
								continue;
							// Uses the same footprint test as adjustOffset, then a height test
							// that is inclusive at both ends, unlike the strict one in
							// findBlocker.
							if(tileX == gameObject.tileX || 
									(tileX < gameObject.tileX ? 
									offsetX > gameObject.offsetX : 
									offsetX < gameObject.offsetX))
							{
								if(tileY == gameObject.tileY || 
										(tileY < gameObject.tileY ? 
										offsetY > gameObject.
										offsetY : offsetY < 
										gameObject.offsetY))
								{
									int i5 = pos - gameObject.pos;
									if(i5 >= -unitData[i2 + 0] && 
											i5 <= unitData[gameObject.type * 6 + 0])
									{
										return j4;
									}
								}
							}
						} while(true);
					}
					break;
			}
		}
		return -1;
	}

	/**
	 * A standing unit animates its even entries only with flag 2 but always refreshes its draw
	 * ids. A moving unit runs advance and then adjustOffset, so on a tick that ends a move
	 * adjustOffset runs twice. Queued scripts then run from the last queued to the first.
	 */
	protected final void step()
	{
		int i;
		switch(moveState)
		{
			case 0:
				if((flags & 2) != 0)
				{
					i = frameTicks.length + moveState;
					do
					{
						i -= 2;
						if(i < 0)
							break;
						frameTicks[i] += 4;
						if(frameTicks[i] >= frameSets[frameIndices[i]].length)
							frameTicks[i] = 0;
					} while(true);
				}
				updateDrawIds();
			break;

			case 1:
				advance();
				adjustOffset();
			break;
		}
		i = pendingSlots.count;
		do
		{
			if(--i < 0)
				break;
			TileLevel.runScript(id, TileLevel.scripts[pendingSlots.values[i]]);
		} while(true);
	}
}
