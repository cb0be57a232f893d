/*
 * Turns a map bounding box into tile-range requests, queues them, sends them one at a time through
 * the application's message processor, and turns each map response into file transfers. A request
 * flows from requestTiles or its variants through requestTilesForArea to enqueueTileRequest and
 * then addMapRequestMessage, which appends to a bounded queue and calls processMapRequestMessage.
 * That method needs the file transfer service running; it polls the head request, publishes its
 * position as the static mapFilter and sends it. processMapResponse later checks each listed file
 * against that filter, the tile directory and the file on disk before queuing a transfer.
 */
package app.fields;

import android.os.Environment;
import android.util.Log;

import com.lornevex.android.apps.filetransfer.service.FileTransferService;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.util.MapDataManager;

import app.messages.MapFileInfo;
import app.messages.NamePair;
import app.messages.RangeFilter;
import app.messages.ShortText;
import app.protocol.message.MapMessage;
import app.protocol.message.MapRequest;
import app.protocol.message.MapResponse;
import app.transfer.Kind;
import app.transfer.Transfer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import org.velrolor.osm.tileprovider.AgisTileProvider;
import org.velrolor.osm.util.BoundingBoxE6;

public class MapRequestManager {

	/**
	 * Tag and class name are prepended to every log line so messages from this class can be
	 * filtered.
	 */
	private static final String logTag			= AppConstants.appTag;
	private static final String className		= MapRequestManager.class.getSimpleName();
	/**
	 * Shared by every instance because it is static; all reads and writes lock on the list itself.
	 */
	private static LinkedList<MapRequest> requestQueue	= new LinkedList<MapRequest>();	
	/**
	 * Position of the most recently sent request; isTileAvailable tests response tiles against it.
	 */
	private static RangeFilter mapFilter		= null;
	private MapRequest currentRequest;
	
	private LifeRingApplication app				= LifeRingApplication.getInstance();
	/**
	 * True only while flushQueue clears the queue; processMapRequestMessage sends nothing while it
	 * is set.
	 */
	private boolean isFlushing					= false;
	private boolean isProcessing 				= false;
	/**
	 * Time in milliseconds of the last send, and zero after a flush or an empty response;
	 * processMapRequestMessage uses it to space out multi-tile requests.
	 */
	private long lastRequestTime				= 0;
	
	public MapRequestManager() {		
		@SuppressWarnings("unused")
		File downloadDir = new File(Environment.getExternalStorageDirectory()
	               + "/lifering/tiles/agis", "temp");
	}

	/**
	 * Left edge longitude of tile column x: at zoom 1 there are 2 columns, so x = 1 gives 1 / 2 *
	 * 360 - 180 = 0 degrees.
	 */
	public static double tileToLongitude(int x, int zoom) {
		return x / Math.pow(2.0, zoom) * 360.0 - 180;
	}

	/**
	 * Row of the tile holding this latitude, counted from the north edge. For lat 0 at zoom 1,
	 * tan(0) + 1/cos(0) = 1 and its log is 0, so the result is floor(1 / 2 * 2) = 1.
	 */
	public static  long latitudeToTileY(double lat, int zoom) {
		double latRad = lat * Math.PI / 180.0;
		return (long) Math.floor((1.0 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * Math.pow(2.0, zoom));
	}



	public static void setMapFilter(RangeFilter filter) {
		MapRequestManager.mapFilter = filter;
	}



	/**
	 * Top edge latitude of tile row y. For y = 0 at any zoom, n = pi and atan(sinh(pi)) is about
	 * 85.05 degrees, the top of the tile grid.
	 */
	public static double tileToLatitude(int y, int zoom) {
		double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, zoom);
		return Math.atan(0.5 * (Math.exp(n) - Math.exp(-n))) * (180.0 / Math.PI);
	}

	/**
	 * Column holding this longitude. For lon 0 at zoom 1: (0 + 180) / 360 * 2 = 1.
	 */
	public static long longitudeToTileX(double lon, int zoom) {
		return (long) Math.floor((lon + 180.0) / 360.0 * Math.pow(2.0, zoom));
	}

