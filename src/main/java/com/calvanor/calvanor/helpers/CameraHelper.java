/*
 * Starts the camera app so that it writes a full-size JPEG into a new temp file under the app's
 * external pictures directory, shared through a FileProvider content URI. takePhoto builds the
 * intent with getTakePhotoIntent, which creates the file with createImageFile and stores its path
 * and URI in the public fields for the caller to keep until the result returns. Afterwards
 * buildBitMap loads that path as a Bitmap, downsampled by screen density and rotated to match the
 * EXIF orientation tag.
 */
package com.calvanor.calvanor.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.R;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class CameraHelper {
    
    private final Activity activity;

    /**
     * Set only when createImageFile succeeds and cleared when it throws; when no camera is
     * available they keep whatever an earlier call stored.
     */
    public String absoluteFilePath;
    public Uri absoluteFileUri;

    public CameraHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null when decoding fails, on OutOfMemoryError, or when the EXIF data cannot be read;
     * the last two also log an analytics event.
     */
    private Bitmap decodeScaledBitmap(String path, BitmapFactory.Options options) {

        Bitmap decodedBitmap = null;

        try {

            if(options != null) {
                decodedBitmap = BitmapFactory.decodeFile(path, options);
            } else {
                decodedBitmap = BitmapFactory.decodeFile(path);
            }

            if(decodedBitmap == null) {
                return null;
            }

            ExifInterface exif = new ExifInterface(path);

            int rotationAngle = getRotationDegrees(exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

            // A landscape image with no EXIF rotation still goes through this branch and is
            // redrawn with a 0-degree matrix.
            if(decodedBitmap.getWidth() > decodedBitmap.getHeight() || rotationAngle != 0) {

                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);

                Bitmap picBitmap = decodedBitmap;

                if(options != null) {

                    // Scales to the bitmap's own width and height, so the size does not change.
                    picBitmap = Bitmap.createScaledBitmap(decodedBitmap, decodedBitmap.getWidth(),
                            decodedBitmap.getHeight(), true);
                }

                // Applies the rotation; for example, a 4000x3000 image tagged ROTATE_90 comes out
                // as 3000x4000.
                picBitmap = Bitmap.createBitmap(picBitmap, 0, 0, picBitmap.getWidth(),
                        picBitmap.getHeight(), matrix, true);

                return picBitmap;
            } else {
                return decodedBitmap;
            }
        } catch (OutOfMemoryError e) {
            FlurryManager.logEvent("EVENT_ERROR_PICTURE_UPLOAD_OOM");
        } catch (IOException ioe) {
            FlurryManager.logEvent("EVENT_ERROR_FILE_NOT_FOUND");
        }
        return null;
    }

    private File createImageFile() throws IOException {

        String timeStamp = Long.toString(new Date().getTime());
        String imageFileName = "CalvaNor_Img_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts random characters between the prefix and ".jpg", giving a name
        // like CalvaNor_Img_<millis>_<random>.jpg; if getExternalFilesDir returns null, the file
        // goes to the system temp directory.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    public Bitmap buildBitMap(String imagePath) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false;
        // Example: density 3.0 gives round(1.5) = 2, so width and height are halved; density 1.0
        // gives 1 and density 0.75 gives 0, and BitmapFactory treats both as no subsampling.
        options.inSampleSize = Math.round(activity.getResources().getDisplayMetrics().density / 2);
        options.inPurgeable = true;
        return decodeScaledBitmap(imagePath, options);
    }

    /**
     * Returns null and shows a toast when the device has no camera feature or no activity handles
     * image capture.
     */
    public Intent getTakePhotoIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(hasCamera() && takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                absoluteFilePath = null;
                absoluteFileUri = null;
            }

            // Continue only if the File was successfully created
            if(photoFile != null) {
                // The authority string has to match a FileProvider declared with that authority,
                // or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(activity,
                        "com.calvanor.calvanor.fileprovider",
                        photoFile);

                // These are only set when the file was created. A failed creation clears them.
                absoluteFilePath = photoFile.getAbsolutePath();
                absoluteFileUri = Uri.fromFile(photoFile);


                List<ResolveInfo> resInfoList =
                        activity.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // Each activity that can handle the capture intent gets write permission on the
                // content URI so it can save the photo there.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }
            // If file creation failed, the intent goes out without EXTRA_OUTPUT.
            return takePictureIntent;
        } else {
            Utils.showNormalToast(activity.getApplicationContext(), activity.getString(R.string.no_cam_found));
            return null;
        }
    }

    public String takePhoto(int requestCode) {
        Intent intent = getTakePhotoIntent();
        if(intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
        // Returns as soon as the activity starts, before any photo exists; the caller gets null if
        // the file could not be created.
        return absoluteFilePath;
    }

    /**
     * Only the three plain rotations are mapped; mirrored, transposed and unknown orientations all
     * give 0.
     */
    private int getRotationDegrees(int exifOrientation) {

        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        } else {
            return 0;
        }
    }

    public boolean hasCamera() {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
}
