/*
 * Loads the device's images or videos from MediaStore and groups them into folders off the main
 * thread. loadImages and loadVideos each start an AsyncTask. Its background step runs the matching
 * query, and its post-execute step hands the folder list to the listener on the main thread. Both
 * queries read id, display name, bucket id and bucket display name, newest first, and build a
 * content URI per row. They bucket the items by display name in a map, which buildFolders turns
 * into MediaFolder objects.
 */
package app.chat;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderLoader {

    public static void loadImages(ContentResolver resolver, FoldersLoadedListener listener) {
        // execute() runs on AsyncTask's default serial executor, so an image load and a video load
        // started together run one after the other.
        new ImageFolderTask(resolver, listener).execute();
    }

    public static void loadVideos(ContentResolver resolver, FoldersLoadedListener listener) {
        new VideoFolderTask(resolver, listener).execute();
    }

    // region Image Task
    static class ImageFolderTask extends AsyncTask<Void, Object, List<MediaFolder>> {

        private final ContentResolver resolver;
        private final FoldersLoadedListener listener;

        public ImageFolderTask(ContentResolver resolver, FoldersLoadedListener listener) {
            this.resolver = resolver;
            this.listener = listener;
        }

        /**
         * Runs on a worker thread, so the ContentResolver query does not block the UI.
         */
        @Override
        protected List<MediaFolder> doInBackground(Void... params) {
            return FolderLoader.queryImages(this.resolver);
        }

        @Override
        protected void onPostExecute(List<MediaFolder> mediaFolders) {
            // Runs on the main thread after doInBackground returns, so the listener may touch
            // views directly.
            super.onPostExecute(mediaFolders);

            listener.onFoldersLoaded(mediaFolders);
        }
    }
    //endregion

    //region Video Task

    static class VideoFolderTask extends AsyncTask<Void, Object, List<MediaFolder>> {

        private final ContentResolver resolver;
        private final FoldersLoadedListener listener;

        public VideoFolderTask(ContentResolver resolver, FoldersLoadedListener listener) {
            this.resolver = resolver;
            this.listener = listener;
        }

        @Override
        protected List<MediaFolder> doInBackground(Void... params) {
            // Same flow as the image task, only against the video collection.
            return FolderLoader.queryVideos(this.resolver);
        }

        @Override
        protected void onPostExecute(List<MediaFolder> mediaFolders) {
            super.onPostExecute(mediaFolders);
            listener.onFoldersLoaded(mediaFolders);
        }
    }

    //endregion

    private static List<MediaFolder> queryImages(ContentResolver resolver) {
        // Keyed by bucket display name; each value keeps its rows in cursor order.
        Map<String, List<MediaItem>> folderMap = new HashMap<>();

        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };

        // With no selection every image row comes back, and sorting by date added descending puts
        // the newest item first in each folder list.
        Cursor cursor = resolver.query(
                MediaStoreUris.getImagesUri(),
                projection,
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");

        // A null cursor yields an empty folder list rather than null, so the listener always
        // receives a list.
        if (cursor == null) {
            return buildFolders(folderMap);
        }

        // getColumnIndexOrThrow fails fast if a required column is absent; the bucket name uses
        // getColumnIndex, which returns -1 instead of throwing.
        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
        int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
        int folderNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

        while (cursor.moveToNext()) {
            long id = cursor.getLong(idColumn);
            String name = cursor.getString(nameColumn);
            long bucketId = cursor.getLong(bucketIdColumn);
            String folderName = cursor.getString(folderNameColumn);

            // Appends the row id as the last path segment of the images collection URI, so id 42
            // becomes .../42, the URI the adapters load thumbnails from.
            Uri contentUri = ContentUris.withAppendedId(MediaStoreUris.getImagesUri(), id);

            MediaItem mediaItem = new MediaItem(contentUri, name, bucketId, folderName);

            // Grouping is by display name, so two buckets that share a name merge into one folder.
            // bucketId is stored on each item but plays no part in grouping.
            if (!folderMap.containsKey(folderName)) {
                List<MediaItem> mediaList = new ArrayList<>();
                mediaList.add(mediaItem);
                folderMap.put(folderName, mediaList);
            } else {
                List<MediaItem> mediaList = folderMap.get(folderName);
                mediaList.add(mediaItem);
            }
        }

        // Closed only after the loop; every row has been copied into a MediaItem by then.
        cursor.close();

        return buildFolders(folderMap);
    }

    private static List<MediaFolder> queryVideos(ContentResolver resolver) {
        Map<String, List<MediaItem>> folderMap = new HashMap<>();

        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME
        };

        // Same query shape as the image one, against the video collection URI.
        Cursor cursor = resolver.query(
                MediaStoreUris.getVideosUri(),
                projection,
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");

        if (cursor == null) {
            return buildFolders(folderMap);
        }

        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
        int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID);
        int folderNameColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);

        while (cursor.moveToNext()) {
            long id = cursor.getLong(idColumn);
            String name = cursor.getString(nameColumn);
            long bucketId = cursor.getLong(bucketIdColumn);
            String folderName = cursor.getString(folderNameColumn);

            // Video ids are appended to the video collection URI, so each item points into the
            // collection it was read from.
            Uri contentUri = ContentUris.withAppendedId(MediaStoreUris.getVideosUri(), id);

            MediaItem mediaItem = new MediaItem(contentUri, name, bucketId, folderName);

            if (!folderMap.containsKey(folderName)) {
                List<MediaItem> mediaList = new ArrayList<>();
                mediaList.add(mediaItem);
                folderMap.put(folderName, mediaList);
            } else {
                List<MediaItem> mediaList = folderMap.get(folderName);
                mediaList.add(mediaItem);
            }
        }

        cursor.close();

        return buildFolders(folderMap);
    }

    /**
     * HashMap iteration order is unspecified, so folders come back in no fixed order even though
     * the items inside each one are newest first. An empty map gives an empty list.
     */
    private static List<MediaFolder> buildFolders(Map<String, List<MediaItem>> folderMap) {
        List<MediaFolder> folderList = new ArrayList<>();
        for (Map.Entry<String, List<MediaItem>> entry : folderMap.entrySet()) {
            String folderName = entry.getKey();
            List<MediaItem> mediaList = entry.getValue();

            MediaFolder mediaFolder = new MediaFolder(folderName, mediaList);
            folderList.add(mediaFolder);
        }
        return folderList;
    }


}