	/**
	 * A request covers a single tile when the min and max of both ranges in its position are
	 * equal; processMapRequestMessage lets such requests skip the 10-second wait.
	 */
	private boolean isSingleTile(MapRequest currentRequest) {
		RangeFilter requestPos = currentRequest.getPosition();
		if (requestPos.getFirstMin() == requestPos.getFirstMax()
				&& requestPos.getSecondMax() == requestPos.getSecondMin()) {
			return true;
		}
		return false;
	}



	/**
	 * Splits a key such as "3/5/2" on "/" and parses the first three fields as ints. A null or
	 * empty name, or one whose first "/" is at index 0 or missing, returns null.
	 */
	public static int[] parseTileName(String fname) {
		if (fname == null || fname.length() <= 0 || fname.indexOf("/") <= 0) {
			return null;
		}

		String[] fparts = fname.split("/");

		if (fparts != null && fparts.length >= 3) {
			// The last field may carry non-digit characters,
			// so keep only its digits

			int fpInt = fparts.length - 3 + 2;
			try {
				if (fparts[fpInt] != null) {
					fparts[fpInt] = fparts[fpInt].replaceAll("\\D", "");
				}
			} catch (Throwable t) {
				// do nothing, and assume three parts, ignoring failure
			}

		}

		int[] rowidZoomval = null;
		try {
			rowidZoomval = new int[3];
			rowidZoomval[0] = Integer.parseInt(fparts[0]);
			rowidZoomval[1] = Integer.parseInt(fparts[1]);
			rowidZoomval[2] = Integer.parseInt(fparts[2]);
		} catch (NumberFormatException e) {
			// ignore if we don't have three parts
		} catch (ArrayIndexOutOfBoundsException e) {
			// ignore if we don't have three parts
		}

		return rowidZoomval;
	}



	/**
	 * @param filename map file name holding longitude and latitude
	 * @return the tile directory prefix, or an empty string if the numbers cannot be parsed
	 */
	public String buildPathPrefix(String filename) {
		//build the proper tile path string based on filename
		StringBuilder sb = new StringBuilder();

		try {
			long longCoord = 0;
			char direction = 0;

			// Latitude digits start at index 11, or at 12 when the longitude direction letter sits
			// at index 10.
			int position = 11;
			if (filename.charAt(10) == 'E'
					|| filename.charAt(10) == 'W') {
				// For a name like "abcdef1234Ex5678N", chars 6 to 9 are "1234", giving 1234 / 100
				// = 12 with direction 'E', and latitude starts at index 12.
				longCoord = Long.parseLong(filename.substring(6, 10)) / 100;
				direction = filename.charAt(10);
				position = 12;
			} else {
				if (filename.charAt(11) == 'E'
						|| filename.charAt(11) == 'W') {
					longCoord = Long.parseLong(filename.substring(6, 9)) / 100;
				} else {
					longCoord = Long.parseLong(filename.substring(4, 9)) / 100;
				}
				direction = filename.charAt(9);

			}

			// In the same example, chars 12 to 15 are "5678", giving 56; the direction letter is
			// read at position + 4, or at position + 5 otherwise.
			long latCoord = Long.parseLong(filename.substring(position, position + 4)) / 100;
			char latDirection = 0;

			if (filename.charAt(position + 4) == 'N'
					|| filename.charAt(position + 4) == 'S') {
				latDirection = filename.charAt(position + 4);
			} else {
				latDirection = filename.charAt(position + 5);
			}
			

			if ((direction == 'E' && direction == 'W')
					|| (latDirection == 'S' && latDirection == 'N')) {
				Log.d(logTag, String.format("%s Bad fname string", className));
			}

			// The longitude is zero-padded to three digits, so the example gives "012E/56N/".
			sb.append(String.format("%03d%c/%d%c/",
					longCoord, direction, latCoord, latDirection));

		} catch (NumberFormatException nf) {
			Log.d(logTag,
					String.format("%s - NumberFormatException",
							className));
		}
		return sb.toString();
	}

	public void clearMapCache() {
		MapMessage.getEntries().clear();
	}

