/*
 * Shows the camera preview on a surface and, while capture is enabled, turns one preview frame
 * into a saved JPEG and an on-screen bitmap. The surface callbacks run the camera's life:
 * surfaceCreated opens and sets up the camera and adds a per-frame callback, surfaceChanged starts
 * the preview, and surfaceDestroyed releases the camera. Each frame callback reads the public
 * previewEnabled and capturing flags. A capture decodes the YUV frame with decodeYuv, encodes it
 * as a JPEG, shows a scaled and rotated copy in CameraActivity.imageView, and then passes the JPEG
 * to pictureCallback, which writes the file and broadcasts the result with an error flag.
 */
package com.lornevex.android.apps.lifering.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Null until surfaceCreated opens it, and null again after surfaceDestroyed. Camera.open()
     * also returns null when the device has no back-facing camera, which the code checks.
     */
    public Camera camera;
    SurfaceHolder holder;
    /**
     * Both flags are read on every preview frame. previewEnabled turns capture on, and capturing
     * blocks a new capture while it is true.
     */
    public boolean previewEnabled;
    public boolean capturing;

    /**
     * Writes the JPEG bytes to an IMG<millis>.jpg file in the configured pictures folder, then
     * broadcasts whether that write failed.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback( ) {
        @Override
        public void onPictureTaken( byte[] bytes, Camera camera ) {
            FileOutputStream outStream;
            boolean error = false;
            try {
                String filePath = LifeRingApplication.getInstance( ).getConfig( ).getPicturesPath( ) + "/IMG"
                        + System.currentTimeMillis( ) + ".jpg";
                outStream = new FileOutputStream( filePath );
                try {
                    outStream.write( bytes );
                }
                finally {
                    outStream.close( );
                }
                Logger2.debug( "Preview", "onPictureTaken - wrote bytes: " + bytes.length );
            }
            catch( Exception e ) {
                e.printStackTrace( );
                error = true;
            }
            finally {
                // This runs in finally, so listeners hear that the capture ended even when the
                // write threw. The error flag is set when the write threw.
                try {
                    broadcastPictureResult( error );
                }
                catch( Exception e ) {
                    e.printStackTrace( );
                }
                Log.d( "Preview", "onPictureTaken - jpeg" );
            }
        }
    };

    /**
     * Both flags start false, so frames only trigger redraws until previewEnabled is set.
     */
    CameraPreview( Context context ) {
        super( context );

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder( );
        holder.addCallback( this );
        // Push buffers are needed for camera preview on older Android versions; newer versions set
        // this type themselves and ignore the call.
        holder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
        previewEnabled = false;
        capturing = false;
    }

    @Override
    public void surfaceCreated( SurfaceHolder holder ) {
        try {
            // The Surface has been created, now tell the camera where to draw the preview.
            camera = Camera.open( );
            if( camera != null ) {
                camera.setPreviewDisplay( holder );

                int orientation = this.getResources( ).getConfiguration( ).orientation;
                if( orientation == Configuration.ORIENTATION_PORTRAIT ) {
                    camera.setDisplayOrientation( 90 );
                }
                WindowManager windowManager = (WindowManager) LifeRingApplication.getInstance( ).getSystemService( Context.WINDOW_SERVICE );
                int rotation = windowManager.getDefaultDisplay( ).getRotation( );
                // The default of 90 covers a rotation value outside the four cases below.
                int degrees = 90;
                switch( rotation ) {
                case Surface.ROTATION_0:
                    degrees = 90;
                    break; //Natural orientation
                case Surface.ROTATION_90:
                    degrees = 0;
                    break; //Landscape left
                case Surface.ROTATION_180:
                    degrees = 270;
                    break;//Upside down
                case Surface.ROTATION_270:
                    degrees = 180;
                    break;//Landscape right
                }
                // This call replaces the 90 degrees set by the portrait check above, so the
                // display rotation decides the final value. For example, ROTATION_90 (landscape
                // left) gives 0.
                camera.setDisplayOrientation( degrees );

                Camera.Parameters parameters = camera.getParameters( );
                parameters.setPictureSize( 640, 480 );
                camera.setParameters( parameters );
                // Copied into a final local so the anonymous callback can use it. It matches the
                // display orientation, so the shown bitmap turns the same way as the preview.
                final int previewRotation = degrees;
                camera.setPreviewCallback( new Camera.PreviewCallback( ) {
                    @Override
                    public void onPreviewFrame( byte[] data, Camera camera ) {
                        // With capture off, each frame only asks the view to redraw.
                        if( !previewEnabled ) {
                            invalidate( );
                        }
                        else if( pictureCallback != null && !capturing ) {

                            try {
                                // Set before the work so frames that arrive during it, and after
                                // it until the flag is cleared, are skipped instead of captured
                                // again.
                                capturing = true;

                                // The decoder uses the camera's current preview size. Only the
                                // picture size is set above, not the preview size.
                                Camera.Size previewSize = camera.getParameters( ).getPreviewSize( );
                                int photoW = previewSize.width;
                                int photoH = previewSize.height;
                                // Holds one int per pixel, filled by decodeYuv in row order; for
                                // example, 640x480 gives 307200 entries.
                                int[] rgb = new int[photoW * photoH];

                                decodeYuv( rgb, data, photoW, photoH );
                                Bitmap image = Bitmap.createBitmap( rgb, photoW, photoH, Bitmap.Config.ARGB_8888 );
                                ByteArrayOutputStream outStream = new ByteArrayOutputStream( );
                                // The JPEG is encoded here, before scaling and rotation, so the
                                // saved file is the unrotated preview-size image.
                                image.compress( Bitmap.CompressFormat.JPEG, 100, outStream );

                                WindowManager windowManager = (WindowManager) LifeRingApplication.getInstance( ).getSystemService( Context.WINDOW_SERVICE );
                                Display display = windowManager.getDefaultDisplay( );
                                int width = display.getWidth( );
                                int height = display.getHeight( );

                                // Width and height are swapped here when the rotation is 90 or 270
                                // degrees. After the 90-degree rotation
                                // below, a portrait display of 480x800 gets an 800x480 bitmap that
                                // ends up 480x800.
                                boolean swapAxes = previewRotation % 180 != 0;
                                image = Bitmap.createScaledBitmap( image, swapAxes ? height : width,
                                        swapAxes ? width : height, true );

                                Matrix matrix = new Matrix( );
                                matrix.postRotate( previewRotation );
                                image = Bitmap.createBitmap( image, 0, 0, image.getWidth( ), image.getHeight( ),
                                        matrix, true );

                                CameraActivity.imageView.setMaxHeight( width );
                                CameraActivity.imageView.setMaxWidth( height );
                                CameraActivity.imageView.setImageBitmap( image );

                                // The JPEG goes straight to pictureCallback instead of through a
                                // camera still capture, so saving and broadcasting run on this
                                // preview callback's thread.
                                pictureCallback.onPictureTaken( outStream.toByteArray( ), camera );
                            }
                            catch( Throwable th ) {
                                // eh, oh well.  Maybe sometimes we'll get lucky
                                broadcastPictureResult( true );
                            }
                        }
                    }
                } );
            }
        }
        catch( Exception e ) {
            e.printStackTrace( );
        }
    }

    // Converts a semi-planar YUV preview frame (interleaved V/U plane after the Y plane) to ARGB pixels.
    void decodeYuv( int[] out, byte[] yuv, int width, int height ) {
        // sz is the size of the Y plane, and the chroma plane starts right after it. For even
        // sizes, yuv must hold at least width*height*3/2 bytes (460800 for 640x480), and out must
        // hold at least width*height ints.
        int sz = width * height;
        int i, j;
        int Y, Cr = 0, Cb = 0;
        int R, G, B;
        int Y1192;
        int pixPtr = 0;
        for( j = 0; j < height; j++ ) {
            // Two rows share one chroma row of width bytes: rows 0 and 1 read from sz, and rows 2
            // and 3 read from sz + width.
            int uvP = sz + ( j >> 1 ) * width;
            for( i = 0; i < width; i++, pixPtr++ ) {
                Y = ( yuv[pixPtr] & 0xff ) - 16;
                // Luma bytes from 0 to 16 all clamp to zero, so with neutral chroma they all give
                // black.
                if( Y < 0 ) Y = 0;
                // A V/U byte pair is read on each even column and reused for the odd column after
                // it, so one pair covers two pixels across and two down.
                if( ( i & 0x1 ) == 0 ) {
                    Cr = ( yuv[uvP++] & 0xff ) - 128;
                    Cb = ( yuv[uvP++] & 0xff ) - 128;
                }

                Y1192 = Y * 1192;

                R = Y1192 + Cr * 1634;
                G = Y1192 - Cr * 833 - Cb * 400;
                B = Y1192 + Cb * 2066;

                // Each channel is kept within 0 to 262143, an 18-bit range; the shifts below then
                // keep its top 8 bits.
                if( R < 0 ) R = 0;
                else if( R > 262143 ) R = 262143;
                if( G < 0 ) G = 0;
                else if( G > 262143 ) G = 262143;
                if( B < 0 ) B = 0;
                else if( B > 262143 ) B = 262143;

                // Example: a Y byte of 235 with both chroma bytes at 128 gives Y1192 = 261048 in
                // every channel, and each shift keeps 254, so the pixel is 0xFFFEFEFE. Alpha is
                // always fully opaque.
                out[pixPtr] = 0xff000000 | ( ( R << 6 ) & 0xff0000 ) | ( ( G >> 2 ) & 0xff00 ) | ( ( B >> 10 ) & 0xff );
            }
        }
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
        // Surface will be destroyed when we return, so release the camera.
        if( camera != null ) {
            // The preview callback is cleared before release so no frame reaches a released
            // camera. camera is then nulled so surfaceChanged sees no camera.
            camera.setPreviewCallback( null );
            camera.release( );
            camera = null;
        }
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
        if( camera != null ) {
            // Frames, and so captures, begin only here; surfaceCreated only sets the camera up.
            // This runs after surfaceCreated and again on every surface size change.
            camera.startPreview( );
        }
    }

    private void broadcastPictureResult( boolean error ) {
        // Receivers read the boolean "error" extra: true when the file write or the frame capture
        // threw, false after a successful save.
        Intent intent = new Intent( "com.lornevex.android.private.ACTION_PICTURE_TAKEN" );
        intent.putExtra( "error", error );
        LifeRingApplication.getInstance( ).sendBroadcast( intent );
    }
}
