/*
 * Loads a tile map from a byte array and draws the part that scrollX and scrollY make visible.
 * load reads a header, the tile image names and the grid size. Type 0 then reads per-cell image,
 * frame and flag layers, and type 1 reads only flags plus animation and effect point lists. draw
 * runs as a base pass or an overlay pass over the same cells. startScroll arms a shake that
 * updateScroll, called once per frame, plays through offsetX and offsetY, which draw adds to every
 * tile position.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Per-cell arrays indexed [column][row]. Layer A uses tileLow, frameA and transformA, layer B
     * uses tileHigh, frameB and transformB, and blocked and overlayFlag come from the tile flags.
     */
    @SuppressWarnings("unused")
    private byte[][] tileCode, tileLow, tileHigh, frameA,
        frameB, transformA, transformB, tileExtra;
    @SuppressWarnings("unused")
    private boolean[][] blocked, overlayFlag;

    /**
     * Set by startScroll: bit 0 of scrollDir picks the shake axis, and scrollStep is the shake
     * amplitude in pixels.
     */
    private int scrollDir, scrollStep;
    public byte mapType;
    public short tileWidth, tileHeight, columns, rows, pixelWidth, pixelHeight;
    public short viewWidth, viewHeight, scrollX, scrollY;
    /**
     * offsetX and offsetY hold the current shake displacement and return to 0 when scrollSteps
     * runs out.
     */
    public int mapFlags, scrollSteps, offsetX, offsetY;
    public Image[] tileImages;
    public short[][] tileFlags;


    public byte[] animTypes;
    public short[] animX, animY;

    public byte[] effectTypes;
    public short[] effectX, effectY;
    
    // The arguments are not used; the view size is fixed.
    public TileMap(int width, int height)
    {
        // This fixed 240 by 320 view decides how many tiles past the scroll position draw covers.
        this.viewWidth = 240;
        this.viewHeight = 320;
    }
    public final int getOffsetX()
    {
        return this.offsetX;
    }
    public final int getOffsetY()
    {
        return this.offsetY;
    }
    public final void load(byte[] mapData)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(mapData);
        DataInputStream dis = new DataInputStream(bais);
        byte imageCount;
        try
        {
            this.mapType = dis.readByte();
            // The image count is a signed byte, so a value above 127 reads as negative and the
            // array allocation throws.
            imageCount = dis.readByte();
            this.tileImages = new Image[imageCount];
            for(int idx = 0; idx < imageCount; idx++)
            {
                String tileFile = dis.readUTF();
                int dotPos = tileFile.indexOf('.');
                // Keeps the name up to one character past the first dot: "t1.png" becomes "t1.p"
                // and loads "/mapt1.p". With no dot, indexOf gives -1 and only the first character
                // is kept.
                String imageName = tileFile.substring(0, dotPos + 2);
                try
                {
                    this.tileImages[idx] = GameUtil.loadImage(
                        "/map" + imageName);
                }
                catch(Exception err)
                {
                    // A missing image is logged and leaves its slot null, and loading goes on with
                    // the next name.
                    err.printStackTrace();
                    System.out.println("Can't find /map" + imageName);
                }
            }
            this.tileWidth = dis.readShort();
            this.tileHeight = dis.readShort();
            this.columns = dis.readShort();
            this.rows = dis.readShort();
            this.mapFlags = dis.readInt();
            if(this.mapType == 0)
            {
                // The arrays are column-major: the outer index is the column, and each column
                // holds rows entries.
                int alloc = this.columns;
                this.tileCode = new byte[alloc][];
                this.frameA = new byte[alloc][];
                this.frameB = new byte[alloc][];
                this.tileFlags = new short[alloc][];
                this.tileLow = new byte[alloc][];
                this.tileHigh = new byte[alloc][];
                this.transformA = new byte[alloc][];
                this.transformB = new byte[alloc][];
                this.blocked = new boolean[alloc][];
                this.overlayFlag = new boolean[alloc][];
                this.tileExtra = new byte[alloc][];
                for(int col = 0; col < alloc; col++)
                {
                    int rowCount = this.rows;
                    this.tileCode[col] = new byte[rowCount];
                    this.frameA[col] = new byte[rowCount];
                    this.frameB[col] = new byte[rowCount];
                    this.tileFlags[col] = new short[rowCount];
                    this.tileLow[col] = new byte[rowCount];
                    this.tileHigh[col] = new byte[rowCount];
                    this.transformA[col] = new byte[rowCount];
                    this.transformB[col] = new byte[rowCount];
                    this.blocked[col] = new boolean[rowCount];
                    this.overlayFlag[col] = new boolean[rowCount];
                    this.tileExtra[col] = new byte[rowCount];
                    for(int row = 0; row < rowCount; row++)
                    {
                        this.tileCode[col][row] = dis.readByte();
                        // The code byte packs two image indices: the low nibble for layer A and
                        // the high nibble for layer B. Masking with 0xFF before the shift stops
                        // sign extension, so byte 0xA5 gives high 10 and low 5.
                        this.tileLow[col][row] = (byte)(this.tileCode[col][row] & 0xF);
                        this.tileHigh[col][row] = (byte)((this.tileCode[col][row] & 0xFF) >> 4);
                        // Frame bytes are 1-based, and draw subtracts 1, so 0 means the layer is
                        // empty in this cell.
                        this.frameA[col][row] = dis.readByte();
                        this.frameB[col][row] = dis.readByte();
                        // The flag short packs bits 0 to 2 as transform A, bit 3 as blocked, bits
                        // 4 to 6 as transform B, bit 7 as the overlay flag, and the high byte as
                        // tileExtra.
                        this.tileFlags[col][row] = dis.readShort();
                        this.transformA[col][row] = (byte)getTileBits(
                            this.tileFlags[col][row], (byte)0);
                        this.transformB[col][row] = (byte)getTileBits(
                            this.tileFlags[col][row], (byte)1);
                        this.blocked[col][row] = getTileFlag(
                            this.tileFlags[col][row], (byte)0);
                        this.overlayFlag[col][row] = getTileFlag(
                            this.tileFlags[col][row], (byte)1);
                        this.tileExtra[col][row] = (byte)(this.tileFlags[col][row] >> 8);
                    }
                }
            }
            else if(this.mapType == 1)
            {
                // Type 1 fills only tileFlags and the two point lists. draw reads arrays that
                // only type 0 fills.
                this.tileFlags = new short[this.columns][];
                for(int col = 0; col < this.columns; col++)
                {
                    this.tileFlags[col] = new short[this.rows];
                    for(int row = 0; row < this.rows; row++)
                        this.tileFlags[col][row] = dis.readShort();
                }
                // Masking with 0xFF reads the count as unsigned, from 0 to 255.
                int animCount = dis.readByte() & 0xFF;
                this.animTypes = new byte[animCount];
                this.animX = new short[animCount];
                this.animY = new short[animCount];
                for(int a = 0; a < animCount; a++)
                {
                    this.animTypes[a] = dis.readByte();
                    this.animX[a] = dis.readShort();
                    this.animY[a] = dis.readShort();
                }
                int effectCount = dis.readByte() & 0xFF;
                this.effectTypes = new byte[effectCount];
                this.effectX = new short[effectCount];
                this.effectY = new short[effectCount];
                for(int e = 0; e < effectCount; e++)
                {
                    this.effectTypes[e] = dis.readByte();
                    this.effectX[e] = dis.readShort();
                    this.effectY[e] = dis.readShort();
                }
            }
            // The product is cast to short, so a map wider or taller than 32767 pixels wraps.
            this.pixelWidth = (short)(this.tileWidth * this.columns);
            this.pixelHeight = (short)(this.tileHeight * this.rows);
            // An IOException skips this close and the pixel sizes, and fields read before the
            // error stay set.
            dis.close();
        }
        catch(IOException err)
        {
            err.printStackTrace();
        }
        // Runs on both success and failure, cancelling any shake in progress.
        this.scrollSteps = 0;
    }
    public final void setScroll(int x, int y)
    {
        this.scrollX = (short)x;
        this.scrollY = (short)y;
    }
    /**
     * Static forms of the nibble split done in load: highNibble(0xA5) gives 10 and lowNibble gives
     * 5.
     */
    public static int highNibble(int nibble)
    {
        return (nibble & 0xFF) >> 4;
    }
    public static int lowNibble(byte nibble)
    {
        return nibble & 0xF;
    }
    public final void startScroll(int steps, int increment, int direction)
    {
        this.scrollDir = direction;
        this.scrollSteps = steps;
        this.scrollStep = increment;
    }
    public final void draw(Graphics g, int offsetX, int offsetY, boolean overlay)
    {
        // Visible range: scrollX 100 with tileWidth 16 starts at column 6 and ends before
        // min(columns, 340/16 + 1) = 22. A negative scroll clamps the start to 0, and a zero tile
        // size throws ArithmeticException.
        int startCol = this.scrollX / this.tileWidth;
        int startRow = this.scrollY / this.tileHeight;
        if(startCol < 0)
            startCol = 0;
        if(startRow < 0)
            startRow = 0;
        int endCol = Math.min(this.columns, (short)(this.scrollX + this.viewWidth)
            / this.tileWidth + 1);
        int endRow = Math.min(this.rows, (short)(this.scrollY + this.viewHeight)
            / this.tileHeight + 1);
        for(int col = startCol; col < endCol; col++)
        {
            for(int row = startRow; row < endRow; row++)
            {
                if(col >= 0 && row >= 0 && col < this.columns && row < this.rows)
                {
                    // Screen position is the tile origin minus the scroll, plus the shake offset
                    // and the caller's offset.
                    int drawX = col * this.tileWidth - this.scrollX + this.offsetX + offsetX;
                    int drawY = row * this.tileHeight - this.scrollY + this.offsetY + offsetY;
                    // Each layer-B cell is drawn in exactly one of the two passes: the overlay
                    // pass when its overlay flag is set, the base pass otherwise. Layer A is drawn
                    // only in the base pass.
                    if(overlay)
                    {
                        int frame = (this.frameB[col][row] & 0xFF) - 1;
                        if(frame >= 0)
                        {
                            if(this.overlayFlag[col][row])
                            {
                                GameUtil.drawImageFrame(g, this.tileImages[this.tileHigh[col][row]],
                                    frame, this.tileWidth, this.tileHeight, this.transformB[col][row], drawX, drawY);
                            }
                        }
                    }
                    else
                    {
                        int frame = (this.frameA[col][row] & 0xFF) - 1;
                        if(frame >= 0)
                        {
                            GameUtil.drawImageFrame(g, this.tileImages[this.tileLow[col][row]],
                                frame, this.tileWidth, this.tileHeight, this.transformA[col][row], drawX, drawY);
                        }
                        int bFrames = (this.frameB[col][row] & 0xFF) - 1;
                        if(bFrames >= 0)
                        {
                            if(!this.overlayFlag[col][row])
                            {
                                GameUtil.drawImageFrame(g, this.tileImages[this.tileHigh[col][row]],
                                    bFrames, this.tileWidth, this.tileHeight, this.transformB[col][row], drawX, drawY);
                            }
                        }
                    }
                }
            }
        }
    }
    // Alternates the offset back and forth on the axis chosen by scrollDir until the steps run out.
    public final void updateScroll()
    {
        if(this.scrollSteps > 0)
        {
            // The sign alternates with the parity of the steps left. With 4 steps of 3 on the x
            // axis, successive calls leave offsetX at -3, +3, -3, then 0, because the last step is
            // reset at once.
            this.offsetX = (scrollDir & 1) == 1 ? (-1 + ((this.scrollSteps & 1) << 1)) * this.scrollStep : 0;
            this.offsetY = (scrollDir & 1) == 0 ? (-1 + ((this.scrollSteps & 1) << 1)) * this.scrollStep : 0;
            this.scrollSteps--;
            if(this.scrollSteps == 0)
            {
                this.offsetX = 0;
                this.offsetY = 0;
            }
        }
    }
    // Kind 0 reads bit 3 of the low byte, any other kind reads bit 7.
    private static boolean getTileFlag(short tile, byte kind)
    {
        if(kind == 0)
        {
            if(((tile & 0xFF) >> 3 & 1) == 1)
                return true;
            return false;
        }
        if(((tile & 0xFF) >> 7 & 1) == 1)
            return true;
        return false;
    }

    // Kind 0 reads bits 0-2 of the low byte, any other kind reads bits 4-6.
    private static int getTileBits(short tile, byte kind)
    {
        if(kind == 0)
            return tile & 0xFF & 7;
        return (tile & 0xFF) >> 4 & 7;
    }
    /**
     * Returns true when bit 3 of the cell's flags is clear. Both map types fill tileFlags. Indices
     * outside the grid throw ArrayIndexOutOfBoundsException, since there is no bounds check.
     */
    public final boolean isPassable(int col, int row)
    {
        if(!getTileFlag(this.tileFlags[col][row], (byte)0))
        {
            return true;
        }
        return false;
    }
}
