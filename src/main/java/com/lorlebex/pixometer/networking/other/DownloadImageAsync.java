/*
 * Downloads a single meter image while a non-cancelable progress dialog is shown. Before starting,
 * it cancels the bulk image download if that task is pending or running, and only in that case
 * restarts the update service after passing the result to the callback. Download errors are only
 * printed; the callback then receives the input model unchanged.
 */
package com.lorlebex.pixometer.networking.other;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.models.ImageModel;
import com.lorlebex.pixometer.networking.WebService;
import com.lorlebex.pixometer.networking.WebServiceManager;
import com.lorlebex.pixometer.networking.miscellaneous.NetworkException;
import com.lorlebex.pixometer.service.UpdateService;

/**
 * Asynchronous task for downloading a meter picture
 */
public class DownloadImageAsync extends AsyncTask<ImageModel, Void, ImageModel> {
    private static final String TAG = DownloadImageAsync.class.getSimpleName();

    private Context mContext;
    private DownloadImageCallback mCallback;

    private ProgressDialog mDialog;

    private boolean imagesDownloadWasCanceled = false;

    public DownloadImageAsync(final Context context, final DownloadImageCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mContext != null) {
            // The trailing flags make the dialog indeterminate and not cancelable. Without a
            // context no dialog exists, and the dismiss below then fails inside its try.
            mDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.downloading_image), true, false);
        }

        DownloadImagesAsync downloadImagesAsync = DownloadImagesAsync.getInstance();
        if (downloadImagesAsync != null) {
            if (downloadImagesAsync.isRunning()) {
                // The bulk task checks isCancelled between images and around each download, so it
                // stops at its next check.
                downloadImagesAsync.cancel(true);
                imagesDownloadWasCanceled = true;
            }
        }
    }

    @Override
    protected ImageModel doInBackground(final ImageModel... params) {
        final WebService webServiceManager = new WebServiceManager(mContext);
        // Only the first parameter is used; if getImage throws, this original model is what
        // reaches the callback.
        ImageModel response = params[0];
        try {
            response = webServiceManager.getImage(response);
        } catch (final NetworkException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(final ImageModel imageModel) {
        super.onPostExecute(imageModel);
        try {
            mDialog.dismiss();
        } catch (Exception e) {
            Log.e(TAG, "error dismissing dialog: " + e.getMessage());
        }
        if (mCallback != null) {
            mCallback.downloadComplete(imageModel);
        }
        if (imagesDownloadWasCanceled) {
            UpdateService.startService(mContext);
        }
    }

    /**
     * Callback
     */
    public interface DownloadImageCallback {
        void downloadComplete(final ImageModel result);
    }

}
