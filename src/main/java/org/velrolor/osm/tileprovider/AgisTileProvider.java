/*
 * Resolves map tiles to image files on local storage and reports them back through tileLoaded.
 * loadTile copies the requested tile and asks getOutputFile for a file. getOutputFile first
 * searches the display sources in list order under TILE_BASE_AGIS, or under the Mapnik base for
 * "OS". Failing that, it asks the fallback filesystem provider and runs the downloader on the
 * calling thread. Static helpers convert between tile indices and longitude/latitude, and cut a
 * sub-square out of a coarser tile image and scale it back to 256 pixels. MAP_ZOOM_TILE_OFFSET
 * sets how many zoom levels coarser that source is, and the replaceable source lists are shared by
 * every path search.
 */
package org.velrolor.osm.tileprovider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.velrolor.osm.MapDirectories;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgisTileProvider
extends OpenStreetMapAsyncTileProvider{



	private static final String RS_DELIM = ";";

	@SuppressWarnings("unused")
	private static final String TAG = "AgisTileProvider";
	private static final String APPTAG = "LR_APP";
	private static final Logger logger = LoggerFactory.getLogger(AgisTileProvider.class);

	private OpenStreetMapTileDownloader mFallbackProvider;
	/**
	 * Source code given to tiles whose image tempTileSearch builds, and appended last by
	 * getDisplaySourcesWithTemp.
	 */
	public static String TEMP_DISPLAY_TYPE = "XX";
	public static String DirectMaps = null;

	private String TEMP_PATH = "temp";
	/**
	 * Built once per instance from TILE_BASE_AGIS; files inside follow the layout
	 * zoom/x/<source><y><ending>.
	 */
	private File TEMP_DIR = new File(MapDirectories.TILE_BASE_AGIS,TEMP_PATH);


	/**
	 * Only validRasterSource and getRasterSources read this list; path searches use
	 * mDisplaySources instead.
	 */
	private String [] mRasterSources = new String[] {"LC",
			"LR",
			"OS",
			"UK"
	};   

	/**
	 * Order matters: buildPath and buildAdjustedPath stop at the first entry with an existing
	 * file, so earlier codes win. The "OS" entry is looked up in the Mapnik tree without a source
	 * prefix.
	 */
	private String [] mDisplaySources = new String[] {"LC",
			"JN",
			"TP",
			"GN",
			"JG",
			"LR",
			"OS",
			"UK"
	};   


	public AgisTileProvider (final IOpenStreetMapTileProviderCallback pCallback) {
		super(pCallback, 8,40);
		// getOutputFile uses this downloader both for its filesystem provider's file location and
		// for a synchronous download.
		this.mFallbackProvider = new OpenStreetMapTileDownloader(pCallback,   new OpenStreetMapTileFilesystemProvider(pCallback));


	}



	@Override
	protected Runnable getTileLoader() {
		return new TileLoader();
	}

	@Override
	protected String threadGroupName() {
		return "filesystem";
	}

	private class TileLoader extends OpenStreetMapAsyncTileProvider.TileLoader {

		@Override
		public void loadTile(final OpenStreetMapTile pTile) throws CantContinueException {

			
			// Working on a copy keeps setSource, called by buildPath on success, off the caller's
			// tile; success is reported with the copy, which carries the found source, and failure
			// with the original.
			final OpenStreetMapTile tile = new OpenStreetMapTile();
			tile.setFields(pTile);
			
			
			final File file = getOutputFile(tile);
			// A null file comes from getOutputFile when neither the local search nor the fallback
			// provider yields one.
			if (file == null) {
				tileLoaded(pTile, null, false);
				return;
			}
			try {

				// A path from buildPath already exists, but a fallback file may still be missing
				// after a failed download, so this check decides success.
				if (file.exists()){
					tileLoaded(tile, file.getPath(), true);
				}
				else {
					tileLoaded(pTile, null, false);
				}
			} catch (final Throwable e) {
				logger.error("Error loading tile", e);
				tileLoaded(pTile, null, false);
			}
		}
	};
	/**
	 * Builds a candidate for each display source in order, e.g. zoom 12, x 2047, y 1362, source
	 * "LC" gives <TILE_BASE_AGIS>/12/2047/LC1362<ending>, while "OS" gives
	 * <MAPNIK_TILE_BASE>/12/2047/1362<ending>. Returns the absolute path of the first file found
	 * and records its source on the tile, or null if none matches.
	 */
	private String buildPath(OpenStreetMapTile tile){

		
		final String ending = tile.getRenderer().imageFilenameEnding();
		File sourceFile;
		int zoomLevel = tile.getZoomLevel();

		int x = tile.getX();
		int y = tile.getY();
		String path = null;

		for(String source: mDisplaySources){

			if (!source.equalsIgnoreCase("OS")){
				sourceFile = new File(String.format("%s/%d/%d/%s%d%s", MapDirectories.TILE_BASE_AGIS,zoomLevel, x,source, y ,ending));	    	
			}
			else{
				//MAPNIK
				sourceFile = new File(String.format("%s/%d/%d/%d%s", MapDirectories.MAPNIK_TILE_BASE,zoomLevel, x, y ,ending));	

			}
			
			// Zero-length files are passed over, so a file left empty by an interrupted write does
			// not count as a tile.
			if (sourceFile.exists() && sourceFile.length() > 0){
				path = sourceFile.getAbsolutePath();
				tile.setSource (source);
				break;
			}

		}
		return path;	
	}
	
	/**
	 * Looks in TEMP_DIR. An entry containing "OS" is looked up at the tile's own zoom under the
	 * tile's current source name, the layout tempTileSearch writes. Every other entry is looked up
	 * at zoom minus MAP_ZOOM_TILE_OFFSET, with the coarser x and y found by converting the tile's
	 * corner to degrees and back.
	 */
	private String buildTempPath(OpenStreetMapTile tile){
		
		File sourceTempFile;
		String path = null;

		for(String source: mDisplaySources){
			// A substring test, unlike the case-insensitive equality used in buildPath, so any
			// entry containing "OS" takes this branch.
			if (source.contains("OS")){
				sourceTempFile = 	new File(TEMP_DIR,String.format("%d/%d/%s%d%s",tile.getZoomLevel(), tile.getX(), tile.getSource(), tile.getY() ,tile.getRenderer().imageFilenameEnding()));

			}
			else{
				int x = (int) longitudeToTileX(tileXToLongitude(tile.getX(), tile.getZoomLevel()), tile.getZoomLevel() - MAP_ZOOM_TILE_OFFSET);
				int y  = (int) latitudeToTileY(tileYToLatitude(tile.getY(), tile.getZoomLevel()), tile.getZoomLevel() - MAP_ZOOM_TILE_OFFSET);
				sourceTempFile = 	new File(TEMP_DIR,String.format("%d/%d/%s%d%s",tile.getZoomLevel() - MAP_ZOOM_TILE_OFFSET,x, source, y ,tile.getRenderer().imageFilenameEnding()));
			}
			
			if (sourceTempFile.exists()){
				path = sourceTempFile.getAbsolutePath();
				tile.setSource (source);
				break;
			}
		
		}
		return path;
		
	}

	/**
	 * Same search as buildPath, but at zoom minus MAP_ZOOM_TILE_OFFSET. With offset 0 it finds the
	 * same file as buildPath.
	 */
	private String buildAdjustedPath(OpenStreetMapTile tile){

		int x = tile.getX();
		int y = tile.getY();
		File sourceTempFile;
		int zoomLevel = tile.getZoomLevel();
		String path = null;
		final String ending = tile.getRenderer().imageFilenameEnding();
		// Shifting right divides by 2^offset and rounds down for non-negative indices: offset 2
		// maps x 13 to 3 and y 6 to 1.
		x = tile.getX() >> MAP_ZOOM_TILE_OFFSET;
		y = tile.getY() >> MAP_ZOOM_TILE_OFFSET;

		for(String source: mDisplaySources){
			if (!source.equalsIgnoreCase("OS")){
				sourceTempFile = new File(String.format("%s/%d/%d/%s%d%s", MapDirectories.TILE_BASE_AGIS,zoomLevel - MAP_ZOOM_TILE_OFFSET, x,source, y ,ending));
			}
			else{ /*MAPNIK */
				sourceTempFile = new File(String.format("%s/%d/%d/%d%s", MapDirectories.MAPNIK_TILE_BASE,zoomLevel - MAP_ZOOM_TILE_OFFSET, x, y ,ending));
			}
			if (sourceTempFile.exists() && sourceTempFile.length() > 0){
				path = sourceTempFile.getAbsolutePath();
				tile.setSource (source);
				break;
			}
		}



		return path;	 
	}


	/**
	 * Writes a static field, so the value is shared by every instance.
	 */
	public void setDirectMaps(String value){
		DirectMaps = value;
	}


	/**
	 * A null argument leaves that list unchanged. The arrays are stored by reference, so later
	 * changes made by the caller alter the search order.
	 */
	public void setRasterSources(String [] values, String [] display){

		if (display != null){
			this.mDisplaySources = display;
		}

		if (values != null){
			this.mRasterSources = values; 		
		}

	}

	/**
	 * Returns the internal array itself; writing into it changes what validRasterSource accepts.
	 */
	public String [] getRasterSources(){

		return this.mRasterSources; 		

	}

	public String [] getDisplaySources(){

		return this.mDisplaySources; 		

	}

	/**
	 * Copies the display sources and adds TEMP_DISPLAY_TYPE at the end, so the default 8 entries
	 * become 9 with "XX" last. If building the array throws, for instance when the display list is
	 * null, the exception is swallowed and null is returned.
	 */
	public String [] getDisplaySourcesWithTemp(){

		try{ String [] sources = new String[this.mDisplaySources.length + 1];
		int i =0;
		for (i=0; i < this.mDisplaySources.length; i ++){
			sources[i] = this.mDisplaySources[i];
		}

		// After the loop i equals the original length, which is the extra last slot.
		sources[i] = TEMP_DISPLAY_TYPE;
		return sources; 
		}
		catch(Exception e){
		
		}
		
		return null;

	}

	/**
	 * Exact, case-sensitive comparison, unlike the "OS" tests in the path searches.
	 */
	public Boolean validRasterSource(String source){
		for (String val: this.mRasterSources){
			if (val.equals(source)) return true;
		}

		return false;
	}

	public Boolean validDisplaySource(String source){
		for (String val: this.mDisplaySources){
			if (val.equals(source)) return true;
		}

		return false;
	}


	/**
	 * Creates the TEMP_DIR/zoom/x chain so that a FileOutputStream on a file in that folder has a
	 * parent directory.
	 */
	private void checkTempDir(OpenStreetMapTile tile){

		if (!TEMP_DIR.exists()){
			TEMP_DIR.mkdirs();		//TODO - check for failure
		}

		File tempZdir = new File(TEMP_DIR,""+tile.getZoomLevel());

		if (!tempZdir.exists()){
			tempZdir.mkdirs();		//TODO - check for failure
		}
		tempZdir = new File(tempZdir,""+tile.getX());
		if (!tempZdir.exists()){
			tempZdir.mkdirs();		//TODO - check for failure
		}		

	}



	
	/**
	 * Returns the coarser tile covering this tile's north-west corner, e.g. offset 1, zoom 10, x
	 * 6, y 9 gives zoom 9, x 3, y 4. Returns null when the coarser zoom would fall below the
	 * renderer's minimum.
	 */
	private OpenStreetMapTile tempTile(OpenStreetMapTile tile){

		if (tile.getZoomLevel() - MAP_ZOOM_TILE_OFFSET < tile.getRenderer().zoomMinLevel()){
			return null;	//don't search for invalid zoom		
		}
		
		int x = (int) longitudeToTileX(tileXToLongitude(tile.getX(), tile.getZoomLevel()), tile.getZoomLevel() - MAP_ZOOM_TILE_OFFSET);
		int y  = (int) latitudeToTileY(tileYToLatitude(tile.getY(), tile.getZoomLevel()), tile.getZoomLevel() - MAP_ZOOM_TILE_OFFSET);
		return new OpenStreetMapTile(tile.getRenderer(), tile.getZoomLevel() - MAP_ZOOM_TILE_OFFSET , x,y);
		
	}

	/**
	 * Fills a missing tile from its parent one level up. buildPath locates the parent's file, and
	 * the matching quarter is cropped with offset 1, e.g. x 7, y 4 under parent 3, 2 takes cell
	 * (1, 0), scaled up twofold. The result is written as PNG into TEMP_DIR. Returns null when the
	 * parent zoom is too low, no parent file exists, decoding fails, or anything throws; failures
	 * are only logged at debug level.
	 */
	private File tempTileSearch(OpenStreetMapTile pTile){
		try{
			// The search always goes exactly one zoom level up, and tx/ty come from
			// that same level.
			int parentZoomLevel = pTile.getZoomLevel() - 1 - 0;
			if (parentZoomLevel  < pTile.getRenderer().zoomMinLevel()){
				return null;	//don't search for invalid zoom		
			}
			int tx = (int) longitudeToTileX(tileXToLongitude(pTile.getX(), pTile.getZoomLevel()), parentZoomLevel);
			int ty  = (int) latitudeToTileY(tileYToLatitude(pTile.getY(), pTile.getZoomLevel()), parentZoomLevel);
			OpenStreetMapTile parentTile = new OpenStreetMapTile(pTile.getRenderer(), parentZoomLevel, tx,ty);
			// buildPath records the found source on parentTile; pTile keeps its own source until
			// the line that marks it temp.
			String srcPath = buildPath(parentTile);
			
			if (srcPath != null){
				
				checkTempDir(pTile);
				//create the file  outputstream and  tileObj
				Bitmap tileBitmap;

				// The file name uses the source the tile had before it is marked as temp on the
				// next lines. Changing the order changes the name. If the bitmap comes back null,
				// the stream is closed, the file removed and the method returns null.
				File sourceTempFile = 	new File(TEMP_DIR,String.format("%d/%d/%s%d%s",pTile.getZoomLevel(), pTile.getX(), pTile.getSource(), pTile.getY() ,pTile.getRenderer().imageFilenameEnding()));
				OutputStream fileOutStream = new FileOutputStream(sourceTempFile, false);
			
				pTile.setSource(TEMP_DISPLAY_TYPE);

			tileBitmap = 	getAdjustedTempBitmap( srcPath,1,pTile.getX(),pTile.getY(),tx,ty);
			if (tileBitmap == null){
				fileOutStream.close();
				sourceTempFile.delete();
				return null;
			}
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			tileBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutStream);

			fileOutStream.flush();
			fileOutStream.close();
			tileBitmap.recycle();


			return sourceTempFile;
			
		
			}

			return null;
		}
		catch(Exception e){
			if (e.getMessage() != null)
				logger.debug(e.getMessage());
			else
				logger.debug("error in tempTileSearch, Exception was null");
		}catch (Throwable e){
			if (e.getMessage() != null)
				logger.debug(e.getMessage());
			else
				logger.debug("error in tempTileSearch, Throwable was null");
		}
		return null;
	}

	/**
	 * Takes the image at srcPath, which lies MAP_ZOOM_TILE_OFFSET levels coarser, and stores a
	 * tile-sized crop at the tile's own zoom in the permanent tree, so later buildPath lookups
	 * find it directly. Paths without "MAPNIK" are saved with a source prefix, and Mapnik paths
	 * without one. Returns the written file, or null on a too-low zoom, unknown source, failed
	 * decode or any exception.
	 */
	private File getAdjustedTile(OpenStreetMapTile pTile, String srcPath){
		try{
			if (pTile.getZoomLevel() - MAP_ZOOM_TILE_OFFSET < pTile.getRenderer().zoomMinLevel()){
				return null;	//don't search for invalid zoom
			}
			int tx = (int) longitudeToTileX(tileXToLongitude(pTile.getX(), pTile.getZoomLevel()), pTile.getZoomLevel() - MAP_ZOOM_TILE_OFFSET);
			int ty  = (int) latitudeToTileY(tileYToLatitude(pTile.getY(), pTile.getZoomLevel()), pTile.getZoomLevel() - MAP_ZOOM_TILE_OFFSET);
			File adjustedFile;

			if (!srcPath.contains("MAPNIK")){
				//the last display source named in the path wins
				String source = null;
				for (String candidate: this.mDisplaySources){
					if (srcPath.contains(candidate)){
						source = candidate;
					}
				}
				if (source == null){
					return null;
				}
				File dir = new File(MapDirectories.TILE_BASE_AGIS,""+pTile.getZoomLevel());
				if (!dir.exists()){dir.mkdirs();}
				dir = new File(dir,""+pTile.getX());
				if (!dir.exists()){dir.mkdirs();}
				adjustedFile = new File(String.format("%s/%d/%d/%s%d%s", MapDirectories.TILE_BASE_AGIS,pTile.getZoomLevel(), pTile.getX(), source, pTile.getY() ,pTile.getRenderer().imageFilenameEnding()));
			}
			else{
				// When this holds, the source image is decoded and re-encoded whole instead of
				// cropped, e.g. offset 1, x 6, tx 3 passes the x test because 6 % 3 is 0.
				if (MAP_ZOOM_TILE_OFFSET > 0 && pTile.getX() % tx == 0 && pTile.getY() % ty == 0){
					File dir = new File(MapDirectories.MAPNIK_TILE_BASE,""+pTile.getZoomLevel());
					if (!dir.exists()){dir.mkdirs();}
					dir = new File(dir,""+pTile.getX());
					if (!dir.exists()){dir.mkdirs();}
					File mapnikFile = new File(String.format("%s/%d/%d/%d%s", MapDirectories.MAPNIK_TILE_BASE,pTile.getZoomLevel(), pTile.getX(), pTile.getY() ,pTile.getRenderer().imageFilenameEnding()));
					OutputStream fileOutStream = new FileOutputStream(mapnikFile, false);
					Bitmap tileBitmap = decodeFile(new File(srcPath), 256, 256);
					if (tileBitmap != null && tileBitmap.getHeight() > 0 && tileBitmap.getWidth() > 0){
						tileBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutStream);
					}
					// The stream is closed even when nothing was compressed, and the empty file is
					// then removed if decoding failed.
					fileOutStream.flush();
					fileOutStream.close();
					if (tileBitmap == null){
						mapnikFile.delete();
						return null;
					}
					tileBitmap.recycle();
					// A new File for the same path that was just written.
					return new File(String.format("%s/%d/%d/%d%s", MapDirectories.MAPNIK_TILE_BASE,pTile.getZoomLevel(), pTile.getX(), pTile.getY() ,pTile.getRenderer().imageFilenameEnding()));
				}
				File dir = new File(MapDirectories.MAPNIK_TILE_BASE,""+pTile.getZoomLevel());
				if (!dir.exists()){dir.mkdirs();}
				dir = new File(dir,""+pTile.getX());
				if (!dir.exists()){dir.mkdirs();}
				adjustedFile = new File(String.format("%s/%d/%d/%d%s", MapDirectories.MAPNIK_TILE_BASE,pTile.getZoomLevel(), pTile.getX(), pTile.getY() ,pTile.getRenderer().imageFilenameEnding()));
			}

			// Passing true deletes the source image at srcPath after a crop; with an offset of 0
			// the image is returned uncropped and the file is kept.
			Bitmap tileBitmap = getAdjustedTempBitmap(srcPath, MAP_ZOOM_TILE_OFFSET, pTile.getX(), pTile.getY(), tx, ty, true);
			if (tileBitmap == null){
				return null;
			}
			OutputStream fileOutStream = new FileOutputStream(adjustedFile, false);
			tileBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutStream);

			fileOutStream.flush();
			fileOutStream.close();
			tileBitmap.recycle();
			logger.debug("***** Adjusted tile size " + adjustedFile.length());
			return adjustedFile;
		}
		catch(Exception e){
			if (e.getMessage() != null)
				logger.debug(e.getMessage());
			else
				logger.debug("error in getAdjustedTile, Exception was null");
		}catch (Throwable e){
			if (e.getMessage() != null)
				logger.debug(e.getMessage());
			else
				logger.debug("error in getAdjustedTile, Throwable was null");
		}
		return null;
	}

	/**
	 * When buildPath finds nothing, the fallback filesystem provider's file is returned if it
	 * exists. Otherwise the download runs and the same file object is returned, existing or not,
	 * for loadTile to check.
	 */
	File getOutputFile(final OpenStreetMapTile pTile) throws CantContinueException {

		String path = buildPath(pTile);
		if (path != null){
			return returnOutputFile (path);
		}
		else{

			File sourceFile = mFallbackProvider.getFSProvider().getOutputFile(pTile);
	
			if (sourceFile != null && sourceFile.exists()) {
				return sourceFile;
			}
			
			final Runnable run = new Runnable() {

				@Override
				public void run() {
					try {
						mFallbackProvider.doLoadTile(pTile);
					} catch (CantContinueException e) {
						// ignored
					}
				}
			};
			
			// Calling run directly does the download on the current loader thread, so it finishes
			// before the file is returned.
			run.run();
		
	
			
			return sourceFile;
		}
		
	}

	/**
	 * Makes sure the parent directory exists; the file itself is neither created nor checked.
	 */
	File returnOutputFile (String path)
	throws CantContinueException{


		File sourceFile = new File(path);

		File dir = sourceFile.getParentFile();
		if (!dir.exists()){
			if (!dir.mkdirs()){
				// mkdirs also returns false when the directory appeared in the meantime, for
				// instance made by another loader thread; the repeated exists check accepts that
				// case.
				if (!dir.exists()){
					throw new CantContinueException("Tile directory doesn't exist: " + dir);
				}
			}	
		}
		return sourceFile;

	}

	/**
	 * Latitude of the tile's northern edge under Web Mercator, as atan(sinh n): zoom 1, y 1 gives
	 * n = 0 and so 0 degrees.
	 */
	public static double tileYToLatitude(final int y, int zoom) {
		final double n = Math.PI - ((2.0 * Math.PI * y) / Math.pow(2.0, zoom));
		return Math.atan((Math.exp(n) - Math.exp(-n)) * 0.5) * (180.0 / Math.PI);
	}

	/**
	 * Longitude of the tile's western edge: zoom 2, x 1 gives 1/4 * 360 - 180 = -90.
	 */
	public static double tileXToLongitude(final int x, int zoom) {
		return x / Math.pow(2.0, zoom) * 360.0 - 180;
	}

	@Override
	public void stopWorkers() {
		super.stopWorkers();
	}



	/**
	 * Number of zoom levels between a displayed tile and the source tile it is cut from.
	 */
	public static int MAP_ZOOM_TILE_OFFSET = 0;



	/**
	 * Cuts the sub-tile of the given tile image out and scales it to a full tile.
	 */
	public static Bitmap  getAdjustedTempBitmap (String tilePath, int MAP_ZOOM_TILE_OFFSET, int x, int y, int max_x, int max_y){

		return getAdjustedTempBitmap ( tilePath,  MAP_ZOOM_TILE_OFFSET, x,  y,  max_x,  max_y,  false);




	}

	/**
	 * Delegates without the tile-writing mode, so the null tile argument is never read.
	 */
	public static Bitmap  getAdjustedTempBitmap (String tilePath, int MAP_ZOOM_TILE_OFFSET, int x, int y, int max_x, int max_y, boolean forceFileDelete){

		 return getAdjustedTempBitmap ( tilePath,  MAP_ZOOM_TILE_OFFSET, x,  y,  max_x,  max_y,forceFileDelete, false,null);


	}

	/**
	 * Cuts the sub-tile of the given tile image out and scales it to a full tile.
	 * With createAdjustedTiles every sub-tile is written below TILE_BASE_AGIS and the first one is returned.
	 */
	public static Bitmap  getAdjustedTempBitmap (String tilePath, int MAP_ZOOM_TILE_OFFSET, int x, int y, int max_x, int max_y, boolean forceFileDelete,boolean  createAdjustedTiles,OpenStreetMapTile tile){

		Bitmap adjBitmap = null;
		Bitmap adjImageBitmap = null;
		
		try{
	
			File sourceImageFile = new File(tilePath);
			adjImageBitmap = decodeFile(sourceImageFile, 256, 256);

			// A failed or empty decode yields null before any cropping or deletion.
			if (adjImageBitmap == null ||  adjImageBitmap.getHeight() <= 0 || adjImageBitmap.getWidth() <= 0){
				return null;
			}

			// Side of the square cut from the 256-pixel source: offset 0 gives 256, 1 gives 128, 2
			// gives 64. The scale factor brings the cut back to 256, and the crop coordinates
			// assume a 256-pixel square decode.
			int cropPixels = (int) (256 / Math.pow(2d, MAP_ZOOM_TILE_OFFSET));
			Matrix matrix = new Matrix();
			float scaleFactor  = 256f/ cropPixels;
			matrix.postScale(scaleFactor, scaleFactor);
			
			Bitmap zoomBitmap = null;
	
			if (!createAdjustedTiles){
				
				// Crop cell is the tile's position inside the parent: x minus max_x times
				// 2^offset, and the same for y.
				int cellX = x - (max_x << MAP_ZOOM_TILE_OFFSET);
				int cellY = y - (max_y << MAP_ZOOM_TILE_OFFSET);
		
				//if the parent is a tile at the right level, just return it
				if (MAP_ZOOM_TILE_OFFSET == 0){
					return adjImageBitmap;
				}
				
				
				
				// Cuts the cell at cellX * cropPixels, cellY * cropPixels and applies the scaling
				// matrix in the same call.
				zoomBitmap = Bitmap.createBitmap(adjImageBitmap, cellX* cropPixels, cellY* cropPixels, cropPixels, cropPixels, matrix, false);
				try{
					adjImageBitmap.recycle();
				}
				catch(Exception e){
				
				}
				// The source file is removed only after the crop exists, and only when the caller
				// asked for it.
				if (forceFileDelete){
					if (sourceImageFile.exists()){
						sourceImageFile.delete();
					}
				}
				return zoomBitmap;
				
			}
			else{
	
				File newFile;

				

				OutputStream fileOutStream = null;


				// Loop bounds read the static field, not the parameter of the same name, and run
				// 2^offset cells per axis. Only the first cell's bitmap is kept and returned.
				// The others are recycled once written.
				for (int tile_x = 0; tile_x < (1 << AgisTileProvider.MAP_ZOOM_TILE_OFFSET); tile_x ++ ){
					// Writes all 2^offset by 2^offset cells as tiles at the tile's zoom, named by
					// x + tile_x and y + tile_y without a source prefix; offset 1 with x 10, y 20
					// writes 10/20, 10/21, 11/20 and 11/21.
					File dir = new File(MapDirectories.TILE_BASE_AGIS,""+tile.getZoomLevel());
					if (!dir.exists()){dir.mkdirs();}
					dir = new File(dir,""+(tile.getX()+tile_x));
					if (!dir.exists()){dir.mkdirs();}
					for (int tile_y = 0; tile_y < (1 << AgisTileProvider.MAP_ZOOM_TILE_OFFSET); tile_y ++ ){
						
						newFile = new File(String.format("%s/%d/%d/%d%s", MapDirectories.TILE_BASE_AGIS,tile.getZoomLevel(), x + tile_x, y + tile_y ,tile.getRenderer().imageFilenameEnding()));
						fileOutStream = new FileOutputStream(newFile, false);
	
						zoomBitmap = Bitmap.createBitmap(adjImageBitmap, tile_x * cropPixels, tile_y * cropPixels, cropPixels, cropPixels, matrix, false);
	
						if (tile_x == 0 && tile_y == 0){
							adjBitmap = zoomBitmap;
						}
						zoomBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutStream);
						fileOutStream.flush();
						fileOutStream.close();
						if (tile_x != 0 || tile_y != 0){
							zoomBitmap.recycle();
						}
					}
					
				}
				
			}
		}
		catch(Exception e){
			// Any exception during decoding, cropping or writing makes the whole call return null.
			logger.debug(e.getMessage());
			return null;
		}
		
		// Reached only in the tile-writing mode; the decoded source is no longer needed once all
		// cells are written.
		try{
			adjImageBitmap.recycle();
		}
		catch(Exception e){
			
		}
			
		return adjBitmap;
	}


	/**
	 * Decodes in two passes: the first reads only the image size, and the second decodes with a
	 * power-of-two sample size that brings the larger side near the larger requested dimension.
	 * Returns null on an I/O error or any other Throwable, such as running out of memory.
	 */
	private static Bitmap decodeFile(File f,int scaleWidth, int scaleHeight){
		Bitmap b = null;
		int targetScale = 0;
		try {

			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			o.inPurgeable = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			targetScale = 1;
			int maxDimension = Math.max(scaleWidth, scaleHeight);
			// The exponent is log2(size / target) rounded to nearest: 1024 pixels against 256
			// gives 2 and a sample size of 4, while 600 gives 1.23, rounds to 1, and decodes at
			// about 300.
			if (o.outHeight > maxDimension || o.outWidth >  maxDimension) {
				targetScale = (int) Math.pow(2, 
						(int) Math.round(  
								Math.log( maxDimension/ (double)  Math.max(o.outHeight, o.outWidth)) 
								/ Math.log(0.5)));
			}

			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = targetScale;
			// Requests a single-channel alpha configuration for the decoded bitmap.
			o2.inPreferredConfig = Bitmap.Config.ALPHA_8;
			o2.inPurgeable = true;

			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch(IOException x){
			
		}
		catch (Throwable e){
			Log.i(APPTAG, "Photo Annotation --- Caught OOM attempting to load image to annotate. Scale: "+ targetScale,e);
		}

		return b;
	}


	/**
	 * Copies the input stream into the output stream and returns the output stream.
	 */
	public static <T extends OutputStream> T copy(final InputStream in, final T os) throws IOException {
		// Reads 8 KiB at a time until read returns -1; neither stream is flushed or closed here.
		final byte[] buf = new byte[8192];
		int read = 0;

		while ((read = in.read(buf)) != -1) {
			os.write(buf, 0, read);

		}

		return os;
	}

	/**
	 * The finally block flushes and closes both streams even when copying throws, output stream
	 * first.
	 */
	public static <T extends OutputStream> T copyAndClose(final InputStream is, final T os) throws IOException {
		try {
			copy(is, os);
		} finally {
			os.flush();
			os.close();
			is.close();
		}

		return os;
	}



	/**
	 * Forward Web Mercator, rounded down to the tile index: latitude 0 at zoom 1 gives (1 - 0) / 2
	 * * 2 = 1.
	 */
	public static long latitudeToTileY(final double lat, int zoom) {
		final double latRad = lat * Math.PI / 180.0;

		return (long) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * Math.pow(2, zoom));
	}

	/**
	 * Inverse of tileXToLongitude for tile corners: longitude -90 at zoom 2 gives 90 / 360 * 4 =
	 * 1.
	 */
	public static long longitudeToTileX(final double aLon, int zoom) {
		return (long) Math.floor((aLon + 180) / 360 * Math.pow(2.0, zoom));

	}



}
