package com.lornevex.android.apps.lifering;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import app.protocol.message.Packet;
import app.messages.AlertBook;
import app.messages.AlertEntry;
import app.messages.AppPreferences;
import app.messages.PositionRecord;
import app.messages.ShortCode2;
import app.messages.TrackFile;
import app.messages.UpperKey;
import app.transport.TransportLink;
import com.lornevex.android.apps.lifering.mumble.FloatingPttButton;
import com.lornevex.android.apps.lifering.openLayer.NativeSessionState;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.voicecall.CallStateMachine;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallDeck;
import com.lornevex.android.apps.service.util.JavascriptBackgroundService;
import com.lornevex.android.widget.AppResources;
import com.lornevex.android.widget.CommandTable;
import com.lornevex.android.widget.MenuGrid;
import com.lornevex.android.widget.MyHorizontalLayout;
import com.lornevex.android.widget.SymbolTable;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import mapping.settings.MapSettings;
import org.velrolor.osm.util.BoundingBoxE6;
import org.velrolor.osm.views.OpenStreetMapView;
import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;

public class LifeRingApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, b, g, a, f {

    private TransportLink transportLink;
    private SurfaceHolder surfaceHolder;
    private ProgressDialog archiveProgressDialog;
    private VoiceCallDeck activeCall;
    private long activeCallId;
    private long lastRefresh2;
    public CircleButton circleButton;
    private AlertBook channelConfig;
    public String[] pttGroupNames;
    private ImageView signalImage;
    public MessageListAdapter appState;
    private ArrayList<String> history;
    private String logTag;
    private boolean connected;
    private ProgressBar progressBar;
    ArrayList<String> pendingFiles;
    private boolean active;
    private File storageDir;
    private long sequenceNumber;
    private int batteryLevel;
    private MenuGrid menuGrid;
    LinkedBlockingQueue<Packet> packetQueue;
    private MapSettings mapSettings;
    private boolean useMilSymbols;
    private OpenStreetMapView mapView;
    private boolean bound;
    private MyHorizontalLayout horizontalLayout;
    public WidgetController widgetController;
    private boolean appVisible = true;
    private final Object lock = new Object();
    private final CallStateMachine callQueue = new CallStateMachine();
    private String currentCallHash = "";
    private String currentGroup = "";
    private boolean isFirstLaunch = false;
    private FloatingPttButton audioSource;
    public boolean muted;
    private final NativeSessionState locationLayer;
    private int activeCallCount;
    private int retryCount;
    public Hashtable<String, Drawable> drawableCache;
    public Set<String> allowedNames;
    public int selectedIndex;
    private int bufferIndex;
    byte[] audioBuffer;
    ReportQueue reportQueue;
    SimpleDateFormat dateFormat;
    public boolean activityVisible;
    public ServiceConnection serviceConnection;
    private String baseUrl;
    private long lastActionTime;
    private String activeGroup;
    private boolean debugLogging;