	public void requestTiles(int zoom, BoundingBoxE6 boundingBox) {
		requestTilesForArea(zoom, boundingBox, false, false, -1);
	}
	
	public void requestTiles(int zoom, BoundingBoxE6 boundingBox, Boolean getAvailableOnly, Boolean downloadKeepExisting, int selectedMenuId) {
		requestTilesForArea(zoom, boundingBox, getAvailableOnly, downloadKeepExisting, selectedMenuId);
	}

	/** The three numbers of a tile key such as "10/512/384", as parseTileName reads them. */
	public static int[] parseTileKey(String tileKey) {
		return parseTileName(tileKey);
	}

	public void requestTilesWithAvailability(int zoom, BoundingBoxE6 boundingBox, Boolean getAvailableOnly) {
		requestTilesForArea(zoom, boundingBox, getAvailableOnly, false, -1);
	}

	/**
	 * A full request first drops queued requests and, unless downloadKeepExisting, pending
	 * transfers as well, so only the new area is fetched. An availability-only request keeps both.
	 */
	public void requestTilesForArea(int zoom, BoundingBoxE6 boundingBox, Boolean getAvailableOnly, Boolean downloadKeepExisting, int selectedMenuId) {
		
		if (!getAvailableOnly) {
			// clear all outstanding requests in for consistency.
			flushQueue();
			
			if (!downloadKeepExisting) {
				// clear all outstanding requests from the file transfer, too.
				LifeRingApplication.getInstance().getMapTransferQueue()
						.clear();
			}
		}

		double latN = boundingBox.getLatNorthE6() / 1E6;
		double lonW = boundingBox.getLonWestE6() / 1E6;
		double latS = boundingBox.getLatSouthE6() / 1E6;
		double lonE = boundingBox.getLonEastE6() / 1E6;
		
	    // North and west ids are clamped at 0; because tile rows grow southward, nid is the
	    // smaller row and sid the larger.
	    long nid = Math.max(0, latitudeToTileY(boundingBox.getLatNorthE6() / 1E6, (int) zoom));
	    long wid = Math.max(0, longitudeToTileX(boundingBox.getLonWestE6() / 1E6, (int) zoom));
	    long sid = latitudeToTileY(boundingBox.getLatSouthE6() / 1E6, (int) zoom);     
	    long eid = longitudeToTileX(boundingBox.getLonEastE6() / 1E6, (int) zoom); 
	    
		ArrayList<NamePair> optFilter = new ArrayList<NamePair>();
		
		if (getAvailableOnly)
		{
			// An availability-only request carries just the "AVAIL" entry instead of the
			// configured chart and type filters.
			optFilter.add(new NamePair("AVAIL", ""));
		} else {		
			ArrayList<NamePair> chartList =app.getConfig().selectEntries("RASTER", app.getConfig().getRasterKey());
			// With no raster entries selected, a single empty "RASTER" entry is used so the type
			// selection still has a list to work on.
			if (chartList.size() == 0) {chartList.add(new NamePair("RASTER", ""));	};
			ArrayList<NamePair> keys = app.getConfig().selectEntries(app.getConfig().toKeyList(app.getConfig().getTypeSetting()));
			optFilter = app.getConfig().selectEntries("TYPE", keys, chartList);
			// When the "TV" or "CV" type is active, the chart filter is replaced by a single
			// "VECTOR" entry before the active-type selection is applied.
			if (app.getConfig().getActiveTypes().contains("TV") || app.getConfig().getActiveTypes().contains("CV")) {
				optFilter.clear();
				optFilter.add(new NamePair("VECTOR", ""));	
			}
			ArrayList<NamePair> filters = app.getConfig().selectEntries(app.getConfig().toKeyList(app.getConfig().getActiveTypes()));
			optFilter = app.getConfig().selectEntries("TYPE", filters, optFilter);
			if (app.getConfig().getActiveTypes().contains("CV")) {
				// For "CV" the degrees are scaled by 10000 and handed on in place of tile ids, so
				// 12.34567 becomes 123456.7 and longValue keeps 123456; the tile-id request below
				// is then skipped.
				this.enqueueTileRequest(BigDecimal.valueOf(latN*10000).setScale(4, RoundingMode.HALF_UP).longValue(), BigDecimal.valueOf(lonW*10000).setScale(4, RoundingMode.HALF_UP).longValue(), BigDecimal.valueOf(latS*10000).setScale(4, RoundingMode.HALF_UP).longValue(), BigDecimal.valueOf(lonE*10000).setScale(4, RoundingMode.HALF_UP).longValue(), ' ', selectedMenuId,  optFilter);
				return;
			}
			

		}	

		// In hybrid mode only the maps missing locally are requested, and the locally available
		// ones are recorded against the same tile range.
		if (LifeRingApplication.getInstance().getSettings().isHybridMode()) {
			// hybrid mode - apply filters too.
			this.sendMapRequest(nid, wid, sid, eid, (int) zoom, getAvailableOnly, MapDataManager.getUnavailableMaps(optFilter));		
			// keep track of what was already available - but removed for the filter above to optimize.
			LifeRingApplication.getInstance().getSettings().recordTileRequest((int)nid, (int)wid, (int)sid, (int)eid, (int) zoom, MapDataManager.getAvailableLocalMaps(optFilter));
		} else {
			this.sendMapRequest(nid, wid, sid, eid, (int) zoom, getAvailableOnly, optFilter); 
		}
	}
	
