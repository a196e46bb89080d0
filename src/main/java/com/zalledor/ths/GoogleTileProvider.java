/*
 * Supplies map tiles read from image files in a local map directory. getTile builds a file path
 * from x, y and zoom, decodes the image, redraws it through a paint that carries the set alpha,
 * and encodes the result as PNG bytes for a Tile. A missing file, an image that cannot be decoded,
 * an I/O failure or running out of memory all give null. The directory layout depends on the
 * googleFormat flag of the LocalTileMap passed in, and mapPath is fixed from that map's directory
 * when the provider is built.
 */
package com.zalledor.ths;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GoogleTileProvider implements TileProvider {

    private int TILE_WIDTH;
    private int TILE_HEIGHT;
    String mapPath = "";
    LocalTileMap map_data = null;
    private Paint opacityPaint = new Paint();
    
    public GoogleTileProvider(int tile_width, int tile_height, LocalTileMap map_data, int opacity) {
        TILE_HEIGHT = tile_height;
        TILE_WIDTH = tile_width;
        this.map_data = map_data;
        mapPath = MainActivity.homeDir+"custom_maps/"+map_data.directory+"/";
        setOpacity(opacity);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        byte[] image = readTileImage(x, y, zoom);
        // A null from readTileImage is returned as is; otherwise the bytes are wrapped with the
        // width and height given to the constructor.
        return image == null ? null : new Tile(TILE_WIDTH, TILE_HEIGHT, image);
    }

    private byte[] readTileImage(int x, int y, int zoom) {
        InputStream in = null;
        ByteArrayOutputStream buffer = null;

        try {
            String filename = getTileFilename(x, y, zoom);
            File f = new File(filename);
            // Checking for the file first turns a missing tile into a plain null, without going
            // through the exception path.
            if (!f.exists()) return null;
            in = new FileInputStream(filename);
            buffer = new ByteArrayOutputStream();
            Bitmap img = BitmapFactory.decodeStream(in);
            if (img == null) return null;
            
            img = adjustOpacity(img);
            
            img.compress(Bitmap.CompressFormat.PNG, 100, buffer);
            // The output is always PNG, whatever tileExtension the source file had, because the
            // bitmap is re-encoded after the opacity step.
            return buffer.toByteArray();
            
        } catch (IOException e){
        	if (e.getMessage() != null)
        		Log.e(Utils.LOG_TAG, e.getMessage());
        	return null;
        } catch (OutOfMemoryError e){
        	e.printStackTrace();
        	return null;
        } finally {
            // Both streams are closed on every path, including the early returns and the caught
            // errors.
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (buffer != null) try { buffer.close(); } catch (Exception ignored) {}
        } 
    }

    private String getTileFilename(int x, int y, int zoom) {
    	// Google layout is zoom/x/y; otherwise the z string comes before the zoom and y comes
    	// before x. For example, with z "z", zoom 5, x 10, y 20 and extension png, the result is
    	// mapPath + "z5/20/10.png".
    	if (this.map_data.googleFormat)
    		return mapPath + zoom + '/' + x + '/' + y + "." + this.map_data.tileExtension;
    	else
    		return mapPath + this.map_data.z + zoom + '/' + y + '/' + x + "." + this.map_data.tileExtension;
    }
    
    private Bitmap adjustOpacity(Bitmap bitmap) {
        // The target bitmap is always 256 by 256 pixels, and the source is drawn at the top-left
        // corner. The alpha comes from opacityPaint, which is applied while drawing.
        Bitmap mutableBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);    	        
        Canvas canvas = new Canvas(mutableBitmap); 
        canvas.drawBitmap(bitmap, 0, 0, opacityPaint); 
        return mutableBitmap;
    }
    
    public void setOpacity(int opacity){
    	// Opacity is taken as 0 to 100 and scaled to the 0 to 255 alpha range. For example, 50
    	// gives round(127.5) = 128, and 100 gives 255.
    	int alpha = (int) Math.round(opacity*2.55);
        opacityPaint.setAlpha(alpha);
    }
}
