import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Assets extends FullCanvas implements Runnable {
    public static int stage;
    private static String buildLabel = "build 49";

    // ── Sound file table ─────────────────────────────────────────────────────
    static MidiPlayer soundPlayer;
    public static String[] soundPaths = {
            "/theme.mid", "/passive.mid", "/amber_alert.mid", "/red_alert.mid"
    };
    public static int[] soundLengths = { 7651, 1393, 2698, 4257 };

    static {
        try {
            soundPlayer = new MidiPlayer(soundPaths, soundLengths);
        } catch (Exception e) {}
    }

    // ── PNG template parts (image data is stored without its envelope) ───────
    private static final byte[] pngSignature = new byte[8];
    private static byte[] paletteChunk;
    private static final byte[] pngTrailer = new byte[12];
    private static final byte[] headerFields = new byte[15];
    private static final byte[] dataChunkTag = new byte[4];
    private static int[] crcTable = new int[256];
    private static boolean crcTableReady = false;

    private static final boolean mediaApiAvailable;
    private static ArchiveLoader mediaLoader;
    private static Sound[] sounds;
    private static int soundIndex = -1;

    static {
        boolean available = false;
        try {
            Class.forName("javax.microedition.media.Manager");
            mediaLoader = new ArchiveLoader();
            available = true;
        } catch (Exception e) {}
        mediaApiAvailable = available;
    }

    // ── Input state ──────────────────────────────────────────────────────────
    // Key codes in bit order: '0'..'9', up, down, left, right, soft left, soft right, '*', '#', fire
    private static final int[] keyCodes = {KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6,
            KEY_NUM7, KEY_NUM8, KEY_NUM9, -1, -2, -3, -4, -6, -7, KEY_STAR, KEY_POUND, -5};
    private static int keyState = 0;

    // ── Font rendering state ─────────────────────────────────────────────────
    private static int lineHeight;
    private static int spaceWidth;
    private static Image[] glyphs;
    private static byte[] glyphWidths;
    private static byte[] glyphOffsets;
    private static int[][] glyphBuckets = new int[16][]; // 16-bucket char→(char, glyphIdx) map
    private static int charLimit = 43;
    private static int lastLine = -1;

    // ── Text layout state ────────────────────────────────────────────────────
    private static int textWidth;
    private static int textHeight;
    private static int measuredHeight;
    private static int widestLine;
    private static short[] lineStarts;
    private static int page;
    private static int[] pageBreaks;
    private static int lastPage;

    // ── Back buffer ──────────────────────────────────────────────────────────
    private static Image backBuffer;
    private static Graphics backGraphics;

    private static HitmanA midlet;
    private static boolean stopped;

    // ── Images ───────────────────────────────────────────────────────────────
    private static Image logoImage;
    private static Image hudImage;
    private static final int[] alertColors = new int[3];
    private static Image actionOverlay;
    private static Image splashImage;
    private static Image titleImage;
    private static int alertColor;

    // ── Item icons ───────────────────────────────────────────────────────────
    private static final Image[] itemIcons = new Image[6];
    private static final byte[] itemIconSizes = new byte[12];
    private static byte[] savedInventory;
    private static int itemIcon;
    private static int itemIconX;
    private static int itemIconY;
    private static int itemIconWidth;
    private static int itemIconHeight;

    // ── Item table: 9 items of 8 bytes each ──────────────────────────────────
    private static final byte[] itemTable = new byte[72];
    private static final byte[] itemCounts = new byte[9];

    // ── Menus ────────────────────────────────────────────────────────────────
    private static int levelMenuBase;
    private static int titleIndex;
    private static int menu;
    private static int menuCursor;
    private static final byte[][] menus = new byte[9][];

    // ── Texts ────────────────────────────────────────────────────────────────
    private static String language;
    private static byte[] texts;
    private static short[] textOffsets;
    private static byte[] levelTexts;
    private static short[] levelTextOffsets;
    private static byte[] composedText;
    private static int zeroGlyph;
    public static byte[] mapIcons;

    // ── Timers and ticker ────────────────────────────────────────────────────
    private static int timer;
    private static int tickerStart;
    private static int tickerEnd;
    private static int tickerOffset;
    private static int tickerWidth;
    private static final Image[] softKeyIcons = new Image[4];
    private static final Image[] frameCorners = new Image[4];

    public static int[] tileColors;
    public static boolean mapShowsAllUnits;
    private static int textLimit;
    private static boolean soundEnabled = true;
    private static boolean introSeen = false;
    private static boolean briefingShown = false;
    private static Walker player;

    // ── Progress ─────────────────────────────────────────────────────────────
    public static int levelIndex;
    public static int loadedStage = -1;
    public static int unlockedLevels = -1;
    public static int worstRating;
    private static final byte[] levelRatings = new byte[8];

    private static int mode;
    private static int returnState;
    private static final int[] tickerLimits = {18, 14};
    private static int spriteCount;
    private static int objectCount;
    private static boolean redraw = true;
    private Thread thread = null;
    private static long lastFrameTime;
    static boolean paintReady = true;

    private static final byte[] readBytes(DataInputStream stream) throws IOException {
        byte[] data = new byte[stream.readInt()];
        stream.readFully(data);
        return data;
    }

    protected static final Image readImage(DataInputStream stream) throws IOException {
        byte[] data = readBytes(stream);
        return Image.createImage(data, 0, data.length);
    }

    protected static final void readPngTemplate(DataInputStream stream) throws IOException {
        stream.readFully(pngSignature);
        stream.readFully(headerFields);
        stream.readFully(dataChunkTag);
        paletteChunk = new byte[(stream.readShort() & 0xffff) + 13];
        stream.readFully(paletteChunk);
        stream.readFully(pngTrailer);
    }

    protected static final byte[] readPacket(DataInputStream stream) throws IOException {
        int dataLen = stream.readShort() & 0xffff;
        int paletteLen = paletteChunk.length;
        byte[] buf = new byte[33 + paletteLen + dataLen + 12 + 12];

        int dataOffset = 33 + paletteLen;
        int off = dataOffset + 4;

        // Chunk type of the image data
        System.arraycopy(dataChunkTag, 0, buf, off, 4);
        off += 4;

        // Read dataLen bytes of image data
        int r = 0;
        int n;
        do {
            n = stream.read(buf, off, dataLen - r);
            r += n;
            off += n;
        } while (r < dataLen && n >= 0);

        // Restore envelope constants
        System.arraycopy(pngSignature, 0, buf, 0, 8);

        off = 8;
        off += 3;
        System.arraycopy(headerFields, 0, buf, off, 15);

        // Width and height low bytes
        off = 8;
        off += 10;
        buf[off++] = stream.readByte();
        buf[off++] = stream.readByte();
        off += 2;
        buf[off++] = stream.readByte();
        buf[off++] = stream.readByte();

        // Header chunk CRC
        writeCrc32(buf, 12, 17);

        off = 33;
        System.arraycopy(paletteChunk, 0, buf, off, paletteLen);
        off += paletteLen + 2;
        buf[off++] = (byte) (dataLen >> 8);
        buf[off++] = (byte) dataLen;
        writeCrc32(buf, off, dataLen + 4);
        System.arraycopy(pngTrailer, 0, buf, off + 8 + dataLen, 12);
        return buf;
    }

    protected static final Image createMirroredImage(byte[] data) {
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, copy.length);
        mirrorPng(copy);
        return Image.createImage(copy, 0, copy.length);
    }

    // Mirrors an uncompressed PNG horizontally and recomputes its checksums
    private static final void mirrorPng(byte[] data) {
        int off = findChunkOffset(data, 1229472850, 8);
        off += 8;
        int w = ((data[off]   & 0xff) << 24) + ((data[off+1] & 0xff) << 16)
                + ((data[off+2] & 0xff) << 8) + (data[off+3] & 0xff);
        int h = ((data[off+4] & 0xff) << 24) + ((data[off+5] & 0xff) << 16)
                + ((data[off+6] & 0xff) << 8) + (data[off+7] & 0xff);
        int dataStart = findChunkOffset(data, 1229209940, 8);
        dataStart += 15;
        int leftX  = dataStart + 1;
        int rightX = leftX + w - 1;
        int rowStride = w + 1;
        int imageSize = rowStride * h;
        int half = w >> 1;
        while (--half >= 0) {
            int rows = h;
            while (--rows >= 0) {
                byte tmp = data[leftX];
                data[leftX] = data[rightX];
                data[rightX] = tmp;
                leftX += rowStride;
                rightX += rowStride;
            }
            leftX -= imageSize;
            rightX -= imageSize;
            leftX++;
            rightX--;
        }
        int dataLength = findChunkLength(data, 1229209940, 8);
        dataLength -= 11;
        writeAdler32(data, dataStart, dataLength);
        dataStart -= 11;
        writeCrc32(data, dataStart, 11 + dataLength + 4);
    }

    protected static final byte[] readPalette(byte[] data, int offset) {
        byte[] chunk = new byte[findChunkLength(data, 1347179589, offset)];
        System.arraycopy(data, findChunkOffset(data, 1347179589, offset) + 8, chunk, 0, chunk.length);
        return chunk;
    }

    protected static final void writePalette(byte[] data, byte[] chunkData) {
        int off = findChunkOffset(data, 1347179589, 8);
        int len = findChunkLength(data, 1347179589, 8);
        off += 8;
        System.arraycopy(chunkData, 0, data, off, chunkData.length);
        off -= 4;
        writeCrc32(data, off, len + 4);
    }

    private static final int findChunkOffset(byte[] data, int type, int off) {
        boolean found = false;
        do {
            int len = ((data[off]   & 0xff) << 24) + ((data[off+1] & 0xff) << 16)
                    + ((data[off+2] & 0xff) << 8) + (data[off+3] & 0xff);
            int chunkType = ((data[off+4] & 0xff) << 24) + ((data[off+5] & 0xff) << 16)
                    + ((data[off+6] & 0xff) << 8) + (data[off+7] & 0xff);
            if (chunkType == type) {
                found = true;
            } else {
                off += 12 + len;
            }
        } while (!found && off < data.length);
        return off < data.length ? off : -1;
    }

    private static final int findChunkLength(byte[] data, int type, int off) {
        boolean found = false;
        int len;
        do {
            len = ((data[off]   & 0xff) << 24) + ((data[off+1] & 0xff) << 16)
                    + ((data[off+2] & 0xff) << 8) + (data[off+3] & 0xff);
            int chunkType = ((data[off+4] & 0xff) << 24) + ((data[off+5] & 0xff) << 16)
                    + ((data[off+6] & 0xff) << 8) + (data[off+7] & 0xff);
            if (chunkType == type) {
                found = true;
            } else {
                off += 12 + len;
            }
        } while (!found && off < data.length);
        return off < data.length ? len : -1;
    }

    private static final void initCrcTable() {
        int n = 256;
        while (--n >= 0) {
            long c = n;
            int k = 0;
            while (k < 8) {
                if ((c & 1L) != 0L) {
                    c = 0xedb88320L ^ (c >> 1);
                } else {
                    c = (c >> 1);
                }
                k++;
            }
            crcTable[n] = (int) c;
        }
        crcTableReady = true;
    }

    private static final void writeCrc32(byte[] data, int offset, int length) {
        long crc = 4294967295L;
        if (!crcTableReady) {
            initCrcTable();
        }
        int i = 0;
        while (i < length) {
            int index = (int) ((crc ^ (data[offset + i] & 0xFF)) & 0xFF);
            crc = (crc >> 8) ^ (crcTable[index] & 0xFFFFFFFFL);
            ++i;
        }
        crc ^= 0xFFFFFFFFL;
        offset += length;
        data[offset]     = (byte) (crc >> 24);
        data[offset + 1] = (byte) (crc >> 16);
        data[offset + 2] = (byte) (crc >> 8);
        data[offset + 3] = (byte) crc;
    }

    private static final void writeAdler32(final byte[] data, final int offset, final int size) {
        int a = 1;
        int b = 0;
        for (int i = 0; i < size; ++i) {
            a = (a + (data[offset + i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        final int adler = (b << 16) + a;
        final int end = offset + size;
        data[end]     = (byte) (adler >> 24);
        data[end + 1] = (byte) (adler >> 16);
        data[end + 2] = (byte) (adler >> 8);
        data[end + 3] = (byte) adler;
    }

    private static final void loadSounds(DataInputStream dataInputStream) {
        try {
            sounds = new Sound[dataInputStream.readInt()];
            int i = 0;
            while (i < sounds.length) {
                byte[] data = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(data);
                sounds[i] = new Sound(data, 1);
                data = null;
                System.gc();
                i++;
            }
        } catch (Exception exception) {}
        if (mediaApiAvailable) {
            ArchiveLoader.loadEntries(dataInputStream);
        } else {
            // Skip the entries meant for the media API
            try {
                int count = dataInputStream.readInt();
                int j = 0;
                while (j < count) {
                    dataInputStream.readFully(new byte[dataInputStream.readInt()]);
                    j++;
                }
            } catch (Exception exception) {
            }
        }
    }

    protected static final void playSound(int track, int loops) {
        if (!soundEnabled) {
            return;
        }
        try {
            stopSound();
            if (loops <= 0) {
                loops = 254;
            }
            if (paintReady) {
                soundPlayer.play(track, loops);
            } else {
                paintReady = true;
            }
        } catch (Exception ignored) {}
    }

    private static final void stopSound() {
        soundPlayer.stop();
    }

    // Stops and closes the music player and drops what the static fields hold
    protected static final void releaseResources() {
        stopSound();
        sounds = null;
        glyphs = null;
        logoImage = null;
        hudImage = null;
        actionOverlay = null;
        splashImage = null;
        titleImage = null;
        texts = null;
        levelTexts = null;
        mapIcons = null;
        System.gc();
    }

    private static final int keyBit(int keyCode) {
        int j = keyCodes.length;
        while (--j >= 0) {
            if (keyCode == keyCodes[j]) {
                return 1 << j;
            }
        }
        return 0;
    }

    protected final void keyPressed(int keyCode) {
        paintReady = true;
        int bit = keyBit(keyCode);
        if (bit == 0) {
            return;
        }
        keyState |= bit;
    }

    protected final void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit == 0) {
            return;
        }
        keyState &= ~ bit;
    }

    private static final void loadFont(String path) {
        try {
            DataInputStream dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
            dataInputStream.read();
            byte width = dataInputStream.readByte();
            lineHeight = dataInputStream.readByte();
            spaceWidth = width >> 1;
            char[] chars = dataInputStream.readUTF().toCharArray();
            int count = chars.length;
            int[] bucketSizes = new int[16];
            for (int i = 0; i < count; i++)
                bucketSizes[chars[i] & 0xf]++;
            for (int bucket = 16; --bucket >= 0; )
                glyphBuckets[bucket] = new int[bucketSizes[bucket] << 1];
            int[] fill = new int[16];
            for (int i = 0; i < count; i++) {
                char c = chars[i];
                int bucket = c & 0xf;
                int[] entries = glyphBuckets[bucket];
                int pos = fill[bucket];
                entries[pos] = c;
                entries[pos + 1] = i;
                fill[bucket] += 2;
            }
            glyphWidths = new byte[count];
            dataInputStream.readFully(glyphWidths);
            glyphOffsets = new byte[count];
            dataInputStream.readFully(glyphOffsets);
            glyphs = new Image[count];
            for (int i = 0; i < count; i++) {
                byte[] image = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(image);
                glyphs[i] = Image.createImage(image, 0, image.length);
            }
            dataInputStream.close();
        } catch (Exception exception) {
        }
    }

    // Splits text into lines no wider than width; returns the line start offsets
    private static final short[] wrapText(byte[] text, int start, int end, int width) {
        short[] lines = new short[10];
        int count = 0;
        int capacity = 10;
        int pos = start;
        int breakAt = start;
        int lineStart = start;
        int lineWidth = 0;
        int wordWidth = 0;
        widestLine = 0;
        boolean done = false;
        boolean newLine = false;
        boolean forcedBreak = false;
        int hyphenGlyph = glyphIndexOf(45);
        while (!done) {
            scan: {
                if (pos == end) {
                    breakAt = pos;
                    newLine = true;
                    done = true;
                    if (lineStart > pos) {
                        break scan;
                    }
                } else {
                    int glyph = text[pos] & 0xff;
                    char c = ' ';
                    if (glyph == 254) {
                        pos++;
                        if (text[pos] == 'n') {
                            newLine = true;
                            breakAt = pos;
                            wordWidth = 0;
                        } else {
                            newLine = true;
                            forcedBreak = true;
                            breakAt = pos - 2;
                            wordWidth = 0;
                        }
                    } else if (glyph != 255 && glyph != hyphenGlyph) {
                        int bucket = 16;
                        while (--bucket >= 0) {
                            int[] entries = glyphBuckets[bucket];
                            for (int k = entries.length - 2; k >= 0; k -= 2) {
                                if (glyph == entries[k + 1]) {
                                    c = (char) entries[k];
                                    break;
                                }
                            }
                        }
                        int advance = charWidth(c) + 1;
                        wordWidth += advance;
                        lineWidth += advance;
                        if (lineWidth > width) {
                            newLine = true;
                            lineWidth -= wordWidth + spaceWidth + 1;
                        }
                    } else {
                        lineWidth += spaceWidth;
                        breakAt = pos;
                        wordWidth = 0;
                    }
                }
                if (newLine) {
                    if (count >= capacity) {
                        capacity += 5;
                        short[] grown = new short[capacity];
                        int n = lines.length;
                        while (--n >= 0) {
                            grown[n] = lines[n];
                        }
                        lines = grown;
                    }
                    boolean emptyLine = breakAt <= lineStart;
                    if (emptyLine) {
                        breakAt = pos;
                    }
                    if (count == 0) {
                        lines[0] = (short) lineStart;
                        count++;
                    }
                    lines[count] = (short) (breakAt + 1);
                    if (lineWidth > widestLine) {
                        widestLine = lineWidth;
                    }
                    if (!emptyLine && !forcedBreak) {
                        lineStart = breakAt + 1;
                        lineWidth = wordWidth;
                    } else {
                        lineStart = breakAt;
                        lineWidth = 0;
                    }
                    newLine = false;
                    forcedBreak = false;
                    count++;
                }
            }
            pos++;
        }
        lines[count - 1]--;
        if (count > 1 && lines[count - 1] == lines[count - 2]) {
            count--;
        }
        short[] result = new short[count];
        int n = count;
        while (--n >= 0) {
            result[n] = lines[n];
        }
        return result;
    }

    private static final void loadTexts(String name) {
        language = name;
        try {
            texts = null;
            textOffsets = null;
            System.gc();
            DataInputStream dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append("/m").append(language).append(".dat").toString()));
            texts = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(texts);
            textOffsets = new short[dataInputStream.readInt()];
            for (int i = 0; i < textOffsets.length; i++)
                textOffsets[i] = dataInputStream.readShort();
            dataInputStream.close();
            dataInputStream = null;
            System.gc();
        } catch (Exception exception) {
        }
    }

    private static final int charWidth(char c) {
        if (c == ' ')
            return spaceWidth;
        int i = glyphIndexOf(c);
        if (i == -1)
            return 0;
        return glyphWidths[i];
    }

    private static final int glyphIndexOf(int c) {
        int index = -1;
        int[] entries = glyphBuckets[c & 0xf];
        for (int k = entries.length - 2; k >= 0; k -= 2) {
            if (entries[k] == c) {
                index = entries[k + 1];
                break;
            }
        }
        return index;
    }

    private static final int measureText(byte[] src, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            int glyph = src[i] & 0xff;
            if (glyph == 255)
                width += spaceWidth;
            else if (glyph == 254)
                i++;
            else
                width += glyphWidths[glyph] + 1;
        }
        return width - 1;
    }

    private static final void drawText(Graphics graphics, byte[] src, int from, int to, int x, int y) {
        for (int i = from; i < to; i++) {
            int glyph = src[i] & 0xff;
            if (glyph == 255)
                x += spaceWidth;
            else if (glyph == 254)
                i++;
            else {
                graphics.drawImage(glyphs[glyph], x, y + glyphOffsets[glyph], Graphics.TOP | Graphics.LEFT);
                x += glyphWidths[glyph] + 1;
            }
        }
    }

    private static final void drawGlyph(Graphics graphics, int glyph, int x, int y) {
        if (glyph == 255)
            return;
        graphics.drawImage(glyphs[glyph], x, y + glyphOffsets[glyph], Graphics.TOP | Graphics.LEFT);
    }

    private static final void setText(byte[] text, int from, int to, int width, int height) {
        page = 0;
        textWidth = width;
        textHeight = height;
        lineStarts = wrapText(text, from, to, textWidth);
        paginate(text);
    }

    private static final int computeTextHeight() {
        return textHeight = measuredHeight;
    }

    private static final void drawLines(Graphics graphics, byte[] text, int x, int y) {
        int align = 0;
        int limit = lineStarts[lineStarts.length - 1] - textLimit;
        int line = 0;
        int pageIdx = 0;
        while (true) {
            if (line == pageBreaks[pageIdx]) {
                pageIdx++;
                if (pageIdx > page)
                    return;
            }
            int from = lineStarts[line];
            int to = lineStarts[line + 1];
            if ((text[to - 1] & 0xff) == 255)
                to--;
            char tag = '\u0000';
            if ((text[from] & 0xff) == 254) {
                tag = (char) text[from + 1];
                if (tag == 'n' && pageIdx == page) {
                    y += lineHeight;
                } else if (tag == 'c')
                    align = 1;
                else if (tag == 'p')
                    tag = '\u0000';
                from += 2;
            }
            if (tag == '\u0000' && pageIdx == page) {
                if (from >= limit)
                    return;
                if (to >= limit)
                    to = limit;
                int width = measureText(text, from, to);
                switch (align) {
                    case 1:
                        drawText(graphics, text, from, to, x + (textWidth >> 1) - (width >> 1), y);
                        break;
                    case 2:
                        drawText(graphics, text, from, to, x + textWidth - measureText(text, from, to), y);
                        break;
                    default:
                        drawText(graphics, text, from, to, x, y);
                }
                y += lineHeight;
            }
            line++;
        }
    }

    // Splits the wrapped lines into pages of at most textHeight pixels
    private static final void paginate(byte[] text) {
        int last = lineStarts.length - 1;
        pageBreaks = new int[25];
        int pages = 0;
        boolean breakPage = false;
        measuredHeight = 0;
        int height = 0;
        for (int line = 0; line < last; line++) {
            short from = lineStarts[line];
            short to = lineStarts[line + 1];
            char tag = '\u0000';
            if (to - from > 0 && (text[from] & 0xff) == 254) {
                tag = (char) text[from + 1];
            }
            int step = 0;
            if (tag == '\u0000') {
                step = lineHeight;
                if (step + height > textHeight) {
                    breakPage = true;
                }
                height += step;
            } else if (tag == 'n') {
                height += lineHeight;
            } else if (tag == 'p') {
                step = lineHeight;
                height += step;
                breakPage = true;
            }
            if ((breakPage || line == last - 1) && height > measuredHeight) {
                measuredHeight = height;
            }
            if (breakPage) {
                pageBreaks[pages++] = line;
                height = step;
                breakPage = false;
            }
        }
        lastPage = pages;
        pageBreaks[pages++] = last;
    }

    protected Assets(HitmanA owner) {
        midlet = owner;
        TileLevel.canvas = this;
        backBuffer = Image.createImage(176, 208);
        backGraphics = backBuffer.getGraphics();
        initCrcTable();
        try {
            loadFont("/f.dat");
            zeroGlyph = glyphIndexOf(48);
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/lm.dat"));
            texts = new byte[stream.readInt()];
            stream.readFully(texts);
            textOffsets = new short[stream.readInt()];
            for (int i = 0; i < textOffsets.length; i++) {
                textOffsets[i] = stream.readShort();
            }
            stream.close();
            DataInputStream spriteStream = new DataInputStream(this.getClass().getResourceAsStream("/s.dat"));
            logoImage = readImage(spriteStream);
            Image keys = readImage(spriteStream);
            // Cut the soft key strip into 21x21 icons
            int i = 4;
            while (--i >= 0) {
                softKeyIcons[i] = Image.createImage(21, 21);
                softKeyIcons[i].getGraphics().drawImage(keys, 0, -i * 21, Graphics.TOP | Graphics.LEFT);
            }
            spriteStream.readInt();
            for (int k = 0; k < menus.length; k++) {
                menus[k] = new byte[spriteStream.read()];
                spriteStream.readFully(menus[k]);
            }
            spriteStream.readInt();
            levelMenuBase = spriteStream.read();
            spriteStream.close();
            System.gc();
            setText(texts, textOffsets[5], textOffsets[6], 176, 208);
            computeTextHeight();
            mode = 1;
            timer = 20;
        } catch (Exception e) {}
    }

    protected static final boolean saveRecord() {
        if (unlockedLevels < 0) {
            return false;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("hitmana_data", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(unlockedLevels);
            out.writeBoolean(soundEnabled);
            out.write(levelRatings, 0, 8);
            out.write(menus[5].length);
            out.write(menus[5], 0, menus[5].length);
            byte[] record = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            out.close();
            bytes.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {}
            }
            return false;
        }
    }

    private static final void startNewGame() {
        returnState = 27;
        mode = 3;
        TileLevel.canvas.refreshScreen();
        stopSound();
        menuCursor += levelMenuBase;
        levelIndex = menuCursor % 4;
        int newStage = menuCursor / 2 + 1;
        if (newStage != loadedStage) {
            loadStage(newStage);
            loadedStage = newStage;
        }
        TileLevel.canvas.refreshScreen();
        loadLevel(levelIndex);
        setText(levelTexts, levelTextOffsets[levelIndex << 1], levelTextOffsets[(levelIndex << 1) + 1], 146, 142);
        textLimit = levelTextOffsets[(levelIndex << 1) + 1] - levelTextOffsets[levelIndex << 1];
        if (lastPage == 0)
            timer = 0;
        ByteTable.scratch[38] = 0;
        ByteTable.scratch[39] = 0;
        int n = TileLevel.units.length;
        while (--n >= 0) {
            int type = TileLevel.units[n].type;
            if (type == 3) {
                ByteTable.scratch[38]++;
                continue;
            }
            if (type != 9 && type != 28) {
                continue;
            }
            ByteTable.scratch[39]++;
        }
        briefingShown = false;
        mode = 15;
        titleIndex = 23;
    }

    private static final void loadStage(int id) {
        try {
            levelTexts = null;
            levelTextOffsets = null;
            TileLevel.cellGrid = null;
            TileLevel.units = null;
            Walker.paths = null;
            TileLevel.tileLayers = null;
            TileLevel.tileOffsets = null;
            TileLevel.currentSprites = null;
            TileLevel.tileInfo = null;
            mapIcons = null;
            System.gc();
            DataInputStream dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append("/t").append(id + 1 >> 1).append(".dat").toString()));
            if ((id & 0x1) == 0) {
                tileColors = new int[dataInputStream.read() << 1];
                int i = tileColors.length;
                while (--i >= 0)
                    tileColors[i] = dataInputStream.readInt() & 0xffffff;
            } else {
                int i = dataInputStream.read() << 1;
                while (--i >= 0)
                    dataInputStream.readInt();
            }
            mapIcons = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(mapIcons);
            stage = id;
            TileLevel.loadSprites(dataInputStream, (id & 0x1) == 0);
            TileLevel.tileInfo = TileLevel.stageTileInfo[id - 1];
            TileLevel.tileLayers = TileLevel.stageTileLayers[id - 1];
            TileLevel.tileOffsets = TileLevel.stageTileOffsets[id - 1];
            TileLevel.currentSprites = TileLevel.spriteSheets[id - 1];
            dataInputStream.close();
            dataInputStream = null;
            tileColors = null;
            System.gc();
            dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append("/h").append(language).append(id + 1 >> 1).append(".dat").toString()));
            levelTexts = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(levelTexts);
            levelTextOffsets = new short[dataInputStream.readInt()];
            for (int i = 0; i < levelTextOffsets.length; i++)
                levelTextOffsets[i] = dataInputStream.readShort();
            dataInputStream.close();
            dataInputStream = null;
            System.gc();
            dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append("/g").append(id).append(".dat").toString()));
            switch (id) {
                case 1:
                    TileLevel.loadSpriteSheet(dataInputStream, 94);
                    break;
                case 2:
                    TileLevel.loadSpriteSheet(dataInputStream, 104);
                    break;
                case 3:
                    TileLevel.loadSpriteSheet(dataInputStream, 121);
                    break;
                case 4:
                    TileLevel.loadSpriteSheet(dataInputStream, 145);
                    dataInputStream.close();
                    dataInputStream = null;
                    System.gc();
                    dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream("/g3.dat"));
                    TileLevel.loadSpriteSheet(dataInputStream, 121);
                    break;
                default:
                    break;
            }
            dataInputStream.close();
            dataInputStream = null;
            System.gc();
        } catch (Exception exception) {
        }
    }

    private static final synchronized void loadProgress() {
        try {
            DataInputStream dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream("/g.dat"));
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("hitmana_data", false);
                byte[] record = new byte[recordStore.getRecordSize(1)];
                ByteArrayInputStream recordBytes = new ByteArrayInputStream(record);
                DataInputStream recordStream = new DataInputStream(recordBytes);
                recordStore.getRecord(1, record, 0);
                unlockedLevels = recordStream.read();
                soundEnabled = recordStream.readBoolean();
                worstRating = 40;
                for (int i = 0; i < 8; i++) {
                    levelRatings[i] = recordStream.readByte();
                    if (levelRatings[i] < worstRating) {
                        worstRating = levelRatings[i];
                    }
                }
                menus[5] = new byte[recordStream.read()];
                recordStream.readFully(menus[5]);
                introSeen = true;
                menus[0][0] = 24;
                recordStream.close();
                recordBytes.close();
            } catch (Exception exception) {
                unlockedLevels = 1;
                if (!saveRecord())
                    mode = 8;
            }
            if (recordStore != null)
                try {
                    recordStore.closeRecordStore();
                } catch (Exception exception) {}
            levelIndex = unlockedLevels - 1;
            buildSlotLabels();
            if (!soundEnabled) {
                menus[1][1] = 3;
                menus[4][4] = 3;
            }
            ByteTable.scratch[11] = 1;
            System.gc();
            loadSounds(dataInputStream);
            hudImage = readImage(dataInputStream);
            for (int i = 3; --i >= 0; ) {
                alertColors[i] = dataInputStream.readInt() - 16777216;
            }
            actionOverlay = readImage(dataInputStream);
            byte[] topCorner = readBytes(dataInputStream);
            frameCorners[0] = Image.createImage(topCorner, 0, topCorner.length);
            frameCorners[1] = createMirroredImage(topCorner);
            byte[] bottomCorner = readBytes(dataInputStream);
            frameCorners[2] = Image.createImage(bottomCorner, 0, bottomCorner.length);
            frameCorners[3] = createMirroredImage(bottomCorner);
            TileLevel.loadOverlay(dataInputStream, dataInputStream.read());
            for (int i = 0; i < 6; i++) {
                itemIcons[i] = readImage(dataInputStream);
                itemIconSizes[i << 1] = (byte) itemIcons[i].getWidth();
                itemIconSizes[(i << 1) + 1] = (byte) itemIcons[i].getHeight();
            }
            dataInputStream.readInt();
            dataInputStream.readFully(itemTable);
            int i = 9;
            while (--i >= 0) {
                itemCounts[i] = itemTable[8 * i + 0];
            }
            System.gc();
            spriteCount = TileLevel.loadSpriteSheet(dataInputStream, 0);
            TileLevel.loadUnitData(dataInputStream);
            TileLevel.loadTables(dataInputStream);
            objectCount = TileLevel.scripts.length;
            dataInputStream.close();
            dataInputStream = null;
            System.gc();
        } catch (Exception exception) {
        }
        timer = -1;
        if (mode != 8) {
            menu = 0;
            menuCursor = 0;
            mode = 4;
            playSound(0, 0);
        }
    }

    private static final void loadHeldItem() {
        byte item = ByteTable.scratch[11];
        ByteTable.scratch[12] = itemCounts[item];
        ByteTable.scratch[10] = itemTable[item * 8 + 1];
        ByteTable.scratch[14] = itemTable[item * 8 + 2];
        ByteTable.scratch[27] = itemTable[item * 8 + 3];
        itemIcon = itemTable[item * 8 + 7];
        itemIconWidth = itemIconSizes[itemIcon << 1];
        itemIconHeight = itemIconSizes[(itemIcon << 1) + 1];
        itemIconX = 95 - (itemIconWidth >> 1);
        itemIconY = 8 - (itemIconHeight >> 1);
    }

    private static final void buildSlotLabels() {
        menus[7] = new byte[unlockedLevels];
        int i = unlockedLevels;
        while (--i >= 0)
            menus[7][i] = (byte) (levelMenuBase + i + 65);
    }

    protected final void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            stopped = false;
            thread.start();
        }
    }

    public final void run() {
        while (!stopped) {
            if (!isShown()) {
                paintReady = false;
            }
            try {
                // ── Pad the frame out to 100 ms, floor at 5 ms ──
                long wait = 100L - (System.currentTimeMillis() - lastFrameTime);
                if (wait <= 5L) {
                    Thread.sleep(5L);
                } else {
                    Thread.sleep(wait);
                }
                lastFrameTime = System.currentTimeMillis();
                updateInput();

                switch (mode) {
                    case 1:
                    case 2:
                        // ── Intro texts: shown for 20 ticks each ──
                        if (timer == 20) {
                            render();
                            this.repaint();
                            this.serviceRepaints();
                        }
                        if (timer >= 0) {
                            timer--;
                            continue;
                        }
                        timer = 20;
                        if (mode == 1) {
                            setText(texts, textOffsets[6], textOffsets[7], 176, 208);
                            computeTextHeight();
                            mode = 2;
                            continue;
                        }
                        menu = 6;
                        mode = 4;
                        continue;
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 11:
                        break;
                    case 5:
                    case 13:
                    case 28:
                        if (timer > 0) {
                            timer--;
                        }
                        if (tickerOffset > 0) {
                            tickerOffset -= 6;
                        }
                        render();
                        TileLevel.updateUnits();
                        this.repaint();
                        this.serviceRepaints();
                        continue;
                    case 7:
                    case 8:
                    case 12:
                    case 18:
                    case 19:
                    case 20:
                    case 24:
                    case 26:
                    case 31:
                        if (redraw) {
                            render();
                            redraw = false;
                            this.repaint();
                            this.serviceRepaints();
                        }
                        continue;
                    case 15:
                    case 16:
                    case 17:
                        // ── Reveal the text two characters per tick ──
                        if (textLimit > 0) {
                            textLimit -= 2;
                            if (textLimit < 0) {
                                textLimit = 0;
                            }
                        }
                        break;
                    case 21:
                    case 22:
                    case 23:
                        // ── Logo splashes ──
                        if (timer == 20) {
                            render();
                            this.repaint();
                            this.serviceRepaints();
                        }
                        if (timer >= 0) {
                            timer--;
                            continue;
                        }
                        timer = 20;
                        switch (mode) {
                            case 21:
                                splashImage = Image.createImage("/io.png");
                                mode = 22;
                                continue;
                            case 22:
                                splashImage = Image.createImage("/morpheme.png");
                                mode = 23;
                                continue;
                            case 23:
                                splashImage = Image.createImage("/splash.png");
                                titleImage = Image.createImage("/title.png");
                                mode = 25;
                                continue;
                            default:
                                continue;
                        }
                    case 25:
                        // ── Title screen, then load the game data ──
                        if (timer == 20) {
                            render();
                            this.repaint();
                            this.serviceRepaints();
                        }
                        if (timer >= 0) {
                            timer--;
                            continue;
                        }
                        titleImage = null;
                        splashImage = null;
                        System.gc();
                        mode = 32;
                        render();
                        this.repaint();
                        this.serviceRepaints();
                        loadProgress();
                        continue;
                    default:
                        continue;
                }
                render();
                this.repaint();
                this.serviceRepaints();
            } catch (Exception exception) {
            }
        }
    }

    // Key masks: 0x404 = 2/up, 0x900 = 8/down, 0x44020 = 5/soft left/fire,
    // 0x4000 = soft left, 0x8000 = soft right
    private static final void updateInput() {
        input: switch (mode) {
            case 4:
                if ((keyState & 0x404) != 0) {
                    keyState = 0;
                    menuCursor = (menuCursor + menus[menu].length - 1) % menus[menu].length;
                    break;
                }
                if ((keyState & 0x900) != 0) {
                    keyState = 0;
                    menuCursor = (menuCursor + 1) % menus[menu].length;
                    break;
                }
                if ((keyState & 0x44020) != 0) {
                    keyState = 0;
                    redraw = true;
                    switch (menu) {
                        case 0:
                            // ── Main menu ──
                            switch (menuCursor) {
                                case 0:
                                    if (!introSeen) {
                                        menus[0][0] = 24;
                                        setText(texts, textOffsets[30], textOffsets[31], 146, 142);
                                        mode = 24;
                                        titleIndex = 29;
                                        break;
                                    }
                                    menuCursor = levelIndex;
                                    menu = 7;
                                    titleIndex = 22;
                                    break;
                                case 1:
                                    setText(texts, textOffsets[30], textOffsets[31], 146, 142);
                                    mode = 7;
                                    titleIndex = 29;
                                    break;
                                case 2:
                                    menu = 1;
                                    titleIndex = 1;
                                    menuCursor = 0;
                                    break;
                                case 3: {
                                    // About text followed by the version number
                                    String version = midlet.getAppProperty("MIDlet-Version");
                                    int length = textOffsets[47] - textOffsets[46];
                                    int versionLength = version.length();
                                    composedText = new byte[length + versionLength];
                                    System.arraycopy(texts, textOffsets[46], composedText, 0, length);
                                    for (int i = 0; i < versionLength; i++) {
                                        composedText[length + i] = (byte) glyphIndexOf(version.charAt(i));
                                    }
                                    setText(composedText, 0, length + versionLength, 146, 142);
                                    mode = 20;
                                    titleIndex = 45;
                                    break;
                                }
                                case 4:
                                    menu = 2;
                                    titleIndex = 7;
                                    menuCursor = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            // ── Options ──
                            switch (menuCursor) {
                                case 0:
                                    menu = 0;
                                    menuCursor = 2;
                                    break;
                                case 1:
                                    soundEnabled = !soundEnabled;
                                    if (soundEnabled) {
                                        paintReady = true;
                                        menus[1][1] = 2;
                                        menus[4][4] = 2;
                                        playSound(0, 0);
                                        break;
                                    }
                                    menus[1][1] = 3;
                                    menus[4][4] = 3;
                                    stopSound();
                                    break;
                                case 2:
                                    menu = 3;
                                    titleIndex = 17;
                                    menuCursor = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            // ── Quit confirmation ──
                            switch (menuCursor) {
                                case 0:
                                    midlet.destroyApp(true);
                                    break;
                                case 1:
                                    menu = 0;
                                    menuCursor = 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            // ── Reset confirmation ──
                            switch (menuCursor) {
                                case 0: {
                                    unlockedLevels = 1;
                                    levelIndex = 0;
                                    int i = 8;
                                    while (--i >= 0) {
                                        levelRatings[i] = 0;
                                    }
                                    worstRating = 0;
                                    buildSlotLabels();
                                    introSeen = false;
                                    menus[0][0] = 0;
                                    menus[5] = new byte[]{0, 1};
                                    mode = 4;
                                    menu = 0;
                                    menuCursor = 0;
                                    break;
                                }
                                case 1:
                                    mode = 4;
                                    menu = 1;
                                    titleIndex = 1;
                                    menuCursor = 2;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            // ── Pause menu ──
                            switch (menuCursor) {
                                case 0: {
                                    menu = 5;
                                    titleIndex = 8;
                                    int i = menus[5].length;
                                    do {
                                        if (--i < 0) {
                                            break input;
                                        }
                                    } while (menus[5][i] != ByteTable.scratch[11]);
                                    menuCursor = i;
                                    break;
                                }
                                case 1:
                                    mode = 5;
                                    playSound(ByteTable.scratch[0] + 1, 0);
                                    break;
                                case 2:
                                    setText(levelTexts, levelTextOffsets[(levelIndex << 1) + 1], levelTextOffsets[levelIndex + 1 << 1], 146, 142);
                                    titleIndex = 28;
                                    mode = 17;
                                    break;
                                case 3:
                                    setText(texts, textOffsets[30], textOffsets[31], 146, 142);
                                    mode = 7;
                                    titleIndex = 29;
                                    break;
                                case 4:
                                    soundEnabled = !soundEnabled;
                                    if (soundEnabled) {
                                        paintReady = true;
                                        menus[1][1] = 2;
                                        menus[4][4] = 2;
                                        playSound(ByteTable.scratch[0] + 1, 0);
                                        break;
                                    }
                                    menus[1][1] = 3;
                                    menus[4][4] = 3;
                                    stopSound();
                                    break;
                                case 5:
                                    titleIndex = 16;
                                    menu = 8;
                                    menuCursor = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            // ── Item selection ──
                            if (ByteTable.scratch[11] != menus[5][menuCursor]) {
                                player.queueSlot(10);
                                itemCounts[ByteTable.scratch[11]] = ByteTable.scratch[12];
                                ByteTable.scratch[11] = menus[5][menuCursor];
                                loadHeldItem();
                            }
                            mode = 5;
                            titleIndex = 27;
                            playSound(ByteTable.scratch[0] + 1, 0);
                            break;
                        case 6:
                            // ── Language selection ──
                            switch (menuCursor) {
                                case 0:
                                    loadTexts("e");
                                    break;
                                case 1:
                                    loadTexts("f");
                                    break;
                                case 2:
                                    loadTexts("i");
                                    break;
                                case 3:
                                    loadTexts("g");
                                    break;
                                case 4:
                                    loadTexts("s");
                                    break;
                                default:
                                    break;
                            }
                            try {
                                splashImage = Image.createImage("/eidos.png");
                            } catch (Exception e) {}
                            mode = 21;
                            break;
                        case 7:
                            // ── Level selection ──
                            mode = 27;
                            startNewGame();
                            break;
                        case 8:
                            // ── Abort confirmation ──
                            switch (menuCursor) {
                                case 0:
                                    menus[5] = savedInventory;
                                    levelIndex += (loadedStage - 1) / 2 * 4;
                                    briefingShown = false;
                                    menu = 0;
                                    menuCursor = 0;
                                    playSound(0, 0);
                                    break;
                                case 1:
                                    titleIndex = 27;
                                    menu = 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if ((keyState & 0x8000) != 0) {
                    keyState = 0;
                    redraw = true;
                    if (menu == 7) {
                        menu = 0;
                        menuCursor = 0;
                        break;
                    }
                    if (menu == 4) {
                        mode = 5;
                        playSound(ByteTable.scratch[0] + 1, 0);
                        break;
                    }
                    if (menu == 5) {
                        titleIndex = 27;
                        menuCursor = 0;
                        menu = 4;
                    }
                }
                break;
            case 5: {
                // ── In game ──
                player = TileLevel.units[0];
                byte action = ByteTable.scratch[8];
                if (TileLevel.selectedUnit >= 0) {
                    if (action == 0) {
                        if ((keyState & 0x40020) != 0) {
                            keyState = 0;
                            if (ByteTable.scratch[12] > 0) {
                                ByteTable.scratch[6] = 2;
                                player.queueSlot(3);
                            } else {
                                player.queueSlot(1);
                            }
                        } else if ((keyState & 0x10000) != 0) {
                            keyState = 0;
                            player.queueSlot(2);
                            player.queueSlot(23);
                        }
                        if (player.moveState == 0) {
                            if ((keyState & 0x1) != 0) {
                                keyState = 0;
                                player.queueSlot(12);
                            } else if ((keyState & 0x40c) != 0) {
                                // Turn first, step when already facing that way
                                if (player.facing != 2) {
                                    player.facing = 2;
                                    player.updateDrawIds();
                                } else {
                                    player.stepsLeft = 1;
                                    player.tryMove(2);
                                }
                            } else if ((keyState & 0x2240) != 0) {
                                if (player.facing != 1) {
                                    player.facing = 1;
                                    player.updateDrawIds();
                                } else {
                                    player.stepsLeft = 1;
                                    player.tryMove(1);
                                }
                            } else if ((keyState & 0x980) != 0) {
                                if (player.facing != 0) {
                                    player.facing = 0;
                                    player.updateDrawIds();
                                } else {
                                    player.stepsLeft = 1;
                                    player.tryMove(0);
                                }
                            } else if ((keyState & 0x1012) != 0) {
                                if (player.facing != 3) {
                                    player.facing = 3;
                                    player.updateDrawIds();
                                } else {
                                    player.stepsLeft = 1;
                                    player.tryMove(3);
                                }
                            }
                        }
                    } else if ((keyState & 0x40020) != 0) {
                        keyState = 0;
                        byte chance = 0;
                        if (action == 5) {
                            chance = 100;
                        } else if (action > 1) {
                            chance = itemTable[ByteTable.scratch[11] * 8 + 4 + action - 2];
                        }
                        if (Math.abs(new Random().nextInt() % 100) <= chance) {
                            player.queueSlot(4);
                        } else {
                            player.queueSlot(9);
                        }
                    } else if ((keyState & 0xd04) != 0) {
                        keyState = 0;
                        player.queueSlot(11);
                    } else if ((keyState & 0x8000) != 0) {
                        keyState = 0;
                        player.queueSlot(10);
                    }
                }
                if ((keyState & 0x4000) != 0) {
                    keyState = 0;
                    stopSound();
                    titleIndex = 27;
                    menu = 4;
                    menuCursor = 0;
                    redraw = true;
                    mode = 4;
                    break;
                }
                if ((keyState & 0x20000) != 0) {
                    keyState = 0;
                    mode = 13;
                }
                break;
            }
            case 7:
            case 9:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 24:
            case 26:
            case 31:
                // ── Paged text screens ──
                if ((keyState & 0x900) != 0) {
                    keyState = 0;
                    if (mode == 15 || mode == 16 || mode == 17 && !briefingShown) {
                        int visibleEnd = lineStarts[lineStarts.length - 1] - textLimit;
                        short pageStart = lineStarts[pageBreaks[page]];
                        if (textLimit > 0) {
                            textLimit = lineStarts[lineStarts.length - 1] - pageStart;
                        }
                        if (visibleEnd < pageStart) {
                            return;
                        }
                    }
                    if (page < lastPage) {
                        if (mode == 26) {
                            int i = lineStarts.length;
                            while (--i >= 0) {
                                if (pageOfTag(i) == page + 1) {
                                    return;
                                }
                            }
                        }
                        page++;
                        redraw = true;
                    }
                    if (mode == 15 && page == lastPage) {
                        timer = 0;
                    }
                    break;
                }
                if ((keyState & 0x404) != 0) {
                    keyState = 0;
                    if (page > 0) {
                        if (mode == 26) {
                            for (int i = 0; i < lineStarts.length; i++) {
                                if (pageOfTag(i) == page) {
                                    return;
                                }
                            }
                        }
                        page--;
                        redraw = true;
                    }
                    break;
                }
                if ((keyState & 0x4000) != 0) {
                    keyState = 0;
                    redraw = true;
                    switch (mode) {
                        case 7:
                        case 20:
                            mode = 4;
                            titleIndex = 27;
                            break;
                        case 9:
                        case 26:
                            mode = returnState;
                            break;
                        case 15:
                            // ── Briefing read: start the level with the default items ──
                            if (timer == 0) {
                                savedInventory = menus[5];
                                int i = 9;
                                while (--i >= 0) {
                                    itemCounts[i] = itemTable[8 * i + 0];
                                }
                                ByteTable.scratch[11] = 1;
                                loadHeldItem();
                                tickerOffset = 0;
                                mapShowsAllUnits = false;
                                int entry = (levelIndex << 1) + 1;
                                int length = levelTextOffsets[entry + 1] - levelTextOffsets[entry];
                                byte rating = levelRatings[(loadedStage - 1) / 2 * 4 + levelIndex];
                                if (rating > 0) {
                                    // Append the previous rating after two line breaks
                                    int ratingLength = textOffsets[rating + 1] - textOffsets[rating];
                                    composedText = new byte[length + 4 + ratingLength];
                                    System.arraycopy(levelTexts, levelTextOffsets[entry], composedText, 0, length);
                                    composedText[length] = -2;
                                    composedText[length + 1] = 110;
                                    composedText[length + 2] = -2;
                                    composedText[length + 3] = 110;
                                    System.arraycopy(texts, textOffsets[rating], composedText, length + 4, ratingLength);
                                    setText(composedText, 0, length + 4 + ratingLength, 146, 142);
                                    textLimit = length + 4 + ratingLength;
                                } else {
                                    composedText = new byte[length];
                                    System.arraycopy(levelTexts, levelTextOffsets[entry], composedText, 0, length);
                                    setText(composedText, 0, length, 146, 142);
                                    textLimit = length;
                                }
                                mode = 17;
                                titleIndex = 28;
                            }
                            break;
                        case 16:
                            // ── Debriefing read ──
                            removeItem(5);
                            if (unlockedLevels >= 8) {
                                int previous = worstRating;
                                worstRating = 44;
                                int i = 8;
                                while (--i >= 0) {
                                    if (levelRatings[i] < worstRating) {
                                        worstRating = levelRatings[i];
                                    }
                                }
                                if (worstRating != previous && worstRating != 0) {
                                    setText(texts, textOffsets[4 + worstRating], textOffsets[4 + worstRating + 1], 146, 142);
                                    mode = 19;
                                } else {
                                    menu = 0;
                                    menuCursor = 0;
                                    mode = 4;
                                }
                            } else {
                                menu = 0;
                                menuCursor = 0;
                                mode = 4;
                            }
                            textLimit = 0;
                            break;
                        case 17:
                            if (!introSeen) {
                                introSeen = true;
                                mode = 12;
                                timer = 10;
                            } else if (!briefingShown) {
                                mode = 5;
                                timer = 10;
                            } else {
                                mode = 4;
                                titleIndex = 27;
                            }
                            briefingShown = true;
                            textLimit = 0;
                            break;
                        case 19:
                            redraw = true;
                            setText(texts, textOffsets[48], textOffsets[49], 146, 142);
                            mode = 31;
                            break;
                        case 24:
                            menuCursor = levelIndex;
                            menu = 7;
                            titleIndex = 22;
                            mode = 4;
                            break;
                        case 31:
                            menu = 0;
                            menuCursor = 0;
                            mode = 4;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if ((keyState & 0x8000) != 0) {
                    keyState = 0;
                    redraw = true;
                    switch (mode) {
                        case 15:
                            mode = 4;
                            titleIndex = 22;
                            textLimit = 0;
                            break;
                        case 17:
                            if (!briefingShown) {
                                setText(levelTexts, levelTextOffsets[levelIndex << 1], levelTextOffsets[(levelIndex << 1) + 1], 146, 142);
                                mode = 15;
                                textLimit = levelTextOffsets[(levelIndex << 1) + 1] - levelTextOffsets[levelIndex << 1];
                                titleIndex = 23;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 10:
                // ── Level completed: rate it and build the debriefing ──
                if ((keyState & 0x4000) != 0) {
                    keyState = 0;
                    int total = textOffsets[33] - textOffsets[32] + textOffsets[34] - textOffsets[33] + textOffsets[35] - textOffsets[34]
                            + textOffsets[36] - textOffsets[35] + textOffsets[37] - textOffsets[36];
                    int rating;
                    if (ByteTable.scratch[36] == 0) {
                        if (ByteTable.scratch[43] >= ByteTable.scratch[35] && ByteTable.scratch[37] == 0) {
                            rating = 40;
                        } else {
                            rating = 39;
                        }
                    } else if (ByteTable.scratch[36] > 0 && ByteTable.scratch[39] / ByteTable.scratch[36] < 2) {
                        rating = 37;
                    } else {
                        rating = 38;
                    }
                    levelRatings[(loadedStage - 1) / 2 * 4 + levelIndex] = (byte) rating;
                    short ratingStart = textOffsets[rating];
                    short ratingEnd = textOffsets[rating + 1];
                    int length = total + (ratingEnd - ratingStart);
                    if (ByteTable.scratch[36] < 10) {
                        length++;
                    } else {
                        length += 2;
                    }
                    if (ByteTable.scratch[35] < 10) {
                        length++;
                    } else {
                        length += 2;
                    }
                    if (ByteTable.scratch[43] < 10) {
                        length++;
                    } else {
                        length += 2;
                    }
                    if (ByteTable.scratch[37] < 10) {
                        length++;
                    } else {
                        length += 2;
                    }
                    composedText = new byte[length];
                    int pos = 0;
                    int part = textOffsets[33] - textOffsets[32];
                    System.arraycopy(texts, textOffsets[32], composedText, pos, part);
                    pos += part;
                    byte value = ByteTable.scratch[36];
                    if (value < 10) {
                        composedText[pos++] = (byte) (zeroGlyph - value);
                    } else {
                        composedText[pos++] = (byte) (zeroGlyph - value / 10);
                        composedText[pos++] = (byte) (zeroGlyph - value % 10);
                    }
                    part = textOffsets[34] - textOffsets[33];
                    System.arraycopy(texts, textOffsets[33], composedText, pos, part);
                    pos += part;
                    value = ByteTable.scratch[35];
                    if (value < 10) {
                        composedText[pos++] = (byte) (zeroGlyph - value);
                    } else {
                        composedText[pos++] = (byte) (zeroGlyph - value / 10);
                        composedText[pos++] = (byte) (zeroGlyph - value % 10);
                    }
                    part = textOffsets[35] - textOffsets[34];
                    System.arraycopy(texts, textOffsets[34], composedText, pos, part);
                    pos += part;
                    value = ByteTable.scratch[43];
                    if (value < 10) {
                        composedText[pos++] = (byte) (zeroGlyph - value);
                    } else {
                        composedText[pos++] = (byte) (zeroGlyph - value / 10);
                        composedText[pos++] = (byte) (zeroGlyph - value % 10);
                    }
                    part = textOffsets[36] - textOffsets[35];
                    System.arraycopy(texts, textOffsets[35], composedText, pos, part);
                    pos += part;
                    value = ByteTable.scratch[37];
                    if (value < 10) {
                        composedText[pos++] = (byte) (zeroGlyph - value);
                    } else {
                        composedText[pos++] = (byte) (zeroGlyph - value / 10);
                        composedText[pos++] = (byte) (zeroGlyph - value % 10);
                    }
                    part = textOffsets[37] - textOffsets[36];
                    System.arraycopy(texts, textOffsets[36], composedText, pos, part);
                    System.arraycopy(texts, ratingStart, composedText, pos + part, ratingEnd - ratingStart);
                    textLimit = length;
                    setText(composedText, 0, length, 146, 142);
                    levelIndex += 2;
                    levelIndex = (loadedStage - 1) / 2 * 4 + levelIndex;
                    if (levelIndex > unlockedLevels && levelIndex <= 8) {
                        unlockedLevels = levelIndex;
                        buildSlotLabels();
                    }
                    if (levelIndex <= 8) {
                        levelIndex--;
                    } else {
                        levelIndex -= 2;
                    }
                    saveRecord();
                    mode = 16;
                    redraw = true;
                    playSound(0, 0);
                    titleIndex = 31;
                }
                break;
            case 11:
                // ── Level failed ──
                if ((keyState & 0x4000) != 0) {
                    keyState = 0;
                    menus[5] = savedInventory;
                    levelIndex += (loadedStage - 1) / 2 * 4;
                    menu = 0;
                    menuCursor = 0;
                    mode = 4;
                    playSound(0, 0);
                }
                break;
            case 12:
                if ((keyState & 0x4000) != 0) {
                    keyState = 0;
                    mode = 5;
                }
                break;
            case 13:
                if ((keyState & 0x28020) != 0) {
                    keyState = 0;
                    mode = 5;
                    break;
                }
                if ((keyState & 0x4000) != 0) {
                    keyState = 0;
                    mode = 18;
                    redraw = true;
                }
                break;
            case 18:
                if ((keyState & 0x4000) != 0) {
                    keyState = 0;
                    mode = 13;
                }
                break;
            default:
                break;
        }
    }

    protected final void stopThread() {
        if (thread != null) {
            stopped = true;
            thread = null;
        }
    }

    private static final void drawBackground(Graphics graphics) {
        graphics.setColor(-12824496);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 30, 176, 127);
        for (int i = 0; i <= 60; i += 3) {
            graphics.fillRect(0, i, 176, 2);
            graphics.fillRect(0, 208 - i - 1, 176, 2);
        }
        for (int i = 175; i > 0; i -= 3)
            graphics.fillRect(i, 0, 2, 208);
        graphics.setColor(-16777216);
        graphics.fillRect(11, 13, 154, 161);
        graphics.setColor(-8219757);
        graphics.drawLine(12, 13, 163, 13);
        graphics.drawLine(13, 12, 20, 12);
        graphics.drawLine(162, 12, 155, 12);
        graphics.fillRect(12, 14, 2, 7);
        graphics.fillRect(162, 14, 2, 7);
        graphics.drawLine(12, 172, 163, 172);
        graphics.drawLine(13, 173, 20, 173);
        graphics.drawLine(162, 173, 155, 173);
        graphics.fillRect(12, 165, 2, 7);
        graphics.fillRect(162, 165, 2, 7);
        if (mode == 4 && menu == 0) {
            short from = textOffsets[26];
            short to = textOffsets[27];
            graphics.drawImage(logoImage, 48, 16, Graphics.TOP | Graphics.LEFT);
            drawText(graphics, texts, from, to, 176 - measureText(texts, from, to) >> 1, 25);
        } else if (mode != 9 && mode != 19 && mode != 31 && menu != 6) {
            short from = textOffsets[titleIndex];
            short to = textOffsets[titleIndex + 1];
            drawText(graphics, texts, from, to, 176 - measureText(texts, from, to) + 1 >> 1, lineHeight);
        }
    }

    private static final void drawHud(Graphics graphics) {
        int health = ByteTable.scratch[1] * 9;
        graphics.setColor(-80639);
        graphics.fillRect(29, 5, health, 8);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 194, 176, 14);
        graphics.fillRect(29 + health, 5, 27 - health, 8);
        graphics.setColor(-13153718);
        graphics.fillRect(21, 195, 155, 12);
        if (tickerOffset > 0)
            drawText(graphics, levelTexts, tickerStart, tickerEnd, 21 - tickerWidth + tickerOffset, 194);
        graphics.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if ((timer & 1) == 0) {
            graphics.setColor(alertColor);
            graphics.fillRect(4, 5, 10, 8);
        }
        graphics.setColor(-7691613);
        graphics.fillRect(itemIconX, itemIconY, itemIconWidth, itemIconHeight);
        graphics.drawImage(itemIcons[itemIcon], itemIconX, itemIconY, Graphics.TOP | Graphics.LEFT);
        byte count = ByteTable.scratch[12];
        if (count <= 9)
            drawGlyph(graphics, zeroGlyph - count, 160, 3);
        else {
            drawGlyph(graphics, zeroGlyph - count / 10, 160 - spaceWidth - 2, 3);
            drawGlyph(graphics, zeroGlyph - count % 10, 160, 3);
        }
    }

    protected void paint(Graphics graphics) {
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static final void render() {
        Graphics graphics = backGraphics;
        switch (mode) {
            case 1:
            case 2:
                // ── Intro texts ──
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 176, 208);
                drawLines(graphics, texts, 0, 208 - textHeight >> 1);
                break;
            case 3:
                // ── Loading a level ──
                if (logoImage != null) {
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.drawImage(logoImage, 48, 16, Graphics.TOP | Graphics.LEFT);
                    short from = textOffsets[5];
                    short to = textOffsets[6];
                    drawText(graphics, texts, from, to, 176 - measureText(texts, from, to) >> 1, 104);
                }
                break;
            case 4: {
                // ── Menus ──
                int count = menus[menu].length;
                if (redraw) {
                    drawBackground(graphics);
                    redraw = false;
                }
                int first = 0;
                int visible;
                int top;
                if (menu == 5) {
                    visible = Math.min(142 / (lineHeight << 1), count);
                    top = (142 - (lineHeight * visible << 1) >> 1) + 30;
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, top - 2, 176, (visible * lineHeight << 1) + 3);
                    graphics.setColor(-15064028);
                    graphics.fillRect(15, top - 2, 146, (visible * lineHeight << 1) + 3);
                } else if (menu == 0) {
                    visible = Math.min(127 / (3 * lineHeight >> 1), count);
                    top = (157 - (3 * lineHeight * visible >> 1) >> 1) + 30;
                    graphics.setColor(-15064028);
                    graphics.fillRect(15, top - 2, 146, (visible * lineHeight * 3 >> 1) + 1);
                } else {
                    visible = Math.min((157 - lineHeight) / (3 * lineHeight >> 1), count);
                    top = (142 - (3 * lineHeight * visible >> 1) >> 1) + 30;
                    graphics.setColor(-15064028);
                    graphics.fillRect(15, top, 146, (visible * lineHeight * 3 >> 1) - 4);
                }
                if (visible < count) {
                    // Scroll arrows
                    graphics.setColor(-1);
                    graphics.drawLine(88, 187, 88, 187);
                    graphics.drawLine(87, 188, 89, 188);
                    graphics.drawLine(86, 189, 90, 189);
                    graphics.drawLine(86, 191, 90, 191);
                    graphics.drawLine(87, 192, 89, 192);
                    graphics.drawLine(88, 192, 88, 193);
                    first = menuCursor - (visible >> 1);
                    if (first < 0) {
                        first = 0;
                    } else if (first + visible >= count) {
                        first = count - visible;
                    }
                }
                if (menu == 5) {
                    // ── Items: icon and description per row ──
                    int row = visible;
                    while (--row >= 0) {
                        if (row + first == menuCursor) {
                            graphics.setColor(-5898241);
                        } else {
                            graphics.setColor(-7691613);
                        }
                        byte item = menus[menu][row + first];
                        byte icon = itemTable[item * 8 + 7];
                        byte width = itemIconSizes[icon << 1];
                        byte height = itemIconSizes[(icon << 1) + 1];
                        graphics.fillRect(34 - (width >> 1), top + (row * lineHeight << 1) + lineHeight - (height >> 1), width, height);
                        graphics.drawImage(itemIcons[icon], 34 - (width >> 1), top + (row * lineHeight << 1) + lineHeight - (height >> 1), Graphics.TOP | Graphics.LEFT);
                        setText(texts, textOffsets[56 + item], textOffsets[56 + item + 1], 108, lineHeight << 1);
                        int textBlockHeight = computeTextHeight();
                        drawLines(graphics, texts, 53, top + (row * lineHeight << 1) + lineHeight - (textBlockHeight >> 1));
                    }
                } else {
                    int row = visible;
                    while (--row >= 0) {
                        byte entry = menus[menu][row + first];
                        short from = textOffsets[entry];
                        short to = textOffsets[entry + 1];
                        drawText(graphics, texts, from, to, 176 - measureText(texts, from, to) + 1 >> 1, top + (row * lineHeight * 3 >> 1));
                    }
                }
                graphics.setColor(-10962246);
                int cursorY;
                if (menu == 5) {
                    cursorY = top + ((menuCursor - first) * lineHeight << 1);
                    graphics.drawLine(16, cursorY + (lineHeight << 1), 159, cursorY + (lineHeight << 1));
                } else {
                    cursorY = top + ((menuCursor - first) * lineHeight * 3 >> 1);
                    graphics.drawLine(16, cursorY + lineHeight, 159, cursorY + lineHeight);
                }
                graphics.drawLine(16, cursorY, 159, cursorY);
                if (menu != 7 && menu != 5 && menu != 4) {
                    drawSoftKeys(graphics, 0, -1);
                    break;
                }
                drawSoftKeys(graphics, 0, 1);
                break;
            }
            case 5: {
                // ── In game ──
                TileLevel.drawUnits(graphics);
                drawHud(graphics);
                byte action = ByteTable.scratch[8];
                if (action > 0) {
                    graphics.setColor(action == 1 ? -11579569 : -5898241);
                    graphics.fillRect(86, 90, 5, 5);
                    graphics.setColor(action < 3 ? -11579569 : -5898241);
                    graphics.fillRect(98, 102, 5, 5);
                    graphics.setColor(action < 4 ? -11579569 : -5898241);
                    graphics.fillRect(86, 114, 5, 5);
                    graphics.setColor(action < 5 ? -11579569 : -5898241);
                    graphics.fillRect(74, 102, 5, 5);
                    graphics.drawImage(actionOverlay, 73, 89, Graphics.TOP | Graphics.LEFT);
                    if (tickerOffset > 0) {
                        drawSoftKeys(graphics, 3, 1);
                        break;
                    }
                    drawSoftKeys(graphics, 2, 1);
                    break;
                }
                if (tickerOffset > 0) {
                    drawSoftKeys(graphics, 3, -1);
                    break;
                }
                drawSoftKeys(graphics, 2, -1);
                break;
            }
            case 7:
            case 9:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 24:
            case 26:
            case 31:
                // ── Paged text screens ──
                drawBackground(graphics);
                graphics.setColor(-1);
                if (page > 0) {
                    boolean show = true;
                    if (mode == 26) {
                        for (int i = 0; i < lineStarts.length; i++) {
                            if (pageOfTag(i) == page) {
                                show = false;
                                break;
                            }
                        }
                    }
                    if (show) {
                        graphics.drawLine(88, 187, 88, 187);
                        graphics.drawLine(87, 188, 89, 188);
                        graphics.drawLine(86, 189, 90, 189);
                    }
                }
                if (page < lastPage) {
                    boolean show = true;
                    if (mode == 26) {
                        int i = lineStarts.length;
                        while (--i >= 0) {
                            if (pageOfTag(i) == page + 1) {
                                show = false;
                                break;
                            }
                        }
                    }
                    if (show) {
                        graphics.drawLine(86, 191, 90, 191);
                        graphics.drawLine(87, 192, 89, 192);
                        graphics.drawLine(88, 192, 88, 193);
                    }
                }
                switch (mode) {
                    case 7:
                    case 19:
                    case 24:
                    case 26:
                    case 31:
                        drawLines(graphics, texts, 15, 30);
                        drawSoftKeys(graphics, 0, -1);
                        break;
                    case 9:
                        drawLines(graphics, levelTexts, 15, 30);
                        drawSoftKeys(graphics, 0, -1);
                        break;
                    case 15:
                        drawLines(graphics, levelTexts, 15, 30);
                        if (timer >= 0) {
                            drawSoftKeys(graphics, 0, 1);
                            break;
                        }
                        drawSoftKeys(graphics, -1, 1);
                        break;
                    case 16:
                    case 20:
                        drawLines(graphics, composedText, 15, 30);
                        drawSoftKeys(graphics, 0, -1);
                        break;
                    case 17:
                        if (briefingShown) {
                            drawLines(graphics, levelTexts, 15, 30);
                            drawSoftKeys(graphics, 0, -1);
                            break;
                        }
                        drawLines(graphics, composedText, 15, 30);
                        if (timer >= 0) {
                            drawSoftKeys(graphics, 0, 1);
                            break;
                        }
                        drawSoftKeys(graphics, -1, 1);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                drawLines(graphics, texts, 15, 30);
                break;
            case 10:
            case 11:
                // ── Level completed / failed ──
                TileLevel.drawUnits(graphics);
                drawHud(graphics);
                if (mode == 10) {
                    drawBox(graphics, 21, 88, 104, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawBox(graphics, 25, 88, 104, Graphics.TOP | Graphics.HCENTER);
                }
                graphics.setColor(-13153718);
                graphics.fillRect(21, 195, 155, 12);
                drawSoftKeys(graphics, 0, -1);
                break;
            case 12: {
                // ── Control hints ──
                TileLevel.drawUnits(graphics);
                drawHud(graphics);
                drawBox(graphics, 12, 0, 19, Graphics.TOP | Graphics.LEFT);
                drawBox(graphics, 13, 0, 18 + lineHeight + 5, Graphics.TOP | Graphics.LEFT);
                drawBox(graphics, 15, 176, 19, Graphics.TOP | Graphics.RIGHT);
                drawBox(graphics, 14, 176, 18 + lineHeight + 5, Graphics.TOP | Graphics.RIGHT);
                drawBox(graphics, 10, 0, 186, Graphics.BOTTOM | Graphics.LEFT);
                drawBox(graphics, 11, 176, 186, Graphics.BOTTOM | Graphics.RIGHT);
                drawSoftKeys(graphics, 0, -1);
                break;
            }
            case 13:
                // ── Map view ──
                TileLevel.drawTerrain(graphics);
                drawSoftKeys(graphics, 2, 0);
                break;
            case 18: {
                // ── Map legend ──
                int count = TileLevel.overlayImages.length - 4;
                int widest = 0;
                int i = count;
                while (--i >= 0) {
                    int width = measureText(texts, textOffsets[49 + i], textOffsets[50 + i]);
                    if (width > widest)
                        widest = width;
                }
                widest += 6;
                int x = 176 - widest >> 1;
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 176, 208);
                int y = 208 - count * lineHeight >> 1;
                int row = 0;
                while (row < count) {
                    graphics.drawImage(TileLevel.overlayImages[4 + row], x, y + (lineHeight - 3 >> 1), Graphics.TOP | Graphics.LEFT);
                    drawText(graphics, texts, textOffsets[49 + row], textOffsets[50 + row], x + 6, y);
                    row++;
                    y += lineHeight;
                }
                drawSoftKeys(graphics, 0, -1);
                break;
            }
            case 21:
            case 22:
            case 23:
                // ── Logo splashes ──
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 25: {
                // ── Title screen ──
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 176, 208);
                int margin = 39 - lineHeight >> 2;
                short from = textOffsets[47];
                short to = textOffsets[48];
                graphics.drawImage(titleImage, 88, margin, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(splashImage, 88, 38 + (margin << 1), Graphics.TOP | Graphics.HCENTER);
                drawText(graphics, texts, from, to, 176 - measureText(texts, from, to) >> 1, 169 + margin * 3);
                break;
            }
            case 28: {
                // ── Letterboxed cutscene ──
                TileLevel.drawUnits(graphics);
                graphics.setColor(-12303292);
                graphics.fillRect(0, 0, 176, 21);
                graphics.fillRect(0, 187, 176, 21);
                graphics.setColor(-16777216);
                int y = 186;
                while (true) {
                    y -= 4;
                    if (y < 21) {
                        break;
                    }
                    graphics.fillRect(0, y, 176, 1);
                }
                graphics.drawImage(frameCorners[0], 0, 21, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(frameCorners[1], 176, 21, Graphics.TOP | Graphics.RIGHT);
                graphics.drawImage(frameCorners[2], 0, 187, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(frameCorners[3], 176, 187, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            case 32: {
                // ── Loading box ──
                short from = textOffsets[5];
                short to = textOffsets[6];
                int width = measureText(texts, from, to);
                graphics.setColor(-16777216);
                graphics.fillRect((176 - width >> 1) - 2, 102, width + 4, lineHeight + 4);
                graphics.setColor(-1);
                graphics.drawRect((176 - width >> 1) - 2, 102, width + 3, lineHeight + 3);
                drawText(graphics, texts, from, to, 176 - width >> 1, 104);
                timer = (timer + 3) % 4;
                break;
            }
            default:
                break;
        }
    }

    private static final int drawBox(Graphics graphics, int textId, int x, int y, int anchor) {
        setText(texts, textOffsets[textId], textOffsets[textId + 1], 176, 208);
        int height = computeTextHeight();
        if ((anchor & Graphics.HCENTER) != 0)
            x -= (widestLine >> 1) + 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= widestLine + 3;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= height + 4;
        graphics.setColor(-16777216);
        graphics.fillRect(x, y, widestLine + 2, height + 2);
        graphics.setColor(-1);
        graphics.drawRect(x, y, widestLine + 2, height + 2);
        drawLines(graphics, texts, x + 2, y + 1);
        return height;
    }

    private static final void drawSoftKeys(Graphics graphics, int left, int right) {
        graphics.setColor(-13153718);
        if (left >= 0) {
            graphics.fillRect(1, 188, 19, 19);
            graphics.drawImage(softKeyIcons[left], 0, 187, Graphics.TOP | Graphics.LEFT);
        }
        if (right >= 0) {
            graphics.fillRect(156, 188, 19, 19);
            graphics.drawImage(softKeyIcons[right], 155, 187, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static final void addItem(int item) {
        byte[] items = menus[5];
        int i = items.length;
        while (--i >= 0) {
            if (items[i] == item)
                return;
        }
        menus[5] = new byte[items.length + 1];
        System.arraycopy(items, 0, menus[5], 0, items.length);
        menus[5][items.length] = (byte) item;
    }

    private static final void removeItem(int item) {
        byte[] items = menus[5];
        int i = items.length;
        while (--i >= 0) {
            if (items[i] == item) {
                menus[5] = new byte[items.length - 1];
                System.arraycopy(items, 0, menus[5], 0, i);
                System.arraycopy(items, i + 1, menus[5], i, items.length - 1 - i);
                ByteTable.scratch[11] = 1;
                loadHeldItem();
                break;
            }
        }
    }

    protected static final void handleEvent(int event) {
        if (event == 255) {
            TileLevel.focusUnit = 0;
            mode = 11;
        } else if (event == 254) {
            mode = 10;
        } else if (event == 253) {
            // ── Alert level changed ──
            byte alert = ByteTable.scratch[0];
            int previous = alertColor;
            if (alert == 2 && ByteTable.scratch[37] < 99)
                ByteTable.scratch[37]++;
            alertColor = alertColors[alert];
            timer = 10;
            if (alertColor != previous)
                playSound(alert + 1, 0);
            if (alert == 2)
                ByteTable.scratch[9] = 4;
            else if (ByteTable.scratch[20] == 0)
                ByteTable.scratch[9] = 3;
            else
                ByteTable.scratch[9] = 2;
            TileLevel.units[0].queueSlot(15);
        } else if (event == 252) {
            if (mode == 28) {
                mapShowsAllUnits = true;
                mode = 5;
            } else {
                mode = 28;
            }
        } else if (event == 244) {
            removeItem(5);
        } else if (event > 244) {
            addItem(251 - event + 2);
        } else if (event < tickerLimits[loadedStage - 1 >> 1]) {
            // ── Ticker message in the HUD ──
            short start = levelTextOffsets[event + 8];
            if (tickerOffset > 0 && start == tickerStart)
                return;
            tickerStart = start;
            tickerEnd = levelTextOffsets[event + 8 + 1];
            tickerWidth = measureText(levelTexts, tickerStart, tickerEnd);
            tickerOffset = tickerWidth + 176 - 42;
        } else if (event < 128) {
            // ── Full screen level message ──
            keyState = 0;
            setText(levelTexts, levelTextOffsets[event + 8], levelTextOffsets[event + 8 + 1], 146, 142);
            returnState = mode;
            mode = 9;
        } else {
            // ── Help page ──
            keyState = 0;
            setText(texts, textOffsets[30], textOffsets[31], 146, 142);
            page = pageOfTag(event - 128);
            returnState = mode;
            mode = 26;
            redraw = true;
            titleIndex = 29;
        }
    }

    // Returns the page on which the given 'p' tag of the current text lies
    private static final int pageOfTag(int tag) {
        if (tag == 0)
            return 0;
        int found = 0;
        int pageIdx = 0;
        for (int line = 0; line < lineStarts.length - 1; line++) {
            if (line == pageBreaks[pageIdx])
                pageIdx++;
            short from = lineStarts[line];
            if ((texts[from] & 0xff) == 254 && texts[from + 1] == 'p' && ++found == tag)
                break;
        }
        return pageIdx;
    }

    private final void refreshScreen() {
        render();
        this.repaint();
        this.serviceRepaints();
    }

    private static final void loadLevel(int index) {
        levelIndex = index;
        TileLevel.resizeScripts(objectCount);
        try {
            TileLevel.loadLevel(new StringBuffer().append("/s").append(loadedStage).append(".dat").toString(), levelIndex % 2);
        } catch (Exception e) {}
        int n = TileLevel.scripts.length;
        while (--n >= 0) {
            TileLevel.scripts[n].cursor = 0;
        }
        alertColor = 0;
        TileLevel.runScript(-1, TileLevel.scripts[0]);
        timer = -1;
        TileLevel.updateUnits();
        mode = 5;
        ByteTable.scratch[44] = (byte) TileLevel.units.length;
        int i = TileLevel.units.length;
        while (--i > 2) {
            player = TileLevel.units[i];
            if (player.type == 3 || player.type == 9 || player.type == 17 || player.type == 13 || player.type == 15
                    || player.type == 28 || player.type == 25) {
                ByteTable.scratch[5] = (byte) (i + 1);
                break;
            }
        }
        int j = TileLevel.units.length;
        while (--j > 2) {
            player = TileLevel.units[j];
            if (player.type == 3 || player.type == 9 || player.type == 17 || player.type == 13 || player.type == 15
                    || player.type == 28 || player.type == 25 || player.type == 12) {
                ByteTable.scratch[45] = (byte) (j + 1);
                break;
            }
        }
    }

    protected final void showNotify() {
    }

    protected final void hideNotify() {
        keyState = 0;
        stopSound();
        if (mode == 5) {
            menu = 4;
            menuCursor = 1;
            mode = 4;
        } else if (mode == 32) {
            loadProgress();
        } else if (mode == 3 && returnState == 27) {
            loadedStage = -1;
            mode = 27;
            startNewGame();
        }
        redraw = true;
    }
}