	public void enqueueTileRequest(long nid, long wid, long sid, long eid, char fileType, int zoom, ArrayList<NamePair> optFilter) {

    	// With a positive zoom offset in map mode 2, each tile id is converted to a coordinate and
    	// back at zoom minus the offset. With offset 1, column 10 at zoom 5 becomes column 5 at
    	// zoom 4. East is widened by one tile and south by two.
    	if (AgisTileProvider.MAP_ZOOM_TILE_OFFSET > 0
    			&& LifeRingApplication.getInstance().getConfig().getMapMode() == 2) {

	           int eidnew = ((int) AgisTileProvider.longitudeToTileX(AgisTileProvider.tileXToLongitude((int) eid, zoom), zoom - AgisTileProvider.MAP_ZOOM_TILE_OFFSET) + 1);
	           int nidnew = ((int) AgisTileProvider.latitudeToTileY(AgisTileProvider.tileYToLatitude((int) nid, zoom), zoom - AgisTileProvider.MAP_ZOOM_TILE_OFFSET));
	           int widnew = (int) AgisTileProvider.longitudeToTileX(AgisTileProvider.tileXToLongitude((int) wid, zoom), zoom - AgisTileProvider.MAP_ZOOM_TILE_OFFSET);
	           int sidnew = ((int) AgisTileProvider.latitudeToTileY(AgisTileProvider.tileYToLatitude((int) sid, zoom), zoom - AgisTileProvider.MAP_ZOOM_TILE_OFFSET) + 2);
		
				MapRequest req = new MapRequest(nidnew,
						                                widnew, 
			                                    sidnew, 
			                                    eidnew, 
			                                    fileType, 
			                                    zoom - AgisTileProvider.MAP_ZOOM_TILE_OFFSET, 
			                                    optFilter);

				this.addMapRequestMessage(req);
				
		} else {
			MapRequest req = new MapRequest(nid, wid, sid, eid, fileType, zoom, optFilter);
			this.addMapRequestMessage(req);
		}

	}

	public void sendMapRequest(long nid, long wid, long sid, long eid,
			int zoomLevel, Boolean getAvailableOnly, ArrayList<NamePair> optFilter) {

		Log.d(logTag, String.format("%s - sendMapRequest - queueing for processing - zoomLevel [%d]", className, zoomLevel));

		// Requests are queued only when the application's retry count is zero; otherwise the call
		// only logs.
		if (app.getRetryCount() == 0) {
			enqueueTileRequest(nid, wid, sid, eid, ' ', zoomLevel, optFilter);
		}

	}

	public void handleCacheStatus(MapMessage mapMessage) {
		if (mapMessage != null) {
			if (mapMessage.getMapCount() > 0) {
			} else {
			}
		}
	}
	
