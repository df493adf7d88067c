/*
 * Scrolling tile background that is rendered into an offscreen image aligned to the tile grid and
 * blitted to the screen. blocks and blockTileCount must be set before setBackground, which sizes
 * the buffer and map. refreshAt redraws the whole buffer, while scrollTo shifts the buffer and
 * redraws only the newly exposed strips. paint copies the buffer into the view rectangle, and all
 * of these share scrollOffset (the map pixel at the view's top-left) and bufferOrigin (the map
 * pixel at the buffer's top-left, kept on tile boundaries).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Screen position of the view's top-left corner; paint and toScreen add it.
     */
    public int[] viewOrigin = new int[2];
    public int[] viewSize = new int[2];
    public int[] bufferSize = new int[2];

    public boolean wrapping = false; 

    public int[] scrollOffset = new int[2];
    /**
     * Last centred point; scrollTo returns early when asked for the same point again.
     */
    public int[] focusPoint = new int[2];
    public int[] bufferOrigin = new int[2];
    public TileSet tileSet = null;
    public int[] mapSize = new int[2];
    public int[] mapTileCount = new int[2];
    public int[] blockTileCount = new int[2];
    /**
     * Indexed [blockX][blockY][tileX][tileY] and holding tile indices; a null block reads as
     * empty.
     */
    public byte[][][][] blocks = null;
    public int fillColor = 0;

    public Image buffer = null;
    public Graphics bufferGraphics = null;
    public String label = "";

    /**
     * After release, tileSet is null and paint returns early, but scrolling or refreshing would
     * dereference the cleared fields.
     */
    public final void release() {
        buffer = null;
        bufferGraphics = null;
        blocks = null;
        blockTileCount = null;
        bufferOrigin = null;
        focusPoint = null;
        tileSet = null;
    }

    public final void setBackground(TileSet tileSet, int vx, int vy, int width, int height) {

        this.tileSet = tileSet;

        viewOrigin[0] = vx;
        viewOrigin[1] = vy;

        viewSize[0] = width;
        viewSize[1] = height;

        // The buffer is one tile wider than the view when the width divides evenly and two tiles
        // wider otherwise, so a view straddling partial tiles fits. With 16-px tiles, widths 176
        // and 170 both give 12 tiles, which is 192 px.
        bufferSize[0] = ( width / tileSet.tileWidth + ( ( width % tileSet.tileWidth == 0 ) ? 1 : 2 ) ) * tileSet.tileWidth;
        bufferSize[1] = ( height / tileSet.tileHeight + ( ( height % tileSet.tileHeight == 0 ) ? 1 : 2 ) ) * tileSet.tileHeight;

        buffer = Image.createImage( bufferSize[0], bufferSize[1] );
        bufferGraphics = buffer.getGraphics();
        bufferOrigin = new int[2];

        // Assumes blocks is non-empty and rectangular, since only blocks[0] is measured for the
        // height.
        mapTileCount[0] = blocks.length * blockTileCount[0];
        mapTileCount[1] = blocks[0].length * blockTileCount[1];
        mapSize[0] = mapTileCount[0] * tileSet.tileWidth;
        mapSize[1] = mapTileCount[1] * tileSet.tileHeight;

    }

    public final void paint(Graphics graphics) {
        if ( tileSet == null ) return;
        // The buffer is shifted by bufferOrigin minus scrollOffset, which is zero or negative, so
        // the sub-tile part of the scroll is applied here rather than in the buffer.
        graphics.setClip( viewOrigin[0], viewOrigin[1], viewSize[0], viewSize[1] );
        graphics.drawImage( buffer, bufferOrigin[0] - scrollOffset[0] + viewOrigin[0], bufferOrigin[1] - scrollOffset[1] + viewOrigin[1], Graphics.LEFT | Graphics.TOP );
    }

    public final void centerOn(int[] point) {

        focusPoint[0] = point[0];
        focusPoint[1] = point[1];

        // Puts the point in the middle of the view: with a 176-px view, x 300 gives offset 212.
        scrollOffset[0] = point[0] - ( viewSize[0] / 2 );
        scrollOffset[1] = point[1] - ( viewSize[1] / 2 );

        if ( wrapping == false ) {
            // Keeps the view inside the map; a map narrower than the view pins the offset to 0
            // through clamp.
            scrollOffset[0] = clamp( scrollOffset[0], 0, mapSize[0] - viewSize[0] );
            scrollOffset[1] = clamp( scrollOffset[1], 0, mapSize[1] - viewSize[1] );
        }

    }

    /**
     * Full redraw: it recentres, snaps bufferOrigin to the tile grid, clears the buffer and draws
     * every buffer tile.
     */
    public final void refreshAt(int[] point) {
        centerOn( point );
        alignOrigin();
        Graphics graphics = bufferGraphics;
        graphics.setColor( fillColor );
        graphics.fillRect( 0, 0, buffer.getWidth(), buffer.getHeight() );
        drawTiles( 0, 0, bufferSize[0] / tileSet.tileWidth, bufferSize[1] / tileSet.tileHeight );
    }



    /**
     * Uses the same transform as paint, minus the buffer shift, to turn map pixels into screen
     * pixels; there is no wrap handling.
     */
    public final int[] toScreen(int[] point) {

        int[] screen = new int[2];

        screen[0] = point[0] - scrollOffset[0] + viewOrigin[0];
        screen[1] = point[1] - scrollOffset[1] + viewOrigin[1];

        return screen;

    }

    // Shifts the existing buffer contents by whole tiles and redraws only the newly exposed strips;
    // falls back to a full redraw when the shift exceeds the buffer.
    public final void scrollTo(int[] point) {

        if ( ( focusPoint[0] == point[0] ) && ( focusPoint[1] == point[1] ) ) return;

        centerOn( point );

        // Java division truncates toward zero, so negative offsets are moved one more tile left to
        // keep the buffer origin at or left of the view's edge, as alignOrigin does.
        int newOriginTileX = scrollOffset[0] / tileSet.tileWidth;
        if ( scrollOffset[0] < 0 ) newOriginTileX--;

        int newOriginTileY = scrollOffset[1] / tileSet.tileHeight;
        if ( scrollOffset[1] < 0 ) newOriginTileY--;

        // bufferOrigin is always a tile multiple, so plain division is exact here even when it is
        // negative.
        int originTileX = bufferOrigin[0] / tileSet.tileWidth;
        int originTileY = bufferOrigin[1] / tileSet.tileHeight;

        int offsetX = newOriginTileX - originTileX;
        int offsetY = newOriginTileY - originTileY;

        boolean blocked = false;

        // The origin is updated before drawing so that drawTiles reads tiles for the new position.
        bufferOrigin[0] = newOriginTileX * tileSet.tileWidth;

        if ( offsetX != 0 ) {

            int scrollAmount = offsetX * tileSet.tileWidth;

            // The buffer is copied onto itself only when the shift fits within it; otherwise the
            // full redraw at the end handles it.
            if ( Math.abs( scrollAmount ) <= buffer.getWidth() ) {

                Graphics graphics = bufferGraphics;

                // Each remaining column is copied one column at a time from offsetX tiles away.
                // The walk runs left-to-right for positive shifts and right-to-left for negative
                // ones, so a source column is read before it is overwritten. With 16-px tiles and
                // offsetX 2, column 0 receives pixels 32..47.
                int drawTileCount = ( ( bufferSize[0] / tileSet.tileWidth ) - Math.abs( offsetX ) );
                int drawX = ( offsetX >= 0 ) ? 0 : ( bufferSize[0] - tileSet.tileWidth );
                int drawOffsetX = ( offsetX >= 0 ) ? tileSet.tileWidth : -tileSet.tileWidth;
                int scrollOffsetX = -offsetX * tileSet.tileWidth;

                for ( int i = 0; i < drawTileCount; i++ ) {
                    graphics.setClip( drawX, 0, tileSet.tileWidth, bufferSize[1] );
                    graphics.drawImage( buffer, scrollOffsetX, 0, Graphics.LEFT | Graphics.TOP );
                    drawX += drawOffsetX;
                }

                // Moving left exposes columns on the left edge, and moving right exposes columns
                // on the right edge; only those are drawn from the map.
                if ( offsetX < 0 ) {
                    drawTiles( 0, 0, -offsetX, bufferSize[1] / tileSet.tileHeight );
                } else {
                    drawTiles( ( bufferSize[0] / tileSet.tileWidth ) - offsetX, 0, offsetX, bufferSize[1] / tileSet.tileHeight );
                }

            } else {
                blocked = true;
            }

        }

        bufferOrigin[1] = newOriginTileY * tileSet.tileHeight;

        if ( offsetY != 0 ) {

            int scrollAmount = offsetY * tileSet.tileHeight;

            if ( Math.abs( scrollAmount ) <= buffer.getHeight() ) {

                Graphics graphics = bufferGraphics;

                // Same self-copy as the horizontal pass, row by row, with the same ordering rule.
                int drawTileCount = ( ( bufferSize[1] / tileSet.tileHeight ) - Math.abs( offsetY ) );
                int drawY = ( offsetY >= 0 ) ? 0 : ( bufferSize[1] - tileSet.tileHeight );
                int drawOffsetY = ( offsetY >= 0 ) ? tileSet.tileHeight : -tileSet.tileHeight;
                int scrollOffsetY = -offsetY * tileSet.tileHeight;

                for ( int i = 0; i < drawTileCount; i++ ) {
                    graphics.setClip( 0, drawY, bufferSize[0], tileSet.tileHeight );
                    graphics.drawImage( buffer, 0, scrollOffsetY, Graphics.LEFT | Graphics.TOP );
                    drawY += drawOffsetY;
                }

                if ( offsetY < 0 ) {
                    drawTiles( 0, 0, bufferSize[0] / tileSet.tileWidth, -offsetY );
                } else {
                    drawTiles( 0, ( bufferSize[1] / tileSet.tileHeight ) - offsetY, bufferSize[0] / tileSet.tileWidth, offsetY );
                }

            } else {
                blocked = true;
            }

        }

        // When either axis shift exceeds the buffer, the whole buffer is redrawn, which also
        // overwrites any strip already drawn on the other axis.
        if(blocked)
        	drawTiles( 0, 0, bufferSize[0] / tileSet.tileWidth, bufferSize[1] / tileSet.tileHeight );

    }



    // Returns the tile index at the given tile coordinates, or -1 when outside the map (unless wrapping) or in an empty block.
    public final int tileAt(int tx, int ty) {

        // Off-map coordinates return -1 unless wrapping; when wrapping, any value is folded into
        // range.
        if ( ( wrapping == false ) && ( ( tx < 0 ) || ( ty < 0 ) || ( tx >= mapTileCount[0] ) || ( ty >= mapTileCount[1] ) ) ) return -1;

        // The second modulo turns negative remainders positive: with 12 map tiles, -1 becomes -1
        // and then 11.
        tx = tx % mapTileCount[0];
        ty = ty % mapTileCount[1];

        tx = ( tx + mapTileCount[0] ) % mapTileCount[0];
        ty = ( ty + mapTileCount[1] ) % mapTileCount[1];

        // Splits into block and tile-within-block: with 8 tiles per block, tx 19 gives block 2,
        // tile 3.
        int blockX = tx / blockTileCount[0];
        int blockY = ty / blockTileCount[1];

        tx = tx % blockTileCount[0];
        ty = ty % blockTileCount[1];

        if ( blocks[blockX][blockY] == null ) return -1;

        return blocks[blockX][blockY][tx][ty];

    }

    /**
     * Snaps bufferOrigin to the tile at or left of scrollOffset, using the same negative
     * adjustment as scrollTo.
     */
    public final void alignOrigin() {

        int originTileX = scrollOffset[0] / tileSet.tileWidth;
        if ( scrollOffset[0] < 0 ) originTileX--;
        bufferOrigin[0] = originTileX * tileSet.tileWidth;

        int originTileY = scrollOffset[1] / tileSet.tileHeight;
        if ( scrollOffset[1] < 0 ) originTileY--;
        bufferOrigin[1] = originTileY * tileSet.tileHeight;

    }

    public final int clamp(int value, int min, int max) {
        // Raising max to min makes an inverted range return min.
        if ( max < min ) max = min;
        if ( value < min ) return min;
        else if ( value > max ) return max;
        return value;
    }

    /**
     * Arguments are buffer tile coordinates. The area is filled with fillColor first, so empty or
     * off-map tiles (-1) stay that colour, and map tiles are then found by adding the bufferOrigin
     * tile.
     */
    public final void drawTiles(int tx, int ty, int columns, int rows) {

        Graphics graphics = bufferGraphics;

        graphics.setColor( fillColor );
        graphics.setClip( tx * tileSet.tileWidth, ty * tileSet.tileHeight, tileSet.tileWidth * columns, tileSet.tileHeight * rows );
        graphics.fillRect( tx * tileSet.tileWidth, ty * tileSet.tileHeight, tileSet.tileWidth * columns, tileSet.tileHeight * rows );

        int originTileX = bufferOrigin[0] / tileSet.tileWidth;
        int originTileY = bufferOrigin[1] / tileSet.tileHeight;

        for ( int ix = 0; ix < columns; ++ix ) {
            for ( int iy = 0; iy < rows; ++iy ) {
                int tileIndex = tileAt( originTileX + tx + ix, originTileY + ty + iy );
                if ( tileIndex != -1 ) tileSet.drawTile( graphics, tileIndex, ( tx + ix ) * tileSet.tileWidth, ( ty + iy ) * tileSet.tileHeight );
            }
        }

    }

}
