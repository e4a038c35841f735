/*
 * Loads a map from a binary resource into tile sheets, tile entries, placed objects and tile
 * layers indexed [layer][col][row], and draws single cells from them. The last layer is drawn on
 * its own through drawTopLayer. Sheet images load lazily, the first time a tile from them is drawn
 * or valued. getTileValue classifies a tile by its position on its sheet, using a per-sheet table
 * that loadMapValues fills into static fields from a text resource. tileWidth and tileHeight are
 * static and are overwritten by each readMapFile, so every instance uses the size from the last
 * map read.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{
  /**
   * Filled by loadMapValues; while null, getTileValue reports 0 for every positive tile id.
   */
  private static String[] mapNames = null;
  /**
   * tileValues[i] holds one value per tile position of the sheet whose path matches mapNames[i],
   * in row-major order.
   */
  private static int[][] tileValues = null;
  private int pixelWidth;
  private int pixelHeight;
  public static int tileWidth = 16;
  public static int tileHeight = 16;
  public int cols;
  public int rows;
  private TileSheet[] tileSheets;
  private TileEntry[] tileEntries;
  public MapObject[] mapObjects;
  public short[][][] layers;

  /**
   * Negative ids give 1 and zero gives 0. A sheet matches when its path contains a map name or the
   * reverse, taking the first match in order. The index is the tile's row times the sheet's column
   * count plus its column. Example: a 128 pixel wide sheet with 16 pixel tiles has 8 columns, so
   * srcX 48, srcY 32 gives 2 * 8 + 3 = 19.
   */
  final int getTileValue(int tileId)
  {
    if (tileId < 0) {
      return 1;
    }
    if (tileId == 0) {
      return 0;
    }
    if (mapNames == null) {
      return 0;
    }
    // tileEntry and tileSheet are used without a null check, so a positive id must exist among
    // this map's entries and sheets.
    TileEntry tileEntry = findTileEntry(tileId);
    TileSheet tileSheet = findTileSheet(tileEntry.sheetId);

    int nameIndex = -1;
    for (int i = 0; i < mapNames.length; i++) {
      if ((tileSheet.path.indexOf(mapNames[i]) != -1) || (mapNames[i].indexOf(tileSheet.path) != -1))
      {
        nameIndex = i;
        break;
      }
    }
    if (nameIndex == -1) {
      return 0;
    }
    int[] values = tileValues[nameIndex];
    // Loading the image here lets values be read before the sheet is ever drawn; numCols needs its
    // width.
    if (tileSheet.image == null) {
      tileSheet.image = GraphicsUtil.loadImageIfMissing(tileSheet.image, tileSheet.path);
    }
    int numCols = tileSheet.image.getWidth() / tileWidth;

    int tileCol = tileEntry.srcX / tileWidth;
    int tileRow = tileEntry.srcY / tileHeight;
    return values[(tileRow * numCols + tileCol)];
  }

  // Reads "@count=", then per map "@mapName=", "@mapTileCount=" and "@detail=" lines
  // whose detail is a comma separated list of "key:value" pairs.
  static void loadMapValues(MainCanvas mainCanvas)
  {
    // When the resource is empty, nothing is filled.
    String text = mainCanvas.readResourceText("/option/mapValue.txt");
    if (text.equals("")) {
      return;
    }
    // Each field is the text between '=' and the next CRLF, so the file needs CRLF line ends. Each
    // search starts from the last position, so the map blocks are read in file order.
    int mapCountPos = text.indexOf("=", text.indexOf("@count", 0));
    int lineEnd = text.indexOf("\r\n", mapCountPos);
    String count = text.substring(mapCountPos + 1, lineEnd);
    int mapCount = Integer.parseInt(count);
    mapNames = new String[mapCount];
    tileValues = new int[mapCount][];
    for (int idx = 0; idx < mapCount; idx++) {
      int namePos = text.indexOf("=", text.indexOf("@mapName=", lineEnd));
      int nameEnd = text.indexOf("\r\n", namePos);
      String mapName = text.substring(namePos + 1, nameEnd);
      mapNames[idx] = mapName;
      int countPos = text.indexOf("=", text.indexOf("@mapTileCount=", namePos));
      int countEnd = text.indexOf("\r\n", countPos);
      String tileCountStr = text.substring(countPos + 1, countEnd);
      int tileCount = Integer.parseInt(tileCountStr);
      tileValues[idx] = new int[tileCount];
      int detailPos = text.indexOf("=", text.indexOf("@detail=", countPos));
      lineEnd = text.indexOf("\r\n", detailPos);
      String detail = text.substring(detailPos + 1, lineEnd);
      int pairStart = 0;
      // Only the text after each pair's colon is parsed; keys are ignored and values fill the
      // array in pair order. Example: detail a:0,b:2 with tileCount 2 gives {0, 2}. The detail
      // must hold at least tileCount pairs.
      for (int tIdx = 0; tIdx < tileCount; tIdx++) {
        int nextComma = detail.indexOf(",", pairStart);
        if (nextComma == -1) {
          nextComma = detail.length();
        }
        String pair = detail.substring(pairStart, nextComma);
        pairStart = nextComma + 1;
        int colon = pair.indexOf(":", 0);
        String valueStr = pair.substring(colon + 1, pair.length());
        int value = Integer.parseInt(valueStr);
        tileValues[idx][tIdx] = value;
      }
    }
  }

  /**
   * Linear search by id that returns the first match, or null when none matches.
   */
  private TileSheet findTileSheet(int sheetId) {
    for (int i = 0; i < this.tileSheets.length; i++) {
      if (this.tileSheets[i].id == sheetId) {
        return this.tileSheets[i];
      }
    }
    return null;
  }

  /**
   * Returns null before any map has been read, or when no entry has the id.
   */
  private TileEntry findTileEntry(int tileId) {
    if (this.tileEntries == null) {
      return null;
    }
    for (int i = 0; i < this.tileEntries.length; i++) {
      if (this.tileEntries[i].id == tileId) {
        return this.tileEntries[i];
      }
    }
    return null;
  }

  public final void drawCell(Graphics g, int x, int y, int col, int row)
  {
    // Only the upper bounds are checked, so col and row must not be negative.
    if ((col >= this.cols) || (row >= this.rows)) {
      return;
    }

    // All layers but the last are drawn in order; an empty layer-0 cell is first filled black, and
    // the previous colour is restored afterwards.
    for (int i = 0; i < layers.length - 1; i++) {
      if ((i == 0) && (layers[i][col][row] == 0)) {
        int color = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(x, y, tileWidth, tileHeight);
        g.setColor(color);
      }
      drawTile(g, x, y, layers[i][col][row]);
    }
  }

  public final void drawTopLayer(Graphics g, int x, int y, int col, int row) {
    if ((col >= this.cols) || (row >= this.rows)) {
      return;
    }
    drawTile(g, x, y, layers[(layers.length - 1)][col][row]);
  }

  /**
   * Ids of zero or less are empty cells. mirror and flip are packed into the drawing mode, and a
   * sheet whose image still fails to load is skipped.
   */
  private void drawTile(Graphics g, int coordX, int coordY, int tileId)
  {
    if (tileId <= 0) {
      return;
    }
    TileEntry te = findTileEntry(tileId);
    TileSheet ts = findTileSheet(te.sheetId);
    byte mode = GraphicsUtil.encodeBits(te.mirror, te.flip);
    if (ts.image == null) {
      ts.image = GraphicsUtil.loadImageIfMissing(ts.image, ts.path);
    }
    if (ts.image == null) {
      return;
    }

    GraphicsUtil.drawRegionIfVisible(g, ts.image, te.srcX, te.srcY, te.width, te.height, mode, coordX, coordY, 0);
  }

  public final void loadFromResource(String resName) {
    readMapFile(resName);
  }

  /**
   * Returns {x offset, y offset} from the first row whose type matches, or {0, 0} when none does.
   */
  private static int[] lookupOffset(int type, int[][] offsetTable) {
    int[] result = new int[2];
    for (int i = 0; i < offsetTable.length; i++) {
      if (offsetTable[i][0] == type) {
        result[0] = offsetTable[i][1];
        result[1] = offsetTable[i][2];
        return result;
      }
    }
    return result;
  }

  /**
   * The layout is read as DataInputStream's big-endian values: ints for pixel width, pixel height,
   * tile width and tile height; a byte sheet count, then a byte id and UTF path per sheet; an int
   * entry count, then shorts id, sheet id, srcX, srcY and bytes width, height, mirror, flip per
   * entry.
   */
  private boolean readMapFile(String resName)
  {
    try {
      InputStream is = getClass().getResourceAsStream(resName);
      DataInputStream in = new DataInputStream(is);
      this.pixelWidth = in.readInt();
      this.pixelHeight = in.readInt();
      tileWidth = in.readInt();
      tileHeight = in.readInt();
      // Example: 320 by 240 pixels with 16 pixel tiles gives 20 cols and 15 rows; leftover pixels
      // are dropped.
      this.cols = (this.pixelWidth / tileWidth);
      this.rows = (this.pixelHeight / tileHeight);
      byte numSheets = in.readByte();
      this.tileSheets = new TileSheet[numSheets];
      for (int s = 0; s < numSheets; ) {
        short sheetId = in.readByte();
        String sheetPath = in.readUTF();
        TileSheet ts = new TileSheet();
        ts.id = sheetId;
        ts.path = sheetPath;
        this.tileSheets[s] = ts;
        s++;
      }
      int numEntries = in.readInt();
      this.tileEntries = new TileEntry[numEntries];
      for (int e = 0; e < this.tileEntries.length; ) {
        short tileId = in.readShort();
        short sheetId = in.readShort();
        short srcX = in.readShort();
        short srcY = in.readShort();
        byte w = in.readByte();
        byte h = in.readByte();
        byte mirror = in.readByte();
        byte flip = in.readByte();
        TileEntry te = new TileEntry();
        te.id = tileId;
        te.sheetId = sheetId;
        te.srcX = srcX;
        te.srcY = srcY;
        te.width = w;
        te.height = h;
        te.mirror = mirror;
        te.flip = flip;
        this.tileEntries[e] = te;
        e++;
      }

      // When hasObjects is 1, the stream holds an int type count with three shorts each (type, x
      // offset, y offset), then an int object count with shorts x, y, type. Each object is shifted
      // by its type's offsets and its type made zero-based.
      byte hasObjects = in.readByte();
      if (hasObjects == 1) {
        int numTypes = in.readInt();
        int[][] objTypes = new int[numTypes][];
        for (int t = 0; t < objTypes.length; ) {
          objTypes[t] = new int[3];
          objTypes[t][0] = in.readShort();
          objTypes[t][1] = in.readShort();
          objTypes[t][2] = in.readShort();
          t++;
        }

        int numObjects = in.readInt();
        this.mapObjects = new MapObject[numObjects];
        for (int o = 0; o < numObjects; ) {
          this.mapObjects[o] = new MapObject();
          this.mapObjects[o].x = in.readShort();
          this.mapObjects[o].y = in.readShort();
          this.mapObjects[o].type = in.readShort();
          int[] offsets = lookupOffset(this.mapObjects[o].type, objTypes);
          this.mapObjects[o].x += offsets[0];
          this.mapObjects[o].y += offsets[1];
          this.mapObjects[o].type -= 1;
          o++;
        }
      }
      else {
        this.mapObjects = new MapObject[0];
      }

      int numLayers = in.readInt();
      this.layers = new short[numLayers][this.cols][this.rows];
      for (int l = 0; l < numLayers; l++) {
        for (int col = 0; col < this.cols; col++) {
          for (int row = 0; row < this.rows; row++) {
            // Within each layer, cells are stored column by column.
            this.layers[l][col][row] = in.readShort();
          }
        }
      }
      in.close();
    } catch (Exception err) {
      System.out.println(err.toString());
    }
    System.gc();
    return true;
  }
}