    public void addMapRequestMessage(MapRequest mapRequestMsg) {
		Log.d(logTag, String.format("%s - addMapRequestMessage - at start",
				className));

		if (mapRequestMsg == null) {
			Log.e(logTag,
					String.format(
							"%s - Error adding map request entry to list - message was null",
							className));
			return;
		}

		synchronized (requestQueue) {
			// The queue holds at most 21 requests; when it is full, the oldest is dropped before
			// the new one is added.
			if (requestQueue.size() >= 20 + 1) {
				// remove from front - making room for new items.
				requestQueue.removeFirst();
			}
			
			if (mapRequestMsg.getSenderId() == null) {
				// A request without a sender id gets a random one before it is queued.
				mapRequestMsg.setSenderId(FieldParser.randomId());
			}
			Log.d(logTag,
					String.format(
							"%s - addMapRequestMessage - add to queue - zoomLevel [%d] requested bounds [%s]",
							className, mapRequestMsg.getZoomLevel(),
							mapRequestMsg.getPositionText()));
			requestQueue.add(mapRequestMsg);

			// Called while still holding the queue lock; Java locks are reentrant, so the peek and
			// poll calls inside can lock the same list again.
			processMapRequestMessage();
		}

	}
	
	public void processMapResponse(MapResponse mapMessageData) {
		if (mapMessageData != null) {

			Log.d(logTag, String.format(
					"%s - processing map response - message type [%s]",
					className, mapMessageData.getCode()));

			// A response with no files clears the current request and its timestamp, so the next
			// queued request is sent at once.
			if (mapMessageData.getMapCount() <= 0) {
				Log.w(logTag,
						String.format(
								"%s - processing map response - warning - getNumMapFiles [%d] is invalid",
								className, mapMessageData.getMapCount()));
				lastRequestTime = 0; // reset
				this.currentRequest = null;
				this.isProcessing = false; // ensure this is cleared to process next one.
				processMapRequestMessage ();
				return;
			}

			for (int i = 0; i < mapMessageData.getMapCount(); ++i) {

				MapFileInfo record = mapMessageData.getMapFile(i);

				if (record == null) {
					Log.d(logTag,
							String.format(
									"%s - processing map response - empty mapFile, ignore [%d %d]",
									className, mapMessageData.getMapCount(), i));
				} else {
				
					// Every file is placed under the "agis" folder of the tiles directory, at the
					// response version followed by the file's base name.
					String canonicalFilename = AppConstants.tilesDir
							.toString() + "/agis";			
							String customPart = mapMessageData.getVersion() + "/" + record.getFileName().getBaseName();
							long filesize = record.getIndex();
					
							// The file size comes from the record's index value; zero means
							// nothing to fetch, and files above the configured maximum are refused
							// with a notice unless large files are allowed.
							if (filesize == 0) {
									Log.w(logTag,
											String.format(
													"%s - The requested file [%s] has file size 0, ignore",
													className, customPart,
													filesize));
							} else if (filesize > app.getConfig().getMaxFileSize()
												&& app.getConfig().isLargeFileAllowed() == false) {
									LifeRingApplication
											.getInstance()
											.getDataManager()
											.postNotice(
													'N',
													className,
													String.format(
															"The map file [%s] is too big [%d] to download",
															customPart, filesize));
									Log.d(logTag,
											String.format(
													"%s - The requested file [%s] is too big [%d] to download",
													className, customPart,
													filesize));
							} else {
					
								// Compute File Index Filename
								
								if (record.getFileType() == 'Z') {
									String fname = record.getFileName().getBaseName();
									String fpath = this.buildPathPrefix(fname);
									customPart = fpath + fname;
								} 						
	
								// A response with one file marks a single-file request, which
								// needsDownload accepts even when the tile is outside the current
								// filter.
								boolean isSingleFileRequest = true; 								
								if (mapMessageData.getMapCount() > 1) {
									isSingleFileRequest = false;
								}
								// Paths that resolve outside the tile folder, for example through
								// "..", are skipped before any file check or transfer.
								if (!isWithinDirectory(canonicalFilename, customPart)) {
									Log.w(logTag,
											String.format(
													"%s - The requested file [%s] is outside the tile directory, ignore",
													className, customPart));
									continue;
								}
								if (needsDownload(
										canonicalFilename, customPart,
										filesize,
										isSingleFileRequest, 
										(record.getFileType() == 'Z'))) {
					
									Log.d(logTag,
											String.format(
													"%s - Queuing file transfer from map response at time [%d] - lvl [%d] - path [%s] - name [%s]",
													className,
													LifeRingApplication.getInstance().currentTimeMillis(),
													mapMessageData.getVersion(),
													record.getFileName()
															.getDirectory(),
													record.getFileName()
															.getFileName()));
		
									Transfer transfer = new Transfer();
									transfer.setKind(Kind.GENERAL);
									transfer.setHeader(new ShortText(app.getUserName()));
									
									// The trailer text depends on the file type: 'v' and 'Z' share
									// one value, and any other type skips the file.
									switch (record.getFileType()) {
									
									case 'v':
										transfer.setTrailer(new ShortText("AGISLvMapSvr"));
										break;
									case 'S':
										transfer.setTrailer(new ShortText("AGISSMapSvr"));
										break;
										
									case 's':
										transfer.setTrailer(new ShortText("AGISLSMapSvr"));
										break;
										
									case 'Z':
										transfer.setTrailer(new ShortText("AGISLvMapSvr"));
										break;
										
									default:
										Log.w(logTag,
												String.format(
														"%s - Warning - unable to process map response message, bad file type",
														className)
														+ " "
														+ record.getFileType());
										// unknown file type - skip this file
										continue;
									}
									
									// The checksum field carries the relative path and the title
									// carries the root folder, so both are needed to locate the
									// file.
									transfer.setChecksum(customPart);
									transfer.setSize(filesize);
									transfer.setMarkerKind('M');
									transfer.setMarkerIndex(-1);
									transfer.setMarkerSuffix('G');
									transfer.setTitle(canonicalFilename);
									// the file's time from the response (seconds) goes with the request
									transfer.setDate(new Date(record.getTimestamp() * 1000L));
	
		
									LifeRingApplication.getInstance()
											.getMapTransferQueue().enqueue(transfer);
		
		
								} else {
									Log.d(logTag,
											String.format(
													"%s - File transfer from map response - no updated needed for path [%s] - name [%s] - size [%d]",
													className,
													customPart,													
													canonicalFilename,
													filesize));
									// A file that is already current still counts toward a pending
									// refresh's progress.
									if (app.isRefreshPending()) {
										app.updateDownloadProgress(customPart);
									}
								}
							}
				}
			}
		} else {
			Log.w(logTag,
					String.format(
							"%s - Warning - unable to process map response message",
							className));
		}
	}