    public void sendFireSupportRequest() {

        try {

            Iterator it = getInstance().getTrackSession().getTracks().iterator();

            // The next free minute slot from the channel config becomes the message level.
            int minuteId = getInstance().getChannelConfig().nextFreeMinuteSlot();

            // One message object is reused for every track. A sequence set for an earlier track
            // stays in place when a later track is not sendable.
            AlertEntry message = new AlertEntry();
            message.setLevel(minuteId);
            message.setStatus(CommandTable.firesKey);
            message.setAlert(isFeatureEnabled(message));
            message.setMode('T');

            boolean sent = false;

            while (it.hasNext()) {

                TrackFile t = (TrackFile)it.next();

                // Tracks are skipped when null, without an origin, paused, or with no upload
                // pending.
                if(t!=null) {

                    UpperKey dev = t.getOrigin();

                    if(dev==null) {
                        continue;
                    }

                    if(t.isPaused()==true) {
                        continue;
                    }

                    if(t.getStatistics().getRecord().uploadPending()==false) {
                        continue;
                    }

                    try {

                        message.setSource(t.getRoute().getRouteId());
                        message.setPayload(dev.getValue());

                        if(t.getStatistics().getRecord().isSendable()==true) {
                            message.setSequence(t.getTrackId());
                        }

                        message.setPayload(dev.getValue());

                        // The alert goes out only when the link is not blocked, the payload and
                        // target name are non-empty, and the sequence is not negative.
                        if(getLinkState().isBlocked()==false && message.getPayload()!=null && message.getPayload().length() > 0 &&

                                message.getSequence() >= 0 && message.getTargetName()!=null && message.getTargetName().length() > 0) {

                            getMessageSender().sendAlert("TALERT",message);
                        }

                        // sent is set once a track passes the filters, even if the send condition
                        // above failed. The toast therefore appears only when no track qualified.
                        sent = true;

                    } catch (Exception e) {
                    }
                }
            }

            // A failure outside the per-track loop is swallowed, and no toast is shown then.
            if(sent==false) {
                Toast.makeText(this,"No fire support unit(s) available to receive this request",Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
        }
    }

    public AlertBook getChannelConfig() {
        return channelConfig;
    }

    public com.lornevex.android.apps.lifering.mumble.FloatingPttButton getFloatingPtt() {
        return audioSource;
    }

    public String getScopedCallKey() {
        // With no active track or origin, an empty user id is scoped instead.
        String userId = (AppPreferences.getActiveTrack() != null && AppPreferences.getActiveTrack().getOrigin() != null) ? AppPreferences.getActiveTrack().getOrigin().getValue() : "";
        return locationLayer.scopedKey(userId);
    }

    public android.app.ProgressDialog getArchiveProgressDialog() {
        return this.archiveProgressDialog;
    }

    public boolean isFirstLaunch() {
        return this.isFirstLaunch;
    }

    public void broadcastOwnPosition() {

        TrackFile t = AppPreferences.getActiveTrack();

        if(t!=null) {

            Intent e = new Intent("com.lornevex.android.gotenna.GT_OWN_POS");
            e.putExtra("lat",t.getAvgSpeed());
            e.putExtra("lon",t.getPeakSpeed());

            try {
                // The phone number must parse as a long. If it is missing or holds other
                // characters, nothing is broadcast.
                e.putExtra("phone", Long.parseLong(getConfig().getOwnUser().getPhoneNumber()));
            } catch (Exception ee) {
                return;
            }

            e.putExtra("groups",getGroupManager().getGroupIds());

            sendBroadcast(e);
        }
    }

    public double distanceKm(double a1,double b1,double a2,double b2) {

        double lt1 = a1 - b1;
        double lt2 = a2 - b2;

        // This is a flat distance with no latitude correction, scaled by 60. For example, (10, 9,
        // 5, 5) gives sqrt(1*1 + 0*0) * 60 = 60.
        return Math.sqrt(lt1*lt1 + lt2*lt2) * 60.0;
    }

    public int findSymbolIndex(int affCode,int domain,String markLabel) {

        try {

            for(int inx=0;inx<AppResources.table.entries.size();inx++) {

                SymbolTable.SymbolEntry entry = AppResources.table.entries.get(inx);

                // Returns the first entry whose affiliation and dimension ordinals and trimmed
                // category match. A null markLabel throws inside the try, so the result is -1.
                if(affCode==entry.affiliation.ordinal() &&
                        domain==entry.dimension.ordinal() &&
                        markLabel.trim().equals(entry.category.trim())) {
                    return inx;
                }
            }

        } catch (Exception e) {
        }

        return -1;
    }

    public int computeZoomLevel(int zoomStart,BoundingBoxE6 reg) {

        int mxLevel = 18;

        // Scans zoom levels upward from zoomStart. If zoomStart is above 18 the loop does not run
        // and 18 is returned.
        for(int inx=zoomStart;inx<=mxLevel;inx++) {

            Point pt1 = getTopLeftPixel(inx,reg);
            Point pt2 = getBottomRightPixel(inx,reg);

            int dw = Math.abs(pt1.x - pt2.x) + 1;

            if(dw>500) {
                // This expression reduces to min(inx, 18). If the box is 300 pixels wide at zoom
                // 12 and 600 at zoom 13, the result is 13.
                return (zoomStart + (inx - zoomStart)) >= mxLevel ? mxLevel : (zoomStart + (inx - zoomStart));
            }
        }

        return mxLevel;
    }

    public long setSyncState(VoiceCallDeck call) {

        // A null call returns 0 and leaves the stored call and id unchanged.
        if(call==null) {
            return 0;
        }

        // The id and the call are assigned under the same lock, so readers holding lock never see
        // one without the other.
        synchronized (lock) {
            long nextId = callQueue.nextId();
            activeCall = call;
            activeCallId = nextId;
            return nextId;
        }
    }

    public Bitmap duplicateBitmap(Context context,Bitmap bmpSrc) {
        return duplicateBitmap(context, bmpSrc, true);
    }

    public Bitmap duplicateBitmap(Context context,Bitmap rndBitmapStr, boolean b) {

        int p1 = rndBitmapStr.getWidth();
        int p2 = rndBitmapStr.getHeight();
        Bitmap.Config p3 = rndBitmapStr.getConfig();

        File tmp = context.getCacheDir();
        File temp = null;

        try {
            // Create a temporary file that will not live beyond this app.
            temp = File.createTempFile(Long.toString(System.currentTimeMillis()), null, tmp);
            // The file lives in the cache directory. It is deleted on the success path, in
            // finally, and again at exit.
            temp.deleteOnExit();
            // Get a file channel to write data and read data from.
            RandomAccessFile rndBitmap = new RandomAccessFile(temp, "rw");

            FileChannel chan = rndBitmap.getChannel();
            // Map the whole bitmap into memory as a readable and writable region.
            MappedByteBuffer mapBmp = chan.map(FileChannel.MapMode.READ_WRITE, 0, rndBitmapStr.getRowBytes()*p2);
            // Store the bitmap data from the Bitmap to the Buffer which is written to the file.
            rndBitmapStr.copyPixelsToBuffer(mapBmp);
            // Copy the Bitmap data to the screenCap bitmap
            Bitmap screenCap = Bitmap.createBitmap(p1, p2, p3);
            ((Buffer) mapBmp).position(0);
            // copyPixelsToBuffer leaves the position at the end, so it is rewound to 0 above
            // before the pixels are read back.
            screenCap.copyPixelsFromBuffer(mapBmp);
            chan.close();
            rndBitmap.close();

            temp.delete();
            return screenCap;
        } catch (Exception e) {
            // Any failure, including a bitmap config that createBitmap rejects, returns null to
            // the caller.
            return null;
        } finally {
            if(temp!=null) {
                temp.delete();
            }
        }
    }

    public android.graphics.drawable.Drawable loadSymbolDrawable(int slice, String iconFileName) {

        android.graphics.drawable.Drawable icon = null;

        // A cached drawable for this slice is returned even when iconFileName differs from the one
        // first used.
        if(SymbolTable.drawableCache!=null && SymbolTable.drawableCache.containsKey(slice)) {
            icon = SymbolTable.drawableCache.get(slice);
            return icon;
        }

        // Only names containing ".png" are loaded. Any other name returns null.
        if(iconFileName!=null && iconFileName.indexOf(".png")>=0) {

            if(SymbolTable.useFontFiles==true) {

                File file = new File(AppConstants.appDir.getPath() + "/font/" + iconFileName);

                if (file.exists()==true) {
                    icon = android.graphics.drawable.Drawable.createFromPath(file.getPath());
                }

            } else {
                // The resource name is the part before ".png", so "abc.png" looks up drawable
                // "abc".
                int resourceId = getResources().getIdentifier(iconFileName.substring(0, iconFileName.indexOf(".png")), "drawable", getPackageName());

                if (resourceId > 0) {
                    icon = getResources().getDrawable(resourceId);
                }
            }
        }

        // Only successful loads are cached, so a missing icon is searched for again on every call.
        if(icon!=null && SymbolTable.drawableCache!=null) {
            SymbolTable.drawableCache.put(slice,icon);
        }

        return icon;
    }

    public android.graphics.drawable.Drawable resolveSymbolDrawable(int id, TrackFile f) {
        return resolveSymbolDrawable(id, f, false, (PositionRecord) null);
    }

    public android.graphics.drawable.Drawable resolveSymbolDrawable(int track,TrackFile key,boolean useCache,PositionRecord posEntry) {
        return resolveSymbolDrawable(track,key,useCache,posEntry,false);
    }

    /**
     * Resolves the map icon for a track. The order is: paused icon, then the explicit symbol, then
     * a generated or looked-up symbol, then a table entry, then a fixed icon chosen by affiliation
     * and track type. Any other desc value gets defaultIcon.
     */
    public android.graphics.drawable.Drawable resolveSymbolDrawable(int desc,TrackFile rec,boolean oper,PositionRecord loc,boolean hit) {

        try {

            String filename = null;

            if(rec.isPaused()==true) {
                return AppResources.pausedIcon;
            }

            if(desc==0) { // track

                if(rec.getRadioMode()==AppConstants.RadioMode.XMIT_ONLY) {
                    return AppResources.xmitOnlyIcon;
                }

                // The explicit-symbol path runs only when the track carries a symbol id (not -1)
                // and oper is false.
                if(rec.getSymbolId()!=-1 && oper==false) {

                    if(useMilSymbols) {

                        String rndBitmapStr = getSymbolKey(rec);

                        SymbolTable.SymbolEntry entry = rndBitmapStr != null ? AppResources.table.findMatch(rndBitmapStr.split("-")) : null;

                        if(rndBitmapStr==null || entry==null) {
                            filename = null;
                        }

                        else {
                            filename = entry.icon;
                        }

                        try {

                            String iconName = filename.replaceAll("\\*","");

                            // There are two caches. SymbolTable.drawableCache is keyed by icon
                            // file name, with '*' removed. The instance drawableCache is keyed by
                            // the symbol key from getSymbolKey.
                            if(SymbolTable.drawableCache.containsKey(iconName)) {
                                return SymbolTable.drawableCache.get(iconName);
                            }

                            if(drawableCache.containsKey(rndBitmapStr)) {
                                return drawableCache.get(rndBitmapStr);
                            }

                            try {

                                // AssetManager.open throws when the asset is missing. The empty
                                // catch below then lets the lookup go on to the symbol_gen
                                // directory.
                                java.io.InputStream ims = getResources().getAssets().open("font/" + iconName);

                                if(ims!=null) {
                                    // load font symbols from assets
                                    Bitmap bmp = BitmapFactory.decodeStream(ims);
                                    // Every symbol is scaled to an 80dp square whatever its source
                                    // size, so non-square sources are stretched.
                                    bmp = Bitmap.createScaledBitmap(bmp,getInstance().dpToPx(80),getInstance().dpToPx(80),true);
                                    BitmapDrawable bmd = new BitmapDrawable(bmp);
                                    SymbolTable.drawableCache.put(iconName,bmd);
                                    if (rndBitmapStr != null) {
                                        drawableCache.put(rndBitmapStr, bmd);
                                    }
                                    return bmd;
                                }

                            } catch (Exception e) {
                            }

                            // then from symbol_gen directory
                            File genDir = new File(AppConstants.appDir + "/symbol_gen");

                            if(genDir.exists() && genDir.isDirectory()) {

                                File file = new File(genDir,iconName);

                                if(file.exists()) {
                                    Bitmap bmp = ((BitmapDrawable)Drawable.createFromPath(file.getPath())).getBitmap();
                                    bmp = Bitmap.createScaledBitmap(bmp,getInstance().dpToPx(80),getInstance().dpToPx(80),true);
                                    BitmapDrawable bmd = new BitmapDrawable(bmp);
                                    SymbolTable.drawableCache.put(iconName,bmd);
                                    if (rndBitmapStr != null) {
                                        drawableCache.put(rndBitmapStr, bmd);
                                    }
                                    return bmd;
                                } else {

                                    SymbolTable.SymbolEntry entry2 = null;

                                    if (rndBitmapStr != null) {
                                        entry2 = AppResources.table.findMatch(rndBitmapStr.split("-"));
                                    }

                                    if (entry2 != null) {

                                        // The icon is not yet in symbol_gen, so a background
                                        // render is requested and nothing waits for it. This call
                                        // goes on to the fallbacks below.
                                        Intent intent = new Intent(getInstance(), JavascriptBackgroundService.class);

                                        intent.putExtra("sidc", entry2.sidc);
                                        intent.putExtra("key", rndBitmapStr);
                                        intent.putExtra("type", 0);
                                        if (loc != null) {
                                            intent.putExtra("rec", loc);
                                        }
                                        startService(intent);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if(filename!=null && filename.length() > 0) {

                        String filename2 = "";
                        AppConstants.AffiliationType aff = rec.getStatistics().getRecord().getAffiliation();

                        // With no Resources, filename2 stays empty, no ".png" is found, and both
                        // lookups below are skipped.
                        if(getResources()==null) {
                            ;
                        }
                        else if(aff == AppConstants.AffiliationType.ID_FRIEND) {
                            // The first character of the icon name is swapped for an affiliation
                            // letter. For example, "fabc.png" on a hostile track becomes
                            // "habc.png". Affiliations not listed here use "u".
                            filename2 = "f" + filename.substring(1,filename.length());
                        } else if(aff == AppConstants.AffiliationType.ID_HOSTILE) {
                            filename2 = "h" + filename.substring(1,filename.length());
                        } else if(aff == AppConstants.AffiliationType.ID_UNKNOWN) {
                            filename2 = "u" + filename.substring(1,filename.length());
                        } else if(aff == AppConstants.AffiliationType.ID_AFRIEND) {
                            filename2 = "a" + filename.substring(1,filename.length());
                        } else if(aff == AppConstants.AffiliationType.ID_NEUTRAL) {
                            filename2 = "n" + filename.substring(1,filename.length());
                        } else if(aff == AppConstants.AffiliationType.ID_PENDING) {
                            filename2 = "p" + filename.substring(1,filename.length());
                        } else if(aff == AppConstants.AffiliationType.ID_SUSPECT) {
                            filename2 = "s" + filename.substring(1,filename.length());
                        } else {
                            filename2 = "u" + filename.substring(1,filename.length());
                        }

                        // A drawable resource is looked up only when the name contains ".png" and
                        // font files are off. Otherwise resourceId is -1 and the font directory is
                        // tried instead.
                        int resourceId = filename2.indexOf(".png") >= 0 ? SymbolTable.useFontFiles==false ? getResources().getIdentifier(filename2.substring(0,filename2.indexOf(".png")),"drawable",getPackageName()) : -1 : -1;

                        if(resourceId > 0) {
                            return loadCachedDrawable(rec.getSymbolId(),resourceId);
                        }

                        else if(filename2.indexOf(".png") >= 0 && SymbolTable.useFontFiles==true) {

                            String filename3 = AppConstants.appDir + "/" + "font/" + filename2;

                            File file = new File(filename3);

                            if(file.exists()) {
                                return loadDrawableFromPath(rec.getSymbolId(),file.getPath());
                            }
                        }
                    }
                }

                // fall back to a symbol generated for the track

                if(useMilSymbols) {

                    String rndBitmapStr = getSymbolKey(rec);

                    SymbolTable.SymbolEntry entry = null;

                    if (rndBitmapStr != null) {
                        entry = AppResources.table.findMatch(rndBitmapStr.split("-"));
                    }

                    if(rndBitmapStr==null || entry==null) {
                        filename = null;
                    } else {
                        filename = entry.icon;
                    }

                    try {

                        // If no table entry matched the symbol key, the name comes from
                        // findSymbol.
                        if(filename==null) {
                            filename = getInstance().findSymbol(rec);
                        }

                        String iconName = filename.replaceAll("\\*","");

                        if(SymbolTable.drawableCache.containsKey(iconName)) {
                            return SymbolTable.drawableCache.get(iconName);
                        }

                        if(rndBitmapStr!=null && drawableCache.containsKey(rndBitmapStr)) {
                            return drawableCache.get(rndBitmapStr);
                        }

                        try {

                            java.io.InputStream ims = getResources().getAssets().open("font/" + iconName);

                            if(ims!=null) {
                                // load font symbols from assets
                                Bitmap bmp = BitmapFactory.decodeStream(ims);
                                bmp = Bitmap.createScaledBitmap(bmp,getInstance().dpToPx(80),getInstance().dpToPx(80),true);
                                BitmapDrawable bmd = new BitmapDrawable(bmp);
                                SymbolTable.drawableCache.put(iconName,bmd);
                                if (rndBitmapStr != null) {
                                    drawableCache.put(rndBitmapStr, bmd);
                                }
                                return bmd;
                            }

                        } catch (Exception e) {
                        }

                        // then from symbol_gen directory

                        File genDir = new File(AppConstants.appDir + "/symbol_gen");

                        if(genDir.exists() && genDir.isDirectory()) {

                            File file = new File(genDir,iconName);

                            if(file.exists()) {
                                Bitmap bmp = ((BitmapDrawable)Drawable.createFromPath(file.getPath())).getBitmap();
                                bmp = Bitmap.createScaledBitmap(bmp,getInstance().dpToPx(80),getInstance().dpToPx(80),true);
                                BitmapDrawable bmd = new BitmapDrawable(bmp);
                                SymbolTable.drawableCache.put(iconName,bmd);
                                if(rndBitmapStr!=null) {
                                    drawableCache.put(rndBitmapStr,bmd);
                                }
                                return bmd;
                            } else {

                                SymbolTable.SymbolEntry entry2 = null;

                                if(rndBitmapStr!=null) {
                                    entry2 = AppResources.table.findMatch(rndBitmapStr.split("-"));
                                }

                                // Unlike the explicit-symbol path, this request is sent even with
                                // no table match. The icon name is then passed as sidc.
                                Intent intent = new Intent(getInstance(), JavascriptBackgroundService.class);

                                if (entry2 != null) {
                                    intent.putExtra("sidc", entry2.sidc);
                                } else {
                                    intent.putExtra("sidc", filename);
                                }

                                intent.putExtra("key", rndBitmapStr);
                                intent.putExtra("call_type", 0);
                                if (loc != null) {
                                    intent.putExtra("rec", loc);
                                }
                                startService(intent);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Commercial level definitions are used only when a raw resource named
                // commercial_level is packaged with the app.
                boolean useCommercial = getResources().getIdentifier("commercial_level","raw",getPackageName()) > 0;

                File trackLevelFile = new File(AppConstants.appDir + "/font/track_level.def");
                File commercialLevelFile = new File(AppConstants.appDir + "/font/commercial_level.def");

                Resources resources = getResources();
                ShortCode2 code = rec.getStatistics().getRecord().getShortCode();

                // first entry matching affiliation and track type is the fallback
                int bestIndex = -1;

                if(code!=null && AppResources.table!=null &&
                        AppResources.table.entries!=null && resources!=null) {

                    for(int inx=0;inx<AppResources.table.entries.size();inx++) {

                        SymbolTable.SymbolEntry entry2 = AppResources.table.entries.get(inx);
                        if(entry2==null) {
                            continue;
                        }

                        // bestIndex keeps the first entry whose affiliation and track type match.
                        // It is the fallback used when no category matches.
                        if(bestIndex == -1 &&
                                entry2.affiliation == rec.getStatistics().getRecord().getAffiliation() &&
                                entry2.dimension == rec.getStatistics().getRecord().getTrackType()) {

                            bestIndex = inx;

                            // With a blank label no category match is tried, and the first
                            // affiliation/type match is taken.
                            if (code.getLabel().trim().length() == 0) {
                                break;
                            }
                        }

                        // The category is compared after trimming, ignoring case. A match wins
                        // only if resolveSymbolEntry yields an icon; otherwise scanning goes on.
                        if(entry2.category.toLowerCase().trim().equals(code.getLabel().toLowerCase().trim()) &&

                                entry2.affiliation == rec.getStatistics().getRecord().getAffiliation() &&
                                entry2.dimension == rec.getStatistics().getRecord().getTrackType()) {
                            android.graphics.drawable.Drawable indicon = resolveSymbolEntry(rec, false, useCommercial, entry2, inx, resources, trackLevelFile, commercialLevelFile);
                            if (indicon != null) {
                                return indicon;
                            }
                        }
                    }
                }

                if(bestIndex >= 0) {
                    SymbolTable.SymbolEntry entry = AppResources.table.entries.get(bestIndex);

                    if(entry!=null) {
                        android.graphics.drawable.Drawable icon = resolveSymbolEntry(rec, false, useCommercial, entry, bestIndex, resources, trackLevelFile, commercialLevelFile);
                        if (icon != null) {
                            return icon;
                        }
                    }
                }

                AppConstants.AffiliationType aff = rec.getStatistics().getRecord().getAffiliation();

                // A null affiliation makes this switch throw NullPointerException, which leads to
                // the single retry in the catch below.
                switch(aff) {

                    case ID_FRIEND:
                    case ID_AFRIEND:

                        switch(rec.getStatistics().getRecord().getTrackType()) {
                            case TT_AIR:
                                return AppResources.friendAirIcon;
                            case TT_SEA:
                                return AppResources.friendSeaIcon;
                            case TT_FIXED:
                                return AppResources.friendFixedIcon;
                            case TT_EW:
                                return AppResources.friendEwIcon;
                        }

                        return AppResources.friendIcon;

                    case ID_UNKNOWN:
                    case ID_PENDING:
                    case ID_NEUTRAL:

                        switch(rec.getStatistics().getRecord().getTrackType()) {

                            case TT_AIR:
                                return AppResources.unknownAirIcon;

                            case TT_SEA:
                                return AppResources.unknownSeaIcon;

                            case TT_FIXED:
                                return AppResources.unknownFixedIcon;
                        }

                        return AppResources.unknownIcon;

                    case ID_HOSTILE:
                    case ID_SUSPECT:
                    case ID_JOKER:
                    case ID_FAKER:

                        switch(rec.getStatistics().getRecord().getTrackType()) {
                            case TT_AIR:
                                return AppResources.hostileAirIcon;
                            case TT_SEA:
                                return AppResources.hostileSeaIcon;
                            case TT_FIXED:
                                return AppResources.hostileFixedIcon;
                            case TT_EW:
                                return AppResources.hostileEwIcon;
                        }

                        return AppResources.hostileIcon;
                }

                // This is reached only for affiliation values the switch above does not list.
                if(rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_FRIEND || rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_AFRIEND) {
                    return AppResources.friendIcon;
                }

                else if(rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_UNKNOWN || rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_PENDING ||
                        rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_NEUTRAL || rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_SUSPECT) {
                    return AppResources.unknownIcon;
                }

                else if(rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_HOSTILE || rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_JOKER || rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_FAKER) {
                    return AppResources.hostileIcon;
                }

                return AppResources.unknownIcon;
            }
            else {
                return AppResources.defaultIcon;
            }

        } catch (Exception e) {

            Logger2.error(this.logTag,"Exception get bitmap type: " + e.getMessage());

            // This clears the label and strength on the record itself, so the reset lasts beyond
            // this call.
            if(hit==false && rec!=null) {

                rec.getStatistics().getRecord().setLabel("");
                rec.getStatistics().getRecord().setStrength(AppConstants.StrengthLevel.STRENGTH_UNSET);

                // On any exception the track's label and strength are reset and the lookup runs
                // once more with hit set. A second failure returns unknownIcon, so this recursion
                // is at most one level deep.
                return resolveSymbolDrawable(desc,rec,oper,loc,true);
            } else {
                return AppResources.unknownIcon;
            }
        }
    }

}
