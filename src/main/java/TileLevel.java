/*
 * Loads a level from resource streams into static tables, draws it, and runs the bytecode scripts
 * that drive its units and camera. Unit type data and part images come from loadUnitData and
 * loadSpriteSheet, a stage's tile stacks and sheets from loadSprites, frame sets, opcode sizes and
 * scripts from loadTables, then the grid, units, paths and level scripts from loadLevel;
 * loadScripts needs commandSizes, and loadLevel needs tileLayers, tileOffsets and tileInfo already
 * set. Grid squares holding units are marked -2 in cellGrid and backed by a Cell from a fixed pool
 * that findCell, placeUnit and freeCell maintain and that both draw methods and the line-of-sight
 * opcode read. drawUnits renders the isometric view around the focused unit or the cursor,
 * drawTerrain a minimap of 3-pixel squares, and runScript steps one ByteTable per call through the
 * shared scratch registers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLevel {
   /**
    * Only its class is used, to open the level resource in loadLevel.
    */
   public static Assets canvas;
   /**
    * Indexed by unit number; occupant lists, focusUnit and script operands all refer to units by
    * this index.
    */
   public static Walker[] units;
   /**
    * Units' pendingSlots store positions in this array, so appendScript only adds at the end and
    * resizeScripts empties every pendingSlots list when it truncates.
    */
   public static ByteTable[] scripts = new ByteTable[0];
   /**
    * One array of sheet images per stage, indexed by Assets.stage - 1; once filled, loadSprites
    * reuses it without reading the images again.
    */
   public static Image[][] spriteSheets = new Image[4][];
   /**
    * Sheets of the stage loaded last; a tile layer record names an image in it by its byte 0.
    */
   public static Image[] currentSprites;
   /**
    * Unit part images indexed by draw id, 170 slots, filled by loadSpriteSheet; spriteMeta holds
    * three bytes for each of the same ids.
    */
   private static Image[] imageCache;
   /**
    * 3x3 minimap icons cut from one vertical strip by loadOverlay.
    */
   public static Image[] overlayImages;
   /**
    * Extra screen rows drawUnits walks beyond its 22, so stacks standing below the screen still
    * reach into view; loadLevel starts it at -999 so any measured tile raises it.
    */
   private static int maxLayer;
   /**
    * Six-byte layer records: byte 0 sprite index (negative draws nothing), 1 x offset, 2 y offset,
    * 3 height read as unsigned.
    */
   public static byte[] tileInfo;
   /**
    * For each tile type, the tileInfo record numbers of its layers from the bottom up.
    */
   public static byte[][] tileLayers;
   /**
    * Height under each tile type's lowest layer.
    */
   public static byte[] tileOffsets;
   /**
    * Per-stage copies filled by loadSprites at index Assets.stage - 1, so up to four stages stay
    * loaded at once.
    */
   public static byte[][][] stageTileLayers = new byte[4][][];
   public static byte[][] stageTileOffsets = new byte[4][];
   public static byte[][] stageTileInfo = new byte[4][];
   /**
    * Fixed pool; a grid square holding units gets one slot, and the Cell keeps the terrain byte
    * cellGrid held before it was marked -2.
    */
   public static Cell[] cells;
   /**
    * Slots in use, counting released slots in the middle, which have gridIndex below 0 and are
    * reused before the count grows.
    */
   public static int cellCount;
   public static int width;
   public static int height;
   /**
    * Grid index change for one step of +1 x and -1 y, the direction drawUnits walks along a screen
    * row: 1 - width.
    */
   private static int rowStepBack;
   /**
    * Grid index change from the end of one screen row to the start of the next, 7 * width - 6 for
    * rows of 6 and of 7 tiles alike; width 20 gives 134.
    */
   private static int rowSkip;
   /**
    * One byte per square: a tile type, -1 for nothing, or -2 when a Cell holds the square's tile
    * and its occupants.
    */
   public static byte[] cellGrid;
   private static int pendingCount;
   /**
    * Set by opcode 13; -1 means none.
    */
   public static int selectedUnit;
   /**
    * Three bytes per draw id: x offset, height, and a y shift added to the parts drawn after it.
    */
   private static byte[] spriteMeta;
   /**
    * Camera position in fine units, 18 per tile, used by drawUnits while focusUnit is negative;
    * cursorZ is a height.
    */
   public static int cursorX;
   public static int cursorY;
   public static int cursorZ;
   /**
    * Unit the camera centres on, or -1 to use the cursor instead.
    */
   public static int focusUnit;
   /**
    * Operand byte count for each opcode, read by loadTables; loadScripts uses it to split the byte
    * stream into rows.
    */
   private static byte[] commandSizes;
   /**
    * Working reference reused by several methods; its value carries no meaning between calls.
    */
   private static Walker currentUnit;
   /**
    * Unit running the current script, substituted for operand 254 by resolveOperand.
    */
   private static int selfIndex;
   // One generator for the scripts' random opcode, so draws in the same millisecond differ
   private static final Random random = new Random();

   static {
      // The whole pool is built once; placeUnit hands slots out through Cell.reset, so no Cell
      // objects are created later.
      cells = new Cell[128];
      cellCount = 0;
      pendingCount = 0;
      selectedUnit = -1;
      int slot = cells.length;

      while(--slot >= 0) {
         cells[slot] = new Cell();
      }

   }

   /**
    * Scans the slots in use from the top down and returns the one whose gridIndex matches, or -1;
    * released slots hold a negative gridIndex so they never match a real square.
    */
   protected static final int findCell(int gridIndex) {
      int slot = cellCount;

      while(--slot >= 0) {
         if(cells[slot].gridIndex == gridIndex) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Adds a unit to the occupant list of the Cell at gridIndex, creating that Cell first if
    * needed, and returns its slot, or -1 when the unit is already listed there.
    */
   protected static final int placeUnit(int unitIndex, int gridIndex) {
      int slot = findCell(gridIndex);
      if(slot < 0) {
         boolean reused = false;
         int free = cellCount;

         // reuse a released cell slot before growing the list
         while(--free >= 0) {
            if(cells[free].gridIndex < 0) {
               slot = free;
               // reset receives the square's current terrain byte so freeCell can write it back
               // later.
               cells[slot].reset(slot, gridIndex, cellGrid[gridIndex]);
               reused = true;
               break;
            }
         }

         if(!reused) {
            slot = cellCount++;
            cells[slot].reset(slot, gridIndex, cellGrid[gridIndex]);
         }

         // Marks the square so the draw and line-of-sight code look up the Cell instead of reading
         // a tile type.
         cellGrid[gridIndex] = -2;
      }

      currentUnit = units[unitIndex];
      int base = currentUnit.pos;
      byte unitHeight = Walker.unitData[currentUnit.type * 6 + 0];
      // insertAt starts at the end and is overwritten on every occupant that must be drawn after
      // this unit; since the scan runs downward, it ends at the smallest such index.
      int insertAt = cells[slot].occupants.count;
      int other = insertAt;

      // keep occupants sorted so that lower units are drawn first
      while(--other >= 0) {
         int otherIndex = cells[slot].occupants.values[other];
         if(otherIndex == unitIndex) {
            return -1;
         }

         // Same base: an occupant not flagged 8 goes after this unit when it lies further in x or
         // y; the height comparison below is skipped for this case.
         int otherBase = units[otherIndex].pos;
         if(otherBase == base) {
            if((units[otherIndex].flags & 8) == 0 && (units[otherIndex].tileX > currentUnit.tileX || units[otherIndex].tileY > currentUnit.tileY)) {
               insertAt = other;
            }
            continue;
         }

         // Different base: an occupant whose top, base plus unitData byte 0, is above this unit's
         // top goes after it. Base 10 height 20 against an occupant at base 0 height 40 gives 40 >
         // 30, so this unit is inserted before it.
         if(otherBase + Walker.unitData[units[otherIndex].type * 6 + 0] > base + unitHeight) {
            insertAt = other;
         }
      }

      cells[slot].occupants.add(unitIndex, insertAt);
      return slot;
   }

   /**
    * Writes the kept terrain byte back into cellGrid and frees the slot; cellCount shrinks only
    * when the last slot is freed, so a freed slot in the middle stays in range for reuse by
    * placeUnit.
    */
   protected static final void freeCell(int slot) {
      cellGrid[cells[slot].gridIndex] = cells[slot].typeId;
      cells[slot].gridIndex = -1;
      if(slot == cellCount - 1) {
         --cellCount;
      }

   }

   /**
    * Keeps the first count scripts and drops the rest; count must not exceed the current length.
    * Every unit's pendingSlots is emptied, since its entries are positions in scripts that may no
    * longer exist.
    */
   protected static final void resizeScripts(int count) {
      ByteTable[] old = scripts;
      scripts = new ByteTable[count];
      int index = count;

      while(--index >= 0) {
         scripts[index] = old[index];
      }

      if(units != null) {
         int unit = units.length;

         while(--unit >= 0) {
            units[unit].pendingSlots = new IntList(0);
         }
      }

      System.gc();
   }

   /**
    * Grows scripts by one and puts table last, so positions already held in pendingSlots stay
    * valid.
    */
   private static final void appendScript(ByteTable table) {
      int length = scripts.length;
      ByteTable[] old = scripts;
      length = length + 1;
      scripts = new ByteTable[length];

      for(int index = 0; index < length - 1; ++index) {
         scripts[index] = old[index];
      }

      scripts[length - 1] = table;
   }

   /**
    * Reads count unit part images into imageCache and spriteMeta from id first on, and returns
    * count; the leading int is the byte length of the four-byte headers. When imageCache[first] is
    * already set, nothing past that int is read, so the stream is left at the headers.
    */
   protected static final int loadSpriteSheet(DataInputStream stream, int first) throws IOException {
      int count = stream.readInt() / 4;
      if(spriteMeta == null) {
         // 510 bytes is three for each of the 170 image slots.
         spriteMeta = new byte[510];
         imageCache = new Image[170];
      }

      if(imageCache[first] == null) {
         boolean[] repeated = new boolean[count];

         int index;
         for(index = 0; index < count; ++index) {
            spriteMeta[(first + index) * 3] = stream.readByte();
            spriteMeta[(first + index) * 3 + 1] = stream.readByte();
            // Bit 0 of the third header byte marks an image built by mirroring rather than read
            // from a new packet; the fourth byte goes into meta slot 2.
            if((stream.readByte() & 1) != 0) {
               repeated[index] = true;
            }

            spriteMeta[(first + index) * 3 + 2] = stream.readByte();
         }

         Assets.readPngTemplate(stream);
         byte[] data = new byte[0];

         for(index = 0; index < count; ++index) {
            System.gc();
            if(repeated[index]) {
               // data is still the last packet read, so a mirrored image is made from the bytes of
               // the most recent image read from the stream.
               imageCache[first + index] = Assets.createMirroredImage(data);
            } else {
               data = Assets.readPacket(stream);
               imageCache[first + index] = Image.createImage(data, 0, data.length);
            }
         }
      }

      System.gc();
      return count;
   }

   protected static final void loadUnitData(DataInputStream stream) throws IOException {
      // Rounds the byte length down to whole six-byte type records; byte 0 of each is the height
      // used for stacking and camera height.
      Walker.unitData = new byte[stream.readInt() / 6 * 6];
      stream.readFully(Walker.unitData);
      System.gc();
   }

   protected static final void loadOverlay(DataInputStream stream, int count) throws IOException {
      // Icon i is copied from rows 3i to 3i + 2 of the strip by drawing the strip shifted up; for
      // i = 2 it is drawn at y = -6.
      overlayImages = new Image[count];
      Image strip = Assets.readImage(stream);

      for(int index = 0; index < count; ++index) {
         overlayImages[index] = Image.createImage(3, 3);
         overlayImages[index].getGraphics().drawImage(strip, 0, -index * 3, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Reads a stage's tile types, layer records and sheet images into the slots for Assets.stage -
    * 1 and makes them current. Image reading is skipped when that stage's sheets exist, but the
    * tile tables are read again each time. With recolor set, sheet 0's palette has colours from
    * Assets.tileColors replaced and is then written into every sheet.
    */
   protected static final void loadSprites(DataInputStream stream, boolean recolor) throws IOException {
      // Section length, not needed because the count byte follows.
      stream.readInt();
      int count = stream.read();
      int level = Assets.stage - 1;
      stageTileLayers[level] = new byte[count][];
      stageTileOffsets[level] = new byte[count];

      for(int index = 0; index < count; ++index) {
         stageTileOffsets[level][index] = stream.readByte();
         // Stored offsets are scaled by 3/2, the same factor applied to unit z in loadLevel; e.g.
         // 10 becomes 15.
         stageTileOffsets[level][index] = (byte)(stageTileOffsets[level][index] * 3 >> 1);
         // Each tile type then lists its layers as record numbers, one byte each.
         int length = stream.read();
         stageTileLayers[level][index] = new byte[length];
         stream.readFully(stageTileLayers[level][index]);
      }

      int entries = stream.readInt() / 6;
      stageTileInfo[level] = new byte[entries * 6];
      stream.readFully(stageTileInfo[level]);
      if(spriteSheets[level] == null) {
         Assets.readPngTemplate(stream);
         int sheetCount = 0;
         int entry = entries;

         // The sheet count is one more than the largest sheet index in byte 0 of any record;
         // indexes 0, 3 and 1 give 4 sheets.
         while(--entry >= 0) {
            byte sheet = stageTileInfo[level][entry * 6 + 0];
            if(sheet >= sheetCount) {
               sheetCount = sheet;
            }
         }

         ++sheetCount;
         spriteSheets[level] = new Image[sheetCount];
         System.gc();
         byte[] palette = new byte[0];

         for(int sheet = 0; sheet < sheetCount; ++sheet) {
            byte[] data = Assets.readPacket(stream);
            if(recolor) {
               if(sheet == 0) {
                  // palette is read only from sheet 0 and written into each later sheet as well,
                  // so all sheets take its recoloured colours.
                  palette = Assets.readPalette(data, 8);
                  // pos starts at the last palette byte and steps back three at a time over
                  // triplets; byte pos - 2 is the high part and pos the low part of the 24-bit
                  // colour compared.
                  int pos = palette.length + 2;

                  // swap palette colours found in the key table for their replacements
                  while((pos -= 3) > 0) {
                     // tileColors is read in pairs from the end: the odd entry is the colour to
                     // match, the entry before it the replacement.
                     int key = Assets.tileColors.length + 1;

                     while((key -= 2) > 0) {
                        if((palette[pos] & 255) + ((palette[pos - 1] & 255) << 8) + ((palette[pos - 2] & 255) << 16) == Assets.tileColors[key]) {
                           int color = Assets.tileColors[key - 1];
                           palette[pos] = (byte)color;
                           palette[pos - 1] = (byte)(color >> 8);
                           palette[pos - 2] = (byte)(color >> 16);
                        }
                     }
                  }
               }

               Assets.writePalette(data, palette);
            }

            spriteSheets[level][sheet] = Image.createImage(data, 0, data.length);
            System.gc();
         }
      }

      currentSprites = spriteSheets[level];
   }

   /**
    * Reads the frame set tables, then the opcode size table, then scripts from the same stream;
    * commandSizes has to be in place before loadScripts splits rows.
    */
   protected static final void loadTables(DataInputStream stream) throws IOException {
      stream.readInt();
      int count = stream.read();
      Walker.frameSets = new byte[count][];

      for(int index = 0; index < count; ++index) {
         // Each frame set's length byte counts four-byte entries.
         Walker.frameSets[index] = new byte[stream.read() << 2];
         stream.readFully(Walker.frameSets[index]);
      }

      commandSizes = new byte[stream.readInt()];
      stream.readFully(commandSizes);
      loadScripts(stream);
   }

   /**
    * Appends scripts read from a byte stream. total counts bytes; read advances once per opcode in
    * the loop header and once per id or operand byte inside.
    */
   protected static final void loadScripts(DataInputStream stream) throws IOException {
      int total = stream.readInt();
      // current starts at the last existing script, so new scripts are placed after the ones
      // already loaded.
      int current = scripts.length - 1;

      for(int read = 0; read < total; ++read) {
         byte opcode = stream.readByte();
         if(opcode == 0) {
            // opcode 0 starts a new script, followed by its id
            ++current;
            byte id = stream.readByte();
            ++read;
            appendScript(new ByteTable(id));
            // Row 0 of every script is this one-byte placeholder; runScript starts execution at
            // row 1.
            scripts[current].append(new byte[]{(byte)0});
         } else {
            // A row is the opcode plus commandSizes[opcode] operand bytes; size 3 makes a 4-byte
            // row.
            int size = commandSizes[opcode] & 255;
            byte[] command = new byte[size + 1];
            command[0] = opcode;
            int index = 1;

            while(index < size + 1) {
               command[index] = stream.readByte();
               ++index;
               ++read;
            }

            scripts[current].append(command);
         }
      }

      System.gc();
   }

   /**
    * Loads level levelNumber from resource name: skips the earlier levels, then reads grid, units,
    * paths and scripts in that order. Cells are rebuilt from an empty count as units are placed.
    * The height measurement reads tileLayers, tileOffsets and tileInfo, which must already
    * describe this level's tile types.
    */
   protected static final void loadLevel(String name, int levelNumber) throws IOException {
      // Old grid, units and paths are dropped before reading so their memory can be collected.
      cellGrid = null;
      units = null;
      Walker.paths = null;
      System.gc();
      DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream(name));
      stream.readInt();

      // Each level holds four length-prefixed sections and one bare int before the last, matching
      // how they are read below.
      for(int skip = levelNumber; skip > 0; --skip) {
         stream.skip(stream.readInt());
         stream.skip(stream.readInt());
         stream.skip(stream.readInt());
         stream.readInt();
         stream.skip(stream.readInt());
      }

      // Grid section length, unused: width and height follow as bytes.
      stream.readInt();
      width = stream.read();
      height = stream.read();
      rowStepBack = -width + 1;
      rowSkip = width * 6 + width - 6;
      cellGrid = new byte[width * height];
      stream.readFully(cellGrid);
      maxLayer = -999;
      int index = cellGrid.length;

      // find the tallest tile stack in rows of 9 pixels
      while(--index >= 0) {
         int tile = cellGrid[index] & 255;
         // Values 254 and 255 are the -2 and -1 markers, which have no tile type.
         if(tile < 254) {
            int top = tileOffsets[tile];
            int layer = tileLayers[tile].length;

            while(--layer >= 0) {
               top += tileInfo[(tileLayers[tile][layer] & 255) * 6 + 3] & 255;
            }

            // Rows of 9 pixels, the vertical step between drawUnits' screen rows, rounded so that
            // a stack top of 40 gives 39 / 9 + 2 = 6.
            int rows = (top - 1) / 9 + 2;
            if(rows > maxLayer) {
               maxLayer = rows;
            }
         }
      }

      // Each unit record is four bytes: type, x, y and signed z.
      units = new Walker[stream.readInt() / 4];

      for(int unit = 0; unit < units.length; ++unit) {
         int type = stream.read();
         int x = stream.read();
         int y = stream.read();
         // z is scaled by 3/2 like tile offsets: 10 becomes 15 and -4 becomes -6.
         int z = stream.readByte() * 3 >> 1;
         units[unit] = new Walker();
         units[unit].initialize(x, y, z, unit, type);
      }

      // Resetting the count drops every cell of the previous level; placeUnit then reuses pool
      // objects from slot 0.
      cellCount = 0;
      int unit = units.length;

      while(--unit >= 0) {
         currentUnit = units[unit];
         // Units are placed last to first on their own square; only a fresh placement records its
         // slot in cellSlots.
         byte slot = (byte)placeUnit(unit, currentUnit.tileX + currentUnit.tileY * width);
         if(slot >= 0) {
            currentUnit.cellSlots = new byte[]{slot};
         }
      }

      stream.readInt();
      int pathCount = stream.read();
      Walker.paths = new byte[pathCount][];

      for(int path = 0; path < pathCount; ++path) {
         int length = stream.read();
         // Each path is length pairs of x and y bytes.
         Walker.paths[path] = new byte[length << 1];
         stream.readFully(Walker.paths[path]);
      }

      // The bare int before the scripts, unused.
      stream.readInt();
      // Level scripts are appended after those already in scripts.
      loadScripts(stream);
      stream.close();
      System.gc();
   }

   /**
    * Advances every unit by one step, last index first.
    */
   protected static final void updateUnits() {
      int unit = units.length;

      while(--unit >= 0) {
         units[unit].step();
      }
   }

   /**
    * Draws the minimap: each grid square as a 3x3 icon, up to 59 columns and 70 rows from the
    * map's top-left corner, centred on the 176x208 screen.
    */
   protected static final void drawTerrain(Graphics graphics) {
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 176, 208);
      int startX = 0;
      int startY = 0;
      int columns = Math.min(59, width);
      int rows = Math.min(70, height);
      // Centring, e.g. width 40: (176 - 120) >> 1 = 28 pixels from the left.
      int left = 176 - columns * 3 >> 1;
      int top = 208 - rows * 3 >> 1;
      int x = left;
      int y = top;
      int index = startY * width + startX;
      int row = rows;

      while(--row >= 0) {
         int column = columns;

         while(--column >= 0) {
            byte tile = cellGrid[index];
            // An occupied square shows the terrain kept in its Cell, then its unit icons.
            if(tile == -2) {
               int slot = findCell(index);
               if(slot >= 0) {
                  Cell cell = cells[slot];
                  byte cellType = cell.typeId;
                  if(cellType != -1) {
                     int tileType = cellType & 255;
                     int length = tileLayers[tileType].length;

                     for(int layer = 0; layer < length; ++layer) {
                        // The square takes the icon of its lowest layer whose sprite has one in
                        // mapIcons from index 36 on; higher layers are not drawn.
                        byte sprite = tileInfo[(tileLayers[tileType][layer] & 255) * 6 + 0];
                        byte icon = sprite >= 0 ? Assets.mapIcons[36 + sprite] : -1;
                        if(icon >= 0) {
                           graphics.drawImage(overlayImages[icon], x, y, Graphics.TOP | Graphics.LEFT);
                           break;
                        }
                     }
                  }

                  for(int occupant = 0; occupant < cell.occupants.count; ++occupant) {
                     int unitIndex = cell.occupants.values[occupant];
                     currentUnit = units[unitIndex];
                     int unitType = currentUnit.type;
                     // Units are shown when the map shows all of them or their type is 0, 5 or 6.
                     if(Assets.mapShowsAllUnits || unitType == 0 || unitType == 6 || unitType == 5) {
                        int offsetX = currentUnit.offsetX;
                        int offsetY = currentUnit.offsetY;
                        // Drawn only from the square at the unit's own tile, so a unit listed in
                        // several cells appears once, and not when its first draw id is 255. Fine
                        // offsets scale from 18 per tile to 3 pixels, so offsetX 9 moves the icon
                        // 1 pixel.
                        if((currentUnit.drawIds[0] & 255) != 255 && index - currentUnit.tileY * width - currentUnit.tileX == 0) {
                           byte icon = Assets.mapIcons[unitType];
                           if(icon >= 0) {
                              graphics.drawImage(overlayImages[icon], x + offsetX * 3 / 18, y + offsetY * 3 / 18, Graphics.TOP | Graphics.LEFT);
                           }
                        }
                     }
                  }
               }
            } else if(tile != -1) {
               int tileType = tile & 255;
               int length = tileLayers[tileType].length;

               for(int layer = 0; layer < length; ++layer) {
                  byte sprite = tileInfo[(tileLayers[tileType][layer] & 255) * 6 + 0];
                  if(sprite >= 0) {
                     byte icon = Assets.mapIcons[36 + sprite];
                     if(icon >= 0) {
                        graphics.drawImage(overlayImages[icon], x, y, Graphics.TOP | Graphics.LEFT);
                        break;
                     }
                  }
               }
            }

            ++index;
            x += 3;
         }

         // Skips the map columns to the right of the drawn ones.
         index += width - columns;
         y += 3;
         x = left;
      }
   }

   /**
    * Draws the isometric view between y 18 and 194, centred on the focused unit's top or on the
    * cursor. It walks screen rows of 6 and 7 tiles along diagonals of +x and -y, drawing plain
    * tiles at once and occupied squares after each row, where tile layers and unit parts are
    * interleaved by height.
    */
   protected static final void drawUnits(Graphics graphics) {
      graphics.setColor(-16777216);
      graphics.fillRect(0, 18, 176, 176);
      int centerX;
      int centerY;
      int centerZ;
      int fineX;
      int fineY;
      if(focusUnit >= 0) {
         currentUnit = units[focusUnit];
         centerX = currentUnit.tileX;
         centerY = currentUnit.tileY;
         // The focused unit's centre height is its top: base plus type height.
         centerZ = currentUnit.pos + Walker.unitData[currentUnit.type * 6 + 0];
         fineX = currentUnit.offsetX;
         fineY = currentUnit.offsetY;
      } else {
         centerX = cursorX / 18;
         centerY = cursorY / 18;
         centerZ = cursorZ;
         fineX = cursorX % 18;
         fineY = cursorY % 18;
      }

      // Fine positions project with x - y across and (x + y) / 2 down, so the view is shifted by
      // the negative of the centre's fine offsets.
      int shiftX = -fineX + fineY;
      int shiftY = -fineX - fineY >> 1;
      // One extra tile back per 18 units of height, rounded up, plus one; centerZ 40 gives 4.
      // Starting further up-left keeps the raised view covered.
      int margin = (centerZ + 18 - 1) / 18 + 1;
      int tileX = centerX - 7 - margin;
      int tileY = centerY - 2 - margin;
      int index = tileY * width + tileX;
      int span = 6;
      int screenX = -20 + shiftX;
      // Vertical start adjusted for the part of centerZ short of a multiple of 18: centerZ 40
      // leaves 14, so baseY = shiftY - 16; centerZ 36 leaves 0, so baseY = shiftY - 2.
      int baseY = 25 + shiftY - (18 - centerZ % 18) % 18 - 27;
      // 22 rows fill the screen; maxLayer more catch tall stacks standing below it.
      int rowsLeft = 22 + maxLayer;

      // walk the isometric diagonals, rows alternate between 6 and 7 tiles
      while(--rowsLeft >= 0) {
         int[] pending = new int[span];
         int pendingTotal = 0;
         int rowTileX = tileX;
         int rowTileY = tileY;
         int rowScreenX = screenX;
         int step = span;

         while(--step >= 0) {
            // Squares off the map are walked over but not drawn.
            if(tileY >= 0 && tileY < height && tileX >= 0 && tileX < width) {
               byte tile = cellGrid[index];
               if(tile == -2) {
                  // occupied cells are drawn after the plain tiles: pack index and coordinates
                  pending[pendingTotal] = index + (tileX + 128 << 16) + (tileY + 128 << 24);
                  ++pendingTotal;
               } else if(tile != -1 && screenX > -36 && screenX < 176) {
                  int tileType = tile & 255;
                  int length = tileLayers[tileType].length;
                  // layerY moves up by each layer's height before that layer is drawn, starting
                  // from the negative base offset, so each image is placed from its layer's top.
                  int layerY = -tileOffsets[tileType];

                  for(int layer = 0; layer < length; ++layer) {
                     int info = (tileLayers[tileType][layer] & 255) * 6;
                     int layerHeight = tileInfo[info + 3] & 255;
                     byte sprite = tileInfo[info + 0];
                     layerY -= layerHeight;
                     if(sprite >= 0) {
                        int drawY = baseY + layerY + tileInfo[info + 2];
                        // Vertical cull: the image starts above 194 and drawY > -layerHeight,
                        // which is what 18 - layerHeight - 18 works out to.
                        if(drawY < 194 && drawY > 18 - layerHeight - 18) {
                           graphics.drawImage(currentSprites[sprite], screenX + tileInfo[info + 1], drawY, Graphics.TOP | Graphics.LEFT);
                        }
                     }
                  }
               }
            }

            index += rowStepBack;
            screenX += 36;
            ++tileX;
            --tileY;
         }

         for(int entry = 0; entry < pendingTotal; ++entry) {
            int packed = pending[entry];
            // Unpacks the coordinates saved above; the cell's screen x is measured from the row
            // start, 36 pixels per tile.
            int cellX = (packed >> 16 & 255) - 128;
            int cellY = (packed >> 24 & 255) - 128;
            int cellIndex = packed & 65535;
            int cellScreenX = rowScreenX + (cellX - rowTileX) * 36;
            if(cellScreenX > -36 && cellScreenX < 176) {
               int slot = findCell(cellIndex);
               if(slot >= 0) {
                  Cell cell = cells[slot];
                  int tileType = cell.typeId & 255;
                  int layer = 0;
                  int length = tileLayers[tileType].length;
                  // layer and top carry across occupants, so each tile layer is drawn once: under
                  // the first unit whose top it would reach, or after all units.
                  int top = tileOffsets[tileType];

                  for(int occupant = 0; occupant < cell.occupants.count; ++occupant) {
                     int unitIndex = cell.occupants.values[occupant];
                     currentUnit = units[unitIndex];
                     int base = currentUnit.pos;
                     int offsetX = currentUnit.offsetX;
                     int offsetY = currentUnit.offsetY;
                     int firstId = currentUnit.drawIds[0] & 255;
                     byte unitHeight = Walker.unitData[currentUnit.type * 6 + 0];

                     // draw the tile layers that lie below this unit
                     for(int layerIndex = layer; layerIndex < length; ++layerIndex) {
                        int info = (tileLayers[tileType][layerIndex] & 255) * 6;
                        int layerHeight = tileInfo[info + 3] & 255;
                        byte sprite = tileInfo[info + 0];
                        // A layer waits here when its top would reach this unit's top: unit base 0
                        // height 20 and a layer from top 10 with height 12 give 22 >= 20, so it is
                        // drawn after the unit.
                        if(top + layerHeight >= base + unitHeight) {
                           break;
                        }

                        ++layer;
                        top += layerHeight;
                        if(sprite >= 0) {
                           int drawY = baseY - top + tileInfo[info + 2];
                           if(drawY < 194 && drawY >= 18 - layerHeight - 18) {
                              graphics.drawImage(currentSprites[sprite], cellScreenX + tileInfo[info + 1], drawY, Graphics.TOP | Graphics.LEFT);
                           }
                        }
                     }

                     // Draw id 255 in slot 0 means the unit is not drawn.
                     if(firstId != 255) {
                        // distance compares the diagonal sums x + y of this cell and of the unit's
                        // tile. A unit with a y offset is drawn only from a cell off its own
                        // diagonal and shifted back one tile along y, likewise for an x offset; a
                        // unit with no offset only from a cell on its own diagonal.
                        int distance = cellX - currentUnit.tileY + cellY - currentUnit.tileX;
                        int stepX = 0;
                        int stepY = 0;
                        boolean visible = false;
                        if(offsetY != 0) {
                           if(distance != 0) {
                              stepY = 1;
                              visible = true;
                           }
                        } else if(offsetX != 0) {
                           if(distance != 0) {
                              stepX = 1;
                              visible = true;
                           }
                        } else if(distance == 0) {
                           visible = true;
                        }

                        if(visible) {
                           // Worked case: offsetX 0, offsetY 6 and stepY 1 give spriteX 0 - 6 + 18
                           // = 12 and spriteY 3 - 9 - base.
                           int spriteX = offsetX - offsetY - (stepX - stepY) * 18;
                           int spriteY = (offsetX + offsetY >> 1) - (stepX + stepY) * 9 - base;
                           int extraY = 0;
                           int part = currentUnit.drawIds.length;

                           // Parts are drawn from the last draw id to the first, each raising
                           // spriteY by its height, with each part's meta byte 2 added to the y of
                           // the parts drawn after it.
                           while(--part >= 0) {
                              int id = currentUnit.drawIds[part] & 255;
                              int meta = id * 3;
                              byte partHeight = spriteMeta[meta + 1];
                              spriteY -= partHeight;
                              int drawY = baseY + spriteY;
                              if(drawY < 194 && drawY >= 18 - partHeight - 18) {
                                 graphics.drawImage(imageCache[id], cellScreenX + spriteX + spriteMeta[meta], drawY + extraY, Graphics.TOP | Graphics.LEFT);
                              }

                              extraY += spriteMeta[meta + 2];
                           }
                        }
                     }
                  }

                  // draw the remaining tile layers above all units
                  int rest = layer;

                  while(rest < length) {
                     int info = (tileLayers[tileType][rest] & 255) * 6;
                     int layerHeight = tileInfo[info + 3] & 255;
                     byte sprite = tileInfo[info + 0];
                     // top keeps rising from where the occupants left it.
                     top += layerHeight;
                     if(sprite >= 0) {
                        int drawY = baseY - top + tileInfo[info + 2];
                        if(drawY < 194 && drawY >= 18 - layerHeight - 18) {
                           graphics.drawImage(currentSprites[sprite], cellScreenX + tileInfo[info + 1], drawY, Graphics.TOP | Graphics.LEFT);
                        }
                     }

                     ++rest;
                     ++layer;
                  }
               }
            }
         }

         // Next row: after 6 tiles it starts one tile further in y, after 7 one further in x;
         // screen x moves by span * 36 - 234, which is -18 or +18, and y moves down 9.
         int nextScreenX = rowScreenX + span * 36;
         tileX = rowTileX + span - 6;
         tileY = rowTileY - span + 6 + 1;
         // Rows alternate 6 and 7 tiles, since 13 - 6 = 7 and 13 - 7 = 6.
         span = 13 - span;
         index += rowSkip;
         screenX = nextScreenX - 234;
         baseY += 9;
      }
   }

   /**
    * Interprets one script for unit self, running rows from script.cursor until a row leaves the
    * cursor where it was, the cursor leaves the rows, or opcode 32 ends it. Rows that wait, such
    * as movement, delays and camera pans, keep the cursor so the next call resumes them; all other
    * rows advance and the next row runs in the same call. Cursor 0 means start: state is cleared
    * and row 1 runs first, row 0 being the header added by loadScripts.
    */
   protected static final void runScript(int self, ByteTable script) {
      selfIndex = self;
      int rowCount = script.rows.length;
      if(script.cursor == 0) {
         script.skipDepth = 0;
         script.progress = -1;
         script.skipState = 0;
         ++script.cursor;
      }

      int last = 0;

      // last holds the row run in the previous pass; a row that did not move the cursor ends this
      // call.
      while(script.cursor >= 0 && script.cursor != last && script.cursor < rowCount) {
         last = script.cursor;
         byte[] command = script.rows[last];
         int opcode = command[0] & 255;
         // While skipState is nonzero the script is skipping a block: only opcodes 9, 10 and 24 are
         // still interpreted so nesting can be tracked; skipState 4 freezes the cursor entirely, so
         // a paused script makes no progress until opcode 52 clears it.
         if(script.skipState != 0 && opcode != 10 && opcode != 24 && opcode != 9) {
            if(script.skipState != 4) {
               ++script.cursor;
            }
            continue;
         }

         switch(opcode) {
         case 1: {
            // Walks the unit through path points from start, wrapping by the point count, and
            // advances only after progress has counted every point; 3 points from start 2 visit
            // points 2, 0 and 1.
            int path = command[1] & 255;
            int start = command[2] & 255;
            // On entry stepsLeft is forced to 0 if negative, else to 1.
            if(script.progress == -1) {
               if(units[self].stepsLeft < 0) {
                  units[self].stepsLeft = 0;
               } else {
                  units[self].stepsLeft = 1;
               }

               script.progress = 0;
            }

            // A new leg begins only when the unit has no steps left; x is closed before y. Facing
            // 3 is -x, 1 is +x, 2 is -y and 0 is +y, and stepsLeft becomes the tile distance. A
            // refused move zeroes stepsLeft so the leg is tried again next call.
            if(units[self].stepsLeft == 0) {
               int point = (start + script.progress) % (Walker.paths[path].length >> 1);
               byte targetX = Walker.paths[path][point << 1];
               byte targetY = Walker.paths[path][(point << 1) + 1];
               if(targetX - units[self].tileX < 0) {
                  units[self].facing = 3;
                  units[self].stepsLeft = units[self].tileX - targetX;
                  if(!units[self].tryMove(4)) {
                     units[self].stepsLeft = 0;
                  }
               } else if(targetX - units[self].tileX > 0) {
                  units[self].facing = 1;
                  units[self].stepsLeft = targetX - units[self].tileX;
                  if(!units[self].tryMove(4)) {
                     units[self].stepsLeft = 0;
                  }
               } else if(targetY - units[self].tileY < 0) {
                  units[self].facing = 2;
                  units[self].stepsLeft = units[self].tileY - targetY;
                  if(!units[self].tryMove(4)) {
                     units[self].stepsLeft = 0;
                  }
               } else if(targetY - units[self].tileY > 0) {
                  units[self].facing = 0;
                  units[self].stepsLeft = targetY - units[self].tileY;
                  if(!units[self].tryMove(4)) {
                     units[self].stepsLeft = 0;
                  }
               } else {
                  // At the point: count it, so the next call heads for the following point.
                  ++script.progress;
               }

               // On finishing, stepsLeft is set to -1, the value opcode 19 also leaves behind.
               if(script.progress >= Walker.paths[path].length >> 1) {
                  ++script.cursor;
                  script.progress = -1;
                  units[self].stepsLeft = -1;
                  continue;
               }

               units[self].updateDrawIds();
            }
            continue;
         }
         case 2: {
            // Starts script scriptId on unit target unless that unit already runs it.
            int target = resolveOperand(command[1]);
            int scriptId = resolveOperand(command[2]);
            boolean shared = false;
            int unit = units.length;

            while(--unit >= 0) {
               int slot = units[unit].pendingSlots.count;

               while(--slot >= 0) {
                  // Any unit's list holding that id marks it shared; the target itself holding it
                  // cancels the start.
                  if(scripts[units[unit].pendingSlots.values[slot]].id == scriptId) {
                     if(unit == target) {
                        target = -1;
                     }

                     shared = true;
                     break;
                  }
               }
            }

            if(target >= 0) {
               if(shared) {
                  // the script is already running elsewhere, so run a copy with its own state
                  ByteTable copy = new ByteTable(scriptId);
                  // The copy shares the rows array but has its own cursor and skip state.
                  copy.rows = scripts[scriptId].rows;
                  appendScript(copy);
                  units[target].pendingSlots.add(scripts.length - 1, units[target].pendingSlots.count);
               } else {
                  // Otherwise the table at position scriptId is listed on the target and restarted
                  // from cursor 0.
                  units[target].pendingSlots.add(scriptId, units[target].pendingSlots.count);
                  scripts[scriptId].cursor = 0;
               }
            }

            ++script.cursor;
            continue;
         }
         case 3: {
            int target = resolveOperand(command[1]);
            units[target].releaseCells();
            ++script.cursor;
            continue;
         }
         case 8:
            ++script.cursor;
            continue;
         // Condition opcodes set skipState 1 when their test fails, so the following 9 starts
         // skipping; 24 switches branches and 10 closes. A failed test then 9 gives depth 1 and
         // state 2, and 24 at depth 0 resumes running the else part; a passed test reaching 24
         // sets state 3 and skips to the matching 10.
         case 9:
            if(script.skipState != 0) {
               ++script.skipDepth;
               script.skipState = 2;
            }

            ++script.cursor;
            continue;
         case 10:
            // Closing a block lowers the depth while skipping; depth 0 resumes normal running.
            if(script.skipState == 2 || script.skipState == 3) {
               --script.skipDepth;
            }

            if(script.skipDepth == 0) {
               script.skipState = 0;
            } else {
               script.skipState = 2;
            }

            ++script.cursor;
            continue;
         case 11: {
            int target = resolveOperand(command[1]);
            // Fails when the target has no occupant match of kind 1, or the match is a type 27
            // unit whose first draw id is 128 or more as an unsigned byte.
            int found = units[target].findOccupant(1, command[2] & 255);
            if(found < 0) {
               script.skipState = 1;
            } else if(units[found].type == 27 && units[found].drawIds[0] < 0) {
               script.skipState = 1;
            }

            ++script.cursor;
            continue;
         }
         case 12:
            // The search kind, 2 here, 0 for opcode 21 and neighbour kind 3 for opcode 76, goes to
            // the Walker search as is; each fails when nothing is found.
            if(units[self].findOccupant(2, command[1] & 255) < 0) {
               script.skipState = 1;
            }

            ++script.cursor;
            continue;
         case 13:
            if(command[2] == 1) {
               // A literal unit number, not passed through resolveOperand.
               selectedUnit = command[1] & 255;
            } else {
               selectedUnit = -1;
            }

            ++script.cursor;
            continue;
         case 14:
            // scratch is static, so all scripts read and write the same registers; register 255
            // also receives results of opcodes 28, 35, 70 and 72.
            ByteTable.scratch[command[1] & 255] = command[2];
            ++script.cursor;
            continue;
         case 15: {
            int amount = resolveOperand(command[2]);
            // Operand 255 adds register 255 and 254 adds the running unit's index, through
            // resolveOperand.
            ByteTable.scratch[command[1] & 255] += amount;
            ++script.cursor;
            continue;
         }
         case 16: {
            int amount = resolveOperand(command[2]);
            ByteTable.scratch[command[1] & 255] -= amount;
            ++script.cursor;
            continue;
         }
         case 17: {
            int type = command[1] & 255;
            int unit = units.length;

            while(--unit >= 0) {
               if(units[unit].type == type) {
                  // Every unit of this type gets frame index command[3] in slot command[2], with
                  // its tick reset.
                  units[unit].frameIndices[command[2]] = command[3];
                  units[unit].frameTicks[command[2]] = 0;
                  units[unit].updateDrawIds();
               }
            }

            ++script.cursor;
            continue;
         }
         case 19: {
            int target = resolveOperand(command[1]);
            // progress is only a started flag here: a fresh row sets stepsLeft to the count once
            // the target has none pending, tryMove runs each call while steps remain, and the row
            // finishes when stepsLeft reaches 0.
            if(script.progress == -1 && units[target].stepsLeft <= 0) {
               script.progress = 0;
               units[target].stepsLeft = command[3] & 255;
            }

            if(units[target].stepsLeft > 0) {
               units[target].tryMove(command[2]);
            }

            if(units[target].stepsLeft == 0) {
               ++script.cursor;
               script.progress = -1;
               units[target].stepsLeft = -1;
            }
            continue;
         }
         case 21:
            if(units[self].findOccupant(0, command[1] & 255) < 0) {
               script.skipState = 1;
            }

            ++script.cursor;
            continue;
         case 22: {
            byte value = command[2];
            // Value 255 compares against register 255 instead of a literal.
            if((value & 255) == 255) {
               value = ByteTable.scratch[255];
            }

            if(ByteTable.scratch[command[1] & 255] != value) {
               script.skipState = 1;
            }

            ++script.cursor;
            continue;
         }
         case 23: {
            int target = resolveOperand(command[1]);
            // Index (command[2] << 1) + moveState: command[2] 1 with moveState 1 gives slot 3, set
            // to command[3] * 4.
            units[target].frameTicks[(command[2] << 1) + units[target].moveState] = (byte)(command[3] << 2);
            units[target].updateDrawIds();
            ++script.cursor;
            continue;
         }
         case 24:
            if(script.skipState == 2) {
               --script.skipDepth;
            }

            if(script.skipDepth == 0 && script.skipState == 2) {
               script.skipState = 0;
            } else {
               ++script.skipDepth;
               script.skipState = 3;
            }

            ++script.cursor;
            continue;
         case 25: {
            byte value = command[2];
            if((value & 255) == 255) {
               value = ByteTable.scratch[255];
            }

            // The branch runs only when the register is greater than the value; opcode 26 runs it
            // when less, 69 when not equal and 22 when equal.
            if(ByteTable.scratch[command[1] & 255] <= value) {
               script.skipState = 1;
            }

            ++script.cursor;
            continue;
         }
         case 26: {
            byte value = command[2];
            if((value & 255) == 255) {
               value = ByteTable.scratch[255];
            }

            if(ByteTable.scratch[command[1] & 255] >= value) {
               script.skipState = 1;
            }

            ++script.cursor;
            continue;
         }
         case 28: {
            int found;
            if((found = units[self].findNeighbor(1, command[1] & 255)) >= 0) {
               // The found unit's index goes to register 255 for later operands.
               ByteTable.scratch[255] = (byte)found;
            } else {
               script.skipState = 1;
            }

            ++script.cursor;
            continue;
         }
         case 29: {
            int target = resolveOperand(command[1]);
            int flags = resolveOperand(command[2]);
            units[target].flags = flags;
            ++script.cursor;
            continue;
         }
         case 30: {
            int target = resolveOperand(command[1]);
            // Compares frameTicks[0] with command[2] * 4, the same scale opcode 23 stores.
            if(units[target].frameTicks[0] != (command[2] & 255) << 2) {
               script.skipState = 1;
            }

            ++script.cursor;
            continue;
         }
         case 31:
            // The cursor is advanced before handleEvent is called.
            ++script.cursor;
            Assets.handleEvent(command[1] & 255);
            continue;
         case 32:
            // Ends the run; the cursor is set back to 0 after the loop, so the next call starts
            // the script again from row 1.
            script.cursor = -1;
            continue;
         case 33:
            // Delay: the first pass loads the count, each pass takes one off, and the row advances
            // at 0; a count of 3 finishes on the third call, 0 on the first.
            if(script.progress == -1) {
               script.progress = resolveOperand(command[1]);
            }

            if(script.progress > 0) {
               --script.progress;
            }

            if(script.progress == 0) {
               ++script.cursor;
               script.progress = -1;
            }
            continue;
         case 35: {
            int target = resolveOperand(command[1]);
            int found;
            if((found = units[target].findNeighbor(2, command[2] & 255)) >= 0) {
               ByteTable.scratch[255] = (byte)found;
            } else {
               script.skipState = 1;
            }

            ++script.cursor;
            continue;
         }
         case 36: {
            int target = resolveOperand(command[1]);
            if(units[target].facing != command[2]) {
               script.skipState = 1;
            }

            ++script.cursor;
            continue;
         }
         case 37: {
            int target = resolveOperand(command[1]);
            // Stores the target's x minus the running unit's x, cut to a byte.
            ByteTable.scratch[command[2] & 255] = (byte)(units[target].tileX - units[self].tileX);
            ++script.cursor;
            continue;
         }
         case 38: {
            int target = resolveOperand(command[1]);
            ByteTable.scratch[command[2] & 255] = (byte)(units[target].tileY - units[self].tileY);
            ++script.cursor;
            continue;
         }
         case 39: {
            int source = command[1] & 255;
            if(source == 254) {
               // Source 254 stores the running unit's own index; 255 reads register 255 directly.
               ByteTable.scratch[command[2] & 255] = (byte)self;
            } else {
               ByteTable.scratch[command[2] & 255] = ByteTable.scratch[source];
            }

            ++script.cursor;
            continue;
         }
         case 40: {
            int target = resolveOperand(command[1]);
            int facing = resolveOperand(command[2]);
            // Draw ids are refreshed only when the facing changes.
            if(units[target].facing != facing) {
               units[target].facing = facing;
               units[target].updateDrawIds();
            }

            ++script.cursor;
            continue;
         }
         case 41: {
            int target = resolveOperand(command[1]);
            // Operand 253 releases the focus, first copying the focused unit's position into the
            // cursor so the view does not jump.
            if(target == 253) {
               if(focusUnit >= 0) {
                  cursorX = units[focusUnit].tileX * 18 + units[focusUnit].offsetX;
                  cursorY = units[focusUnit].tileY * 18 + units[focusUnit].offsetY;
                  cursorZ = units[focusUnit].pos;
               }

               focusUnit = -1;
            } else {
               focusUnit = target;
            }

            ++script.cursor;
            continue;
         }
         case 43: {
            // Pans the camera to tile (command[1], command[2]) at height command[3], moving each
            // axis by 18 * speed / 16 fine units per call and clamping at the target; speed 8
            // gives 9. The row advances once all three axes have arrived.
            int targetX = (command[1] & 255) * 18;
            int targetY = (command[2] & 255) * 18;
            int targetZ = command[3] & 255;
            int speed = command[4] & 255;
            // The first pass hands the view from a focused unit to the cursor, as opcode 41 does.
            if(script.progress == -1) {
               script.progress = 0;
               if(focusUnit >= 0) {
                  cursorX = units[focusUnit].tileX * 18 + units[focusUnit].offsetX;
                  cursorY = units[focusUnit].tileY * 18 + units[focusUnit].offsetY;
                  cursorZ = units[focusUnit].pos;
               }

               focusUnit = -1;
            }

            boolean arrived = true;
            if(cursorX < targetX) {
               cursorX += 18 * speed >> 4;
               if(cursorX >= targetX) {
                  cursorX = targetX;
               } else {
                  arrived = false;
               }
            } else if(cursorX > targetX) {
               cursorX -= 18 * speed >> 4;
               if(cursorX <= targetX) {
                  cursorX = targetX;
               } else {
                  arrived = false;
               }
            }

            if(cursorY < targetY) {
               cursorY += 18 * speed >> 4;
               if(cursorY >= targetY) {
                  cursorY = targetY;
               } else {
                  arrived = false;
               }
            } else if(cursorY > targetY) {
               cursorY -= 18 * speed >> 4;
               if(cursorY <= targetY) {
                  cursorY = targetY;
               } else {
                  arrived = false;
               }
            }

            if(cursorZ < targetZ) {
               cursorZ += 18 * speed >> 4;
               if(cursorZ >= targetZ) {
                  cursorZ = targetZ;
               } else {
                  arrived = false;
               }
            } else if(cursorZ > targetZ) {
               cursorZ -= 18 * speed >> 4;
               if(cursorZ <= targetZ) {
                  cursorZ = targetZ;
               } else {
                  arrived = false;
               }
            }

            if(arrived) {
               script.progress = -1;
               ++script.cursor;
            }
            continue;
         }
         case 45: {
            int target = resolveOperand(command[1]);
            int value = resolveOperand(command[3]);
            // Sets one frame index on the target and resets its tick.
            units[target].frameIndices[command[2]] = (byte)value;
            units[target].frameTicks[command[2]] = 0;
            ++script.cursor;
            continue;
         }
         case 47: {
            int target = resolveOperand(command[1]);
            int scriptId = resolveOperand(command[2]);
            int slot = units[target].pendingSlots.count;

            while(--slot >= 0) {
               if(scripts[units[target].pendingSlots.values[slot]].id != scriptId) {
                  continue;
               }

               // count is decremented first, then the later entries move down one; count 4 and
               // slot 1 leave count 3 and move two entries.
               if(--units[target].pendingSlots.count - slot > 0) {
                  System.arraycopy(units[target].pendingSlots.values, slot + 1, units[target].pendingSlots.values, slot, units[target].pendingSlots.count - slot);
               }
               break;
            }

            ++script.cursor;
            continue;
         }
         case 48: {
            int target = resolveOperand(command[1]);
            // Drops every script queued on the target.
            units[target].pendingSlots = new IntList(0);
            ++script.cursor;
            continue;
         }
         case 49: {
            int target = resolveOperand(command[1]);
            // Caps the remaining steps at one.
            if(units[target].stepsLeft > 1) {
               units[target].stepsLeft = 1;
            }

            ++script.cursor;
            continue;
         }
         case 50: {
            int target = resolveOperand(command[1]);
            // Lists the target again on its current square; a new cellSlots holds only that slot.
            byte slot = (byte)placeUnit(target, units[target].tileX + units[target].tileY * width);
            if(slot >= 0) {
               units[target].cellSlots = new byte[]{slot};
            }

            ++script.cursor;
            continue;
         }
         case 51: {
            int target = resolveOperand(command[1]);
            int slot = resolveOperand(command[2]);
            if(slot < units[target].pendingSlots.count) {
               // skipState 4 holds that script on its current row; opcode 52 sets it back to 0.
               scripts[units[target].pendingSlots.values[slot]].skipState = 4;
            }

            ++script.cursor;
            continue;
         }
         case 52: {
            int target = resolveOperand(command[1]);
            int slot = resolveOperand(command[2]);
            if(slot < units[target].pendingSlots.count) {
               scripts[units[target].pendingSlots.values[slot]].skipState = 0;
            }

            ++script.cursor;
            continue;
         }
         case 58: {
            int target = resolveOperand(command[1]);
            // Unlike opcode 19, this sets the step count, moves once and advances without waiting.
            units[target].stepsLeft = command[3] & 255;
            units[target].tryMove(command[2]);
            ++script.cursor;
            continue;
         }
         case 60: {
            int target = resolveOperand(command[1]);
            ByteTable.scratch[command[2] & 255] = (byte)units[target].tileY;
            ++script.cursor;
            continue;
         }
         case 62: {
            int target = resolveOperand(command[1]);
            ByteTable.scratch[command[2] & 255] = (byte)units[target].flags;
            ++script.cursor;
            continue;
         }
         case 64: {
            int target = resolveOperand(command[1]);
            ByteTable.scratch[command[2] & 255] = (byte)units[target].type;
            ++script.cursor;
            continue;
         }
         case 65:
            script.skipDepth = 0;
            script.progress = -1;
            script.skipState = 0;
            script.cursor = 1;
            // Clearing last keeps the loop condition true, so the restarted script runs again from
            // row 1 within this call.
            last = 0;
            continue;
         case 66:
            // nextInt() % n lies between -(n - 1) and n - 1, so its absolute value is 0 to n - 1;
            // n 6 and -17 give 5.
            ByteTable.scratch[command[1] & 255] = (byte)Math.abs(random.nextInt() % (command[2] & 255));
            ++script.cursor;
            continue;
         case 67: {
            // line of sight between two units within the range held in a scratch register
            int from = resolveOperand(command[1]);
            int to = resolveOperand(command[2]);
            byte range = ByteTable.scratch[command[3] & 255];
            currentUnit = units[from];
            int x = currentUnit.tileX;
            int y = currentUnit.tileY;
            int fromZ = currentUnit.pos + Walker.unitData[currentUnit.type * 6 + 0];
            currentUnit = units[to];
            int toX = currentUnit.tileX;
            int toY = currentUnit.tileY;
            int dx = toX - x;
            int dy = toY - y;
            // Range is checked on squared tile distance: dx 3, dy 4 and range 5 give 25, not over
            // 25, so the trace runs.
            if(dx * dx + dy * dy > range * range) {
               script.skipState = 1;
               ++script.cursor;
               continue;
            }

            // Ray heights run from the viewer's top to the target's top, interpolated by steps
            // remaining: fromZ 10, toZ 40 and three steps give 20 and 30 at the two squares
            // between.
            int toZ = currentUnit.pos + Walker.unitData[currentUnit.type * 6 + 0];
            int dz = toZ - fromZ;
            int absX;
            int stepX;
            if(dx >= 0) {
               absX = dx;
               stepX = 1;
            } else {
               absX = -dx;
               stepX = -1;
            }

            int absY;
            int stepRow;
            if(dy >= 0) {
               absY = dy;
               stepRow = width;
            } else {
               absY = -dy;
               stepRow = -width;
            }

            int rowOffset = y * width;
            int error = 0;

            // Bresenham walk over the grid along the longer axis; only squares strictly between
            // the two units are tested. A square blocks when a unit there not flagged 8 has its
            // top above the ray or the terrain stack's top is above it, and a block sets skipState
            // 1.
            trace: {
               if(absX >= absY) {
                  int errorStep = absY << 1;
                  int errorReset = absX << 1;
                  int remaining = absX;
                  int rayZ;
                  int groundZ;

                  // Reaching the target ends the trace with the line clear; otherwise the loop
                  // repeats only while the terrain stays at or under the ray.
                  do {
                     if(--remaining <= 0) {
                        break trace;
                     }

                     x += stepX;
                     error += errorStep;
                     if(error >= absX) {
                        error -= errorReset;
                        rowOffset += stepRow;
                     }

                     rayZ = toZ - remaining * dz / absX;
                     int tile = cellGrid[x + rowOffset];
                     if(tile == -2) {
                        int slot = findCell(x + rowOffset);
                        int occupants = cells[slot].occupants.count;

                        for(int occupant = 0; occupant < occupants; ++occupant) {
                           currentUnit = units[cells[slot].occupants.values[occupant]];
                           if((currentUnit.flags & 8) == 0 && currentUnit.pos + Walker.unitData[currentUnit.type * 6 + 0] > rayZ) {
                              script.skipState = 1;
                              break trace;
                           }
                        }

                        // The Cell's kept terrain byte replaces the -2 marker for the ground
                        // height.
                        tile = cells[slot].typeId & 255;
                     }

                     int layer = tileLayers[tile].length;
                     groundZ = tileOffsets[tile];

                     while(--layer >= 0) {
                        groundZ += tileInfo[(tileLayers[tile][layer] & 255) * 6 + 3] & 255;
                     }
                  } while(groundZ <= rayZ);

                  // Reached only when terrain rose above the ray.
                  script.skipState = 1;
               } else {
                  int errorStep = absX << 1;
                  int errorReset = absY << 1;
                  int remaining = absY;

                  // Y-major case: the same tests, stepping one row each pass and x when the error
                  // reaches absY.
                  while(--remaining > 0) {
                     rowOffset += stepRow;
                     error += errorStep;
                     if(error >= absY) {
                        error -= errorReset;
                        x += stepX;
                     }

                     int rayZ = toZ - remaining * dz / absY;
                     int tile = cellGrid[x + rowOffset];
                     if(tile == -2) {
                        int slot = findCell(x + rowOffset);
                        int occupants = cells[slot].occupants.count;

                        for(int occupant = 0; occupant < occupants; ++occupant) {
                           currentUnit = units[cells[slot].occupants.values[occupant]];
                           if((currentUnit.flags & 8) == 0 && currentUnit.pos + Walker.unitData[currentUnit.type * 6 + 0] > rayZ) {
                              script.skipState = 1;
                              break trace;
                           }
                        }

                        tile = cells[slot].typeId & 255;
                     }

                     int layer = tileLayers[tile].length;
                     int groundZ = tileOffsets[tile];

                     while(--layer >= 0) {
                        groundZ += tileInfo[(tileLayers[tile][layer] & 255) * 6 + 3] & 255;
                     }

                     if(groundZ > rayZ) {
                        script.skipState = 1;
                        break;
                     }
                  }
               }
            }

            ++script.cursor;
            continue;
         }
         case 68:
            cursorX = (command[1] & 255) * 18;
            cursorY = (command[2] & 255) * 18;
            cursorZ = command[3] & 255;
            // Places the cursor directly at a tile and height and drops focus, with no pan.
            focusUnit = -1;
            ++script.cursor;
            continue;
         case 69: {
            byte value = command[2];
            if((value & 255) == 255) {
               value = ByteTable.scratch[255];
            }

            if(ByteTable.scratch[command[1] & 255] == value) {
               script.skipState = 1;
            }

            ++script.cursor;
            continue;
         }
         case 70: {
            int target = resolveOperand(command[1]);
            // Register 255 gets the id of the target's script at list position command[2], or -1
            // past the end.
            if(command[2] < units[target].pendingSlots.count) {
               ByteTable.scratch[255] = (byte)scripts[units[target].pendingSlots.values[command[2]]].id;
            } else {
               ByteTable.scratch[255] = -1;
            }

            ++script.cursor;
            continue;
         }
         case 71: {
            int target = resolveOperand(command[1]);
            int type = resolveOperand(command[2]);
            // Reinitialises the unit as the new type on the same square, height and id.
            units[target].initialize(units[target].tileX, units[target].tileY, units[target].pos, units[target].id, type);
            ++script.cursor;
            continue;
         }
         case 72: {
            int target = resolveOperand(command[1]);
            ByteTable.scratch[255] = units[target].frameIndices[command[2]];
            ++script.cursor;
            continue;
         }
         case 73: {
            int target = resolveOperand(command[1]);
            units[target].speed = command[2];
            ++script.cursor;
            continue;
         }
         case 76:
            if(units[self].findNeighbor(3, command[1] & 255) < 0) {
               script.skipState = 1;
            }

            ++script.cursor;
            continue;
         case 77: {
            int target = resolveOperand(command[1]);
            int cell = units[target].cellSlots.length;

            while(--cell >= 0) {
               // Fails when any Cell in the target's cellSlots holds more than one unit.
               if(cells[units[target].cellSlots[cell]].occupants.count > 1) {
                  script.skipState = 1;
                  break;
               }
            }

            ++script.cursor;
            continue;
         }
         default:
            // An unknown opcode leaves the cursor, so the script stops on that row on every call.
            continue;
         }
      }

      // A cursor past the last row is kept, so a finished script does nothing until opcode 2
      // restarts it from 0.
      if(script.cursor < 0) {
         script.cursor = 0;
      }
   }

   /**
    * Maps an operand byte: 255 to register 255, signed and so possibly negative, 254 to the
    * running unit's index, any other value to itself.
    */
   private static final int resolveOperand(int operand) {
      int value = operand & 255;
      if(value == 255) {
         value = ByteTable.scratch[255];
      } else if(value == 254) {
         value = selfIndex;
      }

      return value;
   }
}