	/**
	 * Both paths are made canonical, so "." and ".." are resolved before the prefix test.
	 * Appending the separator stops "/x/agis2" from passing as a child of "/x/agis". Any
	 * IOException counts as outside.
	 */
	private static boolean isWithinDirectory(String rootPath, String relativePath) {
		try {
			File base = new File(rootPath).getCanonicalFile();
			File target = new File(base, relativePath).getCanonicalFile();
			String basePath = base.getPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return target.getPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	public void setProcessing(boolean processing) {
		this.isProcessing = processing;
	}
    
    /**
     * Returns true only when the tile is wanted and no regular file of the same length exists. A
     * tile outside mapFilter is refused unless the request is single-file or the file is zipped. A
     * directory at the path, or an exception, also gives false.
     */
    public boolean needsDownload(String rootPath, String canonicalPath, long newsize, boolean singleFileRequest, boolean isZipped) {

		if ((rootPath == null) || (canonicalPath == null)
				|| canonicalPath.length() <= 0) {
			return false;
		}

		
		if (isTileAvailable(canonicalPath) == false && singleFileRequest == false && isZipped == false) {
			return false; // not in the filter...
		}
		try {
				File inFile = new File(rootPath, canonicalPath);
				if (inFile.exists()) {
					if (!inFile.isFile()) {
						return false; // directory?
					} else {
						if (inFile.length() == newsize) {
							return false;
						}
					}
				}

		} catch (Exception e) {
			return false;
		}
		return true;
	}
    
	public void clearQueue() {
		synchronized (requestQueue) {
			if (!requestQueue.isEmpty()) {
				requestQueue.clear();
			}
		}
	}
	
	/**
	 * Parses a relative path such as "3/5/2" into x = 3, y = 5, z = 2 and tests it against
	 * mapFilter; with no filter or an unparsable path it returns false.
	 */
	public boolean isTileAvailable(String reference) {
		
		if (reference != null && reference.length() > 0 ) {
			int[] tileIds = MapRequestManager.parseTileName(reference);
			if (tileIds != null && tileIds.length >= 3) {
				int x = tileIds[0];
				int y = tileIds[1];			
				int z = tileIds[2];
				
				if ( mapFilter != null && mapFilter.matches(x, y, z)) {
					return true;
				} else {
					return false;
				}
			}
		}

		return false; //invalid - must be in mapFilter
	}
	
	/**
	 * Resetting lastRequestTime means the next request is sent without waiting out the 10-second
	 * interval.
	 */
	public void flushQueue() {
		isFlushing = true;
		lastRequestTime = 0;
		clearQueue();	
		isFlushing = false;
	}
	
	public int getQueueSize() {
		synchronized (requestQueue) {
			if (requestQueue == null || requestQueue.isEmpty()) {
				return 0;
			} else {
				return requestQueue.size();
			}
		}
	}
	
	public boolean isProcessing() {
		return isProcessing;
	}
	
	public MapRequest peekRequest() {
		synchronized (requestQueue) {
			if (!requestQueue.isEmpty()) {
				return requestQueue.peek();
			} else return null;
		}
	}
	
	public MapRequest pollRequest() {
		synchronized (requestQueue) {
			if (!requestQueue.isEmpty()) {
				return requestQueue.poll();
			} else return null;
		}
	}
    
	/**
	 * Nothing is sent unless the file transfer service exists and is running. Requests stay
	 * queued, and are sent only on a later call of this method.
	 */
	public void processMapRequestMessage() {

		Log.d(logTag, String.format("%s - processMapRequestMessage - at start - isFlushing [%b] - list is null/empty [%b/%b] %b",
								className, this.isFlushing, requestQueue == null, requestQueue.isEmpty(), isProcessing));

		if (FileTransferService.getInstance() == null || ! FileTransferService.getInstance().isRunning()) {
			Log.w(logTag, String.format(
					"%s - processMapRequestMessage - at start - no filetransferservice running, ignore ",
					className));
			return;
		}

		if (!isFlushing) {
			if ((requestQueue == null) || (requestQueue.isEmpty())) {
				return;
			} else {

			
			// A multi-tile request within 10 seconds of the previous send waits: a send at 1000 ms
			// and a check at 6000 ms give 5000 < 10000, so this call returns.
			if (lastRequestTime > 0 && (this.isSingleTile(peekRequest())) == false) {				
				long elapsedTime = LifeRingApplication.getInstance().currentTimeMillis() - lastRequestTime;
				int expireTime = 10 * 1000;
				if (elapsedTime < expireTime) {
					Log.d(logTag, String.format("%s - processMapRequestMessage - time expired - elapsed [%d] vs. expire time [%d] ", className, elapsedTime, expireTime));
					return;
				}
			}
			
				isProcessing = true;
				lastRequestTime = LifeRingApplication.getInstance().currentTimeMillis();
				
				currentRequest = pollRequest();
				
				// send the next request, if any
				if (currentRequest != null) {
					// The sent request's position becomes the filter that processMapResponse's
					// download checks use, so responses are judged against the latest request.
					MapRequestManager.setMapFilter(currentRequest.getPosition());
					
					Log.d(logTag,
							String.format(
									"%s - addMapRequestMessage - add to queueing - zoomLevel [%d] requested bounds [%s]",
									className, currentRequest.getZoomLevel(),
									currentRequest.getPositionText()));
					
					app.getMessageProcessor().sendMessage(currentRequest);
					
				} else {
					// nothing to send
					isProcessing = false;
				}
			}
		}
	}
}
