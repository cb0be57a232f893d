package com.lornevex.android.apps.lifering.photoeditor;

import android.media.ExifInterface;

/**
 * Converts JPEG EXIF orientation values into display transforms.
 */
public final class ExifOrientation {
    /**
     * Describes the rotation and mirror transform described by an EXIF tag.
     */
    public static final class ExifTransform {
        public final int rotationDegrees;
        /**
         * True means the image is mirrored in addition to rotationDegrees, so both must be
         * applied.
         */
        public final boolean flipped;

        private ExifTransform(int rotationDegrees, boolean flipped) {
            this.rotationDegrees = rotationDegrees;
            this.flipped = flipped;
        }
    }

    /**
     * Maps an EXIF orientation value to a display transform.
     *
     * @param orientation EXIF orientation constant.
     * @return Rotation and mirror transform for display.
     */
    public static ExifTransform forExifOrientation(int orientation) {
        // Mirrored cases are a rotation plus a mirror: vertical flip is 180 plus a mirror,
        // transpose is 90 plus a mirror. Any unknown value falls to the identity transform.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return new ExifTransform(90, false);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return new ExifTransform(180, false);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return new ExifTransform(270, false);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return new ExifTransform(0, true);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return new ExifTransform(180, true);
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return new ExifTransform(90, true);
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return new ExifTransform(270, true);
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                return new ExifTransform(0, false);
        }
    }

}
