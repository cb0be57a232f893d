/*
 * Loads image rows from the shared external MediaStore, newest first, into an immutable snapshot
 * of photos plus albums grouped by bucket. queryImages walks the cursor once, building each Photo
 * and appending it both to the flat list and to its bucket's list. Albums are then built in the
 * order each bucket was first met, so the first album holds the newest photo. Failures are not
 * thrown; they are reported through the LoadState of the returned QueryResult, whose lists are
 * then empty.
 */
package com.lornevex.android.apps.lifering.photoeditor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaStoreQuery {

    public static QueryResult queryImages(ContentResolver resolver) {
        if (resolver == null) {
            throw new IllegalArgumentException("ContentResolver is required");
        }
        // DATA is requested but treated as optional below. The other columns must exist, or
        // getColumnIndexOrThrow throws and the call ends as FAILED.
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED
        };
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            // A null cursor is reported as FAILED rather than as an empty READY result.
            if (cursor == null) {
                return QueryResult.withState(LoadState.FAILED);
            }

            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int mimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
            int bucketIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
            int bucketNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);

            ArrayList<Photo> allPhotos = new ArrayList<>();
            LinkedHashMap<String, ArrayList<Photo>> byBucket = new LinkedHashMap<>();
            LinkedHashMap<String, String> bucketNames = new LinkedHashMap<>();
            while (cursor.moveToNext()) {
                String mimeType = cursor.getString(mimeIndex);
                // Rows whose MIME type is missing or does not start with image/ are skipped, so
                // they appear neither in the photo list nor in any album.
                if (mimeType == null || !mimeType.toLowerCase().startsWith("image/")) {
                    continue;
                }
                long id = cursor.getLong(idIndex);
                // Blank or null bucket IDs are grouped under the key unfiled, so such photos still
                // form one album.
                String bucketId = trimOrEmpty(cursor.getString(bucketIdIndex));
                if (bucketId.length() == 0) {
                    bucketId = "unfiled";
                }
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                Photo photo = new Photo(uri,
                        cursor.getString(nameIndex),
                        mimeType,
                        bucketId,
                        cursor.getString(bucketNameIndex),
                        dataIndex < 0 ? "" : cursor.getString(dataIndex),
                        cursor.getLong(dateIndex));
                allPhotos.add(photo);
                // The first photo of a bucket creates its list and fixes the bucket's display
                // name; later photos of the same bucket only append.
                ArrayList<Photo> bucketPhotos = byBucket.get(bucketId);
                if (bucketPhotos == null) {
                    bucketPhotos = new ArrayList<>();
                    byBucket.put(bucketId, bucketPhotos);
                    bucketNames.put(bucketId, photo.bucketName);
                }
                bucketPhotos.add(photo);
            }

            ArrayList<Album> albums = new ArrayList<>();
            for (Map.Entry<String, ArrayList<Photo>> entry : byBucket.entrySet()) {
                albums.add(new Album(entry.getKey(), bucketNames.get(entry.getKey()), entry.getValue()));
            }
            return new QueryResult(LoadState.READY, allPhotos, albums);
        } catch (SecurityException ignored) {
            return QueryResult.withState(LoadState.PERMISSION_REQUIRED);
        } catch (RuntimeException ignored) {
            return QueryResult.withState(LoadState.FAILED);
        } finally {
            // The cursor is closed on every exit, including the early FAILED return and both
            // catches.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public enum LoadState {
        READY,
        PERMISSION_REQUIRED,
        FAILED
    }

    /**
     * Copies the given lists into unmodifiable ones, so callers cannot change the snapshot, and
     * later changes to the lists built in queryImages do not reach it.
     */
    public static final class QueryResult {
        public final LoadState state;
        public final List<Photo> photos;
        public final List<Album> albums;

        private QueryResult(LoadState state, List<Photo> photos, List<Album> albums) {
            this.state = state;
            this.photos = Collections.unmodifiableList(new ArrayList<>(photos));
            this.albums = Collections.unmodifiableList(new ArrayList<>(albums));
        }

        static QueryResult withState(LoadState state) {
            return new QueryResult(state, Collections.emptyList(), Collections.emptyList());
        }
    }

    /**
     * Each stored string is trimmed, and null becomes an empty string, so readers never see null
     * text fields.
     */
    public static final class Photo {
        public final Uri uri;
        public final String displayName;
        public final String bucketName;
        public final String path;

        Photo(Uri uri, String displayName, String mimeType, String bucketId, String bucketName,
              String path, long dateAdded) {
            this.uri = uri;
            this.displayName = trimOrEmpty(displayName);
            trimOrEmpty(mimeType);
            trimOrEmpty(bucketId);
            this.bucketName = trimOrEmpty(bucketName);
            this.path = trimOrEmpty(path);
        }

        /**
         * The selection is keyed by the content URI string, which is what the gallery compares
         * when toggling.
         */
        public PhotoBatch.Selection toItem() {
            return new PhotoBatch.Selection(uri.toString(), displayName);
        }
    }

    /**
     * An album with a blank bucket name is titled Photos. Its cover is the first photo, which is
     * the newest given the DATE_ADDED DESC order, and the cover is null only for an empty list.
     */
    public static final class Album {
        public final String name;
        public final List<Photo> photos;
        public final Photo cover;

        Album(String bucketId, String bucketName, List<Photo> photos) {
            this.name = trimOrEmpty(bucketName).length() == 0 ? "Photos" : trimOrEmpty(bucketName);
            this.photos = Collections.unmodifiableList(new ArrayList<>(photos));
            this.cover = this.photos.isEmpty() ? null : this.photos.get(0);
        }
    }
}
