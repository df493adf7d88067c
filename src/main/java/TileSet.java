/*
 * Tile sheet cut into a grid of equal cells. setImage needs tileWidth and tileHeight set first,
 * because it derives the grid size from them, and drawTile clips to the destination cell and
 * shifts the whole sheet so the wanted cell lands there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSet {

    public String label;
    public String name;

    public int columns;
    public int rows;

    public int tileWidth;
    public int tileHeight;

    public Image image;

    public TileSet() {
    }

    public final void drawTile(Graphics graphics, int tileIndex, int x, int y) {

        // With no image, drawing does nothing.
        if ( image == null ) return;

        // Indices are row-major: with 8 columns and 16-px tiles, index 19 is column 3, row 2, read
        // from source 48,32.
        int column = tileIndex % columns;
        int row = tileIndex / columns;

        int clipX = column * tileWidth;
        int clipY = row * tileHeight;

        graphics.setClip( x, y, tileWidth, tileHeight );
        graphics.drawImage( image, -clipX + x, -clipY + y, Graphics.LEFT | Graphics.TOP );

    }

    /**
     * The copy shares the same Image object rather than duplicating the pixels.
     */
    public final TileSet copy() {
        TileSet tileSet = new TileSet();
        tileSet.columns = columns;
        tileSet.image = image;
        tileSet.label = label;
        tileSet.name = name;
        tileSet.rows = rows;
        tileSet.tileWidth = tileWidth;
        tileSet.tileHeight = tileHeight;
        return tileSet;
    }

    public final void setImage(Image image) {
        this.image = image;
        // Integer division ignores any partial cell on the right or bottom edge.
        columns = this.image.getWidth() / tileWidth;
        rows = this.image.getHeight() / tileHeight;
    }
}
