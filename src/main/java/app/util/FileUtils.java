/*
 * Static helpers for device storage and memory figures and for content URIs. The size getters read
 * StatFs or ActivityManager.MemoryInfo and format the bytes with formatSize. The URI helpers open
 * a read-only descriptor, close it in finally and swallow FileNotFoundException and
 * SecurityException. getPath2 first checks isOpenable, then maps document, content and file URIs
 * to a filesystem path, reading the _data column through getDataColumn.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.cyvenex.geo_quest.geofamily.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FileUtils {


    /**
     * Divides by 1024 at most twice with integer truncation, so MB is the largest unit, then
     * inserts a comma before every third digit from the right. For 5,000,000,000 bytes: /1024
     * gives 4882812 (KB), and /1024 again gives 4768 (MB), so the result is "4,768MB". A size
     * below 1024 gets no unit, so 512 gives "512".
     */
    public static String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Offsets count from the end and decrease, so inserting a comma never shifts the positions
        // still to be filled on its left.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Returns the free bytes on primary external storage as block size times available blocks, or
     * null when that storage is not mounted.
     */
    public static String getAvailableExternalStorageSize() {
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize;
            blockSize = stat.getBlockSizeLong();
            // Both factors are long, so the product does not overflow int on large volumes.
            return formatSize(blockSize * stat.getAvailableBlocksLong());
        }
        return null;
    }

    /**
     * Uses the same calculation for the data partition, with no mounted check.
     */
    public static String getAvailableInternalStorageSize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize;
        blockSize = statFs.getBlockSizeLong();
        return formatSize(blockSize * statFs.getAvailableBlocksLong());
    }

    /**
     * Formats the available memory reported by ActivityManager, or returns null if the service
     * cannot be obtained.
     */
    public static String getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryInfo(mi);
            return formatSize(mi.availMem);
        } else return null;
    }

    /**
     * Returns a Bitmap only when the URI opens for reading and the resolver reports an image/ MIME
     * type. A null URI, another type, a missing file, denied access or an I/O error all give null.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        Bitmap image = null;
        if (uri != null) {
            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                // The descriptor only serves as a readability check: getBitmap reads the content
                // on its own, and the descriptor is closed in finally either way.
                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");

                if (parcelFileDescriptor != null) {
                    String type = context.getContentResolver().getType(uri);
                    // A null type, as for an unknown URI, skips decoding.
                    if (type != null && type.startsWith("image/")) {
                        image = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                    }

                }
            } catch (FileNotFoundException | SecurityException e) {
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (parcelFileDescriptor != null) {
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return image;
    }

    /**
     * Queries uri for the single _data column and returns its value from the first row, or null
     * when the cursor is null or empty.
     */
    static public String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            // moveToFirst is false on an empty result, so an empty query returns null rather than
            // throwing.
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } finally {
            // The cursor is closed even when getColumnIndexOrThrow throws because the provider
            // lacks the _data column.
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Opens uri for reading and takes its FileDescriptor. A null URI, a missing file or denied
     * access give null.
     */
    public static FileDescriptor getFileDescriptor(Context context, Uri uri) {
        FileDescriptor fileDescriptor = null;
        if (uri != null) {
            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                if (parcelFileDescriptor != null)
                    fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            } catch (FileNotFoundException | SecurityException e) {
            } finally {
                if (parcelFileDescriptor != null) {
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return fileDescriptor;
    }

    @SuppressLint("NewApi")
    public static String getPath2(final Context context, final Uri uri) {
        // Unreadable URIs return null at once and never reach the provider-specific branches
        // below.
        if (!isOpenable(context, uri)) return null;
        try {
            // DocumentProvider
            if (DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
                //ExternalStorageProvider
                if (isExternalStorageDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // Ids here have the form type:path. For primary:DCIM/a.jpg, split gives
                    // [primary, DCIM/a.jpg], and the result is the external storage directory plus
                    // /DCIM/a.jpg.
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    // Only the primary volume maps to a path. Any other volume shows a toast and
                    // falls through to the final return null.
                    if ("primary".equalsIgnoreCase(type)) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    } else
                        CustomToast.showLong(context.getApplicationContext(), context.getString(R.string.Try_again_laterD));
                }

                // DownloadsProvider
                else if (isDownloadsDocument(uri)) {
                    final String id = DocumentsContract.getDocumentId(uri);
                    // A document id that is not numeric makes Long.parseLong throw; it ends in null
                    // below.
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                    // The numeric id is appended to the public downloads URI, and that row's _data
                    // value is returned.
                    return getDataColumn(context, contentUri, null, null);
                }

                // MediaProvider
                else if (isMediaDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    final String type = split[0];
                    Uri contentUri;
                    // The prefix before the colon picks the MediaStore collection; any type other
                    // than image, video or audio uses the external Files collection.
                    switch (type) {
                        case "image":
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "video":
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "audio":
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            break;
                        default:
                            contentUri = MediaStore.Files.getContentUri("external");
                    }
                    // The part after the colon is matched against _id, so image:42 queries the
                    // Images collection with _id=? and the argument 42.
                    final String selection = "_id=?";
                    final String[] selectionArgs = new String[]{
                            split[1]
                    };

                    return getDataColumn(context, contentUri, selection, selectionArgs);
                }
            }

            // MediaStore (and general)
            else if ("content".equalsIgnoreCase(uri.getScheme())) {

                // For Google Photos URIs the last path segment is returned as is, without any
                // query.
                if (isGooglePhotosUri(uri))
                    return uri.getLastPathSegment();

                return getDataColumn(context, uri, null, null);
            }

            // File
            else if ("file".equalsIgnoreCase(uri.getScheme())) {
                // File URIs carry the path directly, so no resolver query is needed.
                return uri.getPath();
            }

        } catch (SecurityException | NumberFormatException ignored) {
        }
        // Reached for other schemes, document URIs from unrecognized providers, non-primary
        // volumes, and a caught SecurityException or NumberFormatException.
        return null;
    }

    /**
     * Returns the total bytes on external storage as block size times block count, or null when it
     * is not mounted.
     */
    public static String getTotalExternalStorageSize() {
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize;
            blockSize = stat.getBlockSizeLong();
            return formatSize(blockSize * stat.getBlockCountLong());
        }
        return null;
    }

    /**
     * Uses the same total calculation for the data partition, without a mounted check.
     */
    public static String getTotalInternalStorageSize() {
        StatFs StatFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize;
        blockSize = StatFs.getBlockSizeLong();
        return formatSize(blockSize * StatFs.getBlockCountLong());
    }

    /**
     * Formats totalMem from ActivityManager, or returns null when the service is unavailable.
     */
    public static String getTotalMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryInfo(mi);

            return formatSize(mi.totalMem);
        } else return null;
    }

    /**
     * From API 24 on, builds a content URI through FileProvider with the authority packageName +
     * ".provider", which must match a provider declared in the manifest. Earlier versions return a
     * plain file URI.
     */
    public static Uri getUriForFile(Context context, File file) {
        final Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {

            uri = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    file
            );
        } else uri = Uri.fromFile(file);
        return uri;
    }

    /**
     * Returns true only when a read descriptor opens. The descriptor is closed immediately, and a
     * missing file or denied access yields false.
     */
    public static boolean isOpenable(Context context, Uri uri) {
        boolean isOk = false;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor != null) isOk = true;
        } catch (FileNotFoundException | SecurityException e) {
        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isOk;
    }

    public static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    static public boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }


}
