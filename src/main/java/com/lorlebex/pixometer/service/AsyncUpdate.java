/*
 * Runs one synchronization pass in the background. It pushes local images, meters, readings and
 * pending deletions to the web service, then pulls meters, readings and reading requests back into
 * the local database, and may restart the image download. Upload failures are collected as error
 * models, while an exception during the pull ends the pass with one more error. The pull is driven
 * by hashes: a user-level hash in Preferences decides whether anything is fetched at all, and
 * per-type hashes choose between a full reload and a diff against local rows. A static flag, set
 * in onPreExecute and cleared in onPostExecute, reports whether a pass is running.
 */
package com.lorlebex.pixometer.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorlebex.pixometer.base.BaseActivity;
import com.lorlebex.pixometer.database.DatabaseManager;
import com.lorlebex.pixometer.database.DatabaseService;
import com.lorlebex.pixometer.models.BaseErrorModel;
import com.lorlebex.pixometer.models.ImageMetaModel;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.models.ReadingRequestModel;
import com.lorlebex.pixometer.models.UrlHashModel;
import com.lorlebex.pixometer.networking.WebService;
import com.lorlebex.pixometer.networking.WebServiceManager;
import com.lorlebex.pixometer.networking.miscellaneous.DuplicateException;
import com.lorlebex.pixometer.networking.miscellaneous.NetworkException;
import com.lorlebex.pixometer.networking.miscellaneous.UserAuthenticationException;
import com.lorlebex.pixometer.networking.other.DownloadImagesAsync;
import com.lorlebex.pixometer.networking.reponses.ImageResponsePOST;
import com.lorlebex.pixometer.networking.reponses.MeterHashesResponseGET;
import com.lorlebex.pixometer.networking.reponses.MetersResponseGET;
import com.lorlebex.pixometer.networking.reponses.LorlebexErrorStatus;
import com.lorlebex.pixometer.networking.reponses.ReadingHashesResponseGET;
import com.lorlebex.pixometer.networking.reponses.ReadingRequestHashesResponseGET;
import com.lorlebex.pixometer.networking.reponses.ReadingRequestsResponseGET;
import com.lorlebex.pixometer.networking.reponses.ReadingResponseDELETE;
import com.lorlebex.pixometer.networking.reponses.ReadingResponsePOST;
import com.lorlebex.pixometer.networking.reponses.ReadingsResponseGET;
import com.lorlebex.pixometer.networking.reponses.UserHashResponseGET;
import com.lorlebex.pixometer.utils.Connectivity;
import com.lorlebex.pixometer.utils.DebugLog;
import com.lorlebex.pixometer.utils.Preferences;
import com.lorlebex.pixometer.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Takes a Context as its only parameter and yields a list of errors, where an empty list means
 * success.
 */
public class AsyncUpdate extends AsyncTask<Context, Void, List<BaseErrorModel>> {
	private static final String TAG = AsyncUpdate.class.getName();

	/**
	 * Static, so it is shared by every instance; it is only written in onPreExecute and
	 * onPostExecute, which AsyncTask runs on the main thread.
	 */
	private static boolean isAlreadyUpdating;

	/**
	 * Called without a null check in onPostExecute, so a listener is required.
	 */
	private SynchronizationListener mListener;

	AsyncUpdate(SynchronizationListener listener) {
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Set before doInBackground is queued, so isAlreadyUpdating() already reports true while
		// the work waits to start.
		isAlreadyUpdating = true;

		BaseActivity.setIndeterminateProgress(true);
	}

	/**
	 * Lets callers avoid starting a second pass between onPreExecute and onPostExecute of a
	 * running one.
	 */
	public static boolean isAlreadyUpdating() {
		return isAlreadyUpdating;
	}

	@Override
	protected List<BaseErrorModel> doInBackground(Context... params) {
		List<BaseErrorModel> errorList = new ArrayList<>();

		// Only the first Context is used; a null one yields a single error and touches neither the
		// database nor the preferences.
		if(params[0] == null) {
			BaseErrorModel error = new BaseErrorModel();
			error.setErrorMessage("Fatal Error, Context is NULL!");
			errorList.add(error);
			return errorList;
		}

		Context context = params[0];
		WebService webService = new WebServiceManager(context);
		DatabaseService persistence = new DatabaseManager(context);
		// Cleared at the start of the pass; the readings and reading-request diffs set it again
		// when a fetched item's hash differs from the listed hash.
		Preferences.setSyncNeeded(false);

		try {
			// A running image download is cancelled before the database is opened. downloadImages
			// later waits until it has stopped and then starts a fresh instance.
			DownloadImagesAsync downloadTask = DownloadImagesAsync.getInstance();
			if(downloadTask != null) {
				if(downloadTask.isRunning()) {
					downloadTask.cancel(true);
				}
			}

			persistence.openDatabase();

			// Upload collects its own errors and never throws. A NetworkException from synchronize
			// ends the pass with one more error and skips the image download.
			upload(errorList, webService, persistence);
			synchronize(webService, persistence);

			// Closed before downloadImages, which can block while it waits. The finally block
			// closes again on every path.
			persistence.closeDatabase();

			//start image download task
			if(Preferences.getDownloadAllImages()) {
				downloadImages(context);
			}
		} catch(UserAuthenticationException e) {
			//Ignore, leave error list empty
			errorList.clear();
		} catch(NetworkException e) {
			// Unlike the other catch branches, this one also copies the error status from the
			// exception.
			e.printStackTrace();
			BaseErrorModel error = new BaseErrorModel();
			error.setErrorStatus(e.getLorlebexErrorStatus());
			error.setErrorMessage(e.getMessage());

			errorList.add(error);
		} catch(InterruptedException e) {
			// Comes from the sleep in downloadImages; the pass is reported with one error carrying
			// its message.
			e.printStackTrace();
			BaseErrorModel error = new BaseErrorModel();
			error.setErrorMessage(e.getMessage());
			errorList.add(error);
		} catch(Exception e) {
			// Any other exception becomes one error that carries only its message.
			e.printStackTrace();

			BaseErrorModel error = new BaseErrorModel();
			error.setErrorMessage(e.getMessage());
			errorList.add(error);
		} finally {
			// Covers exits by exception, where the close before downloadImages was skipped.
			persistence.closeDatabase();
		}

		// The last-synchronization time is stored after every pass that had a Context, failed
		// passes included, but not after the null-Context return.
		Preferences.setString(Utils.currentDateAndTime1(), Preferences.KEY_LAST_SYNCHRONIZATION);

		return errorList;
	}

	private void upload(List<BaseErrorModel> errorList, WebService webService, DatabaseService persistence) {
		// Images, meters and readings go up only on Wi-Fi or when mobile upload is enabled; the
		// deletions below are sent on any connection. Images go first and meters before readings:
		// uploading a meter points its local readings at the server meter URL, so readings sent
		// afterwards carry that URL.
		if(Connectivity.isConnectedWifi() || Preferences.getMobileImageUpload()) {
			//upload images
			List<ImageMetaModel> images = persistence.getImagesToUpload();

			if(images != null && images.size() > 0) {
				List<BaseErrorModel> imageErrors = performUploadImages(webService, persistence, images);
				if(imageErrors != null) {
					errorList.addAll(imageErrors);
				}
			} else {
				DebugLog.i(TAG, "No images to upload!");
			}

			List<MeterModel> meters = persistence.getMetersToUpload();

			if(meters != null && meters.size() > 0) {
				List<BaseErrorModel> meterErrors = performUploadMeters(webService, persistence, meters);
				if(meterErrors != null) {
					errorList.addAll(meterErrors);
				}
			} else {
				DebugLog.i(TAG, "No meters to upload");
			}

			List<ReadingModel> readings = persistence.getReadingsToUpdate();

			if(readings != null && readings.size() > 0) {
				List<BaseErrorModel> readingErrors = performUploadReadings(webService, persistence, readings);
				if(readingErrors != null) {
					errorList.addAll(readingErrors);
				}
			} else {
				DebugLog.i(TAG, "No readings to upload");
			}
		}

		// Each helper returns null when nothing failed, hence the null checks before addAll.
		List<String> urlsToDelete = persistence.getAllDeleteUrls();
		if(urlsToDelete != null && urlsToDelete.size() > 0) {
			List<BaseErrorModel> deleteErrors = performUrlsToDelete(webService, persistence, urlsToDelete);
			if(deleteErrors != null) {
				errorList.addAll(deleteErrors);
			}
		} else {
			DebugLog.i(TAG, "No urls to delete");
		}
	}

	/**
	 * When the server's user hash equals the stored one, nothing is fetched. A missing stored hash
	 * makes every step wipe its local table and reload it in full; otherwise each step diffs by
	 * its own hash.
	 */
	private void synchronize(WebService webService, DatabaseService persistence) throws NetworkException {

		UserHashResponseGET userHashResponseGET = webService.getUserHash();
		String storedHash = Preferences.getString("user_hash");

		if(storedHash == null || !storedHash.equals(userHashResponseGET.getHash())) {
			// True only when no user hash has been stored yet.
			boolean startNewSynchronization = storedHash == null ? true : false;

			// Meters have no retry loop; their listing is not checked for hash changes between
			// pages.
			performMetersSynchronization(webService, persistence, startNewSynchronization);

			//a step is repeated while the server hash changes during paging
			while (true) {
				if (performReadingsSynchronization(webService,persistence, startNewSynchronization)) {
					break;
				}
			}

			// Same rule for reading requests: a false return restarts the step from the first
			// page.
			while (true) {
				if (performReadingRequestSynchronization(webService,persistence, startNewSynchronization)) {
					break;
				}
			}
			// Stored only after all three steps succeed; if one throws, the old hash stays and the
			// next pass does the work again.
			Preferences.setString(userHashResponseGET.getHash(), "user_hash");
			Preferences.setDataSetChanged(true);
		}
	}

	/**
	 * waits until a running DownloadImagesAsync has finished and starts a new instance of it.
	 */
	private void downloadImages(Context context) throws InterruptedException {
		//waiting for downloading task to finish
		while(DownloadImagesAsync.getInstance() != null && DownloadImagesAsync.getInstance().isRunning()) {
			// Polls every 50 ms on this background thread; an interrupt ends the wait and becomes
			// an error in doInBackground.
			Thread.sleep(50);
		}

		// A new task is created because an AsyncTask instance can be executed only once.
		DownloadImagesAsync downloadTask = new DownloadImagesAsync(context);
		try {
			// The thread pool lets the download run alongside other tasks instead of waiting
			// behind them on the default serial executor.
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch(IllegalStateException e) {
			// A failed start is only logged and adds nothing to the error list.
			Log.e(TAG, "Could not start DownloadImagesAsync async task", e);
		}
	}

	/**
	 * Runs on the main thread after doInBackground. Any non-empty list counts as failure,
	 * including one that holds only upload errors.
	 */
	@Override
	protected void onPostExecute(List<BaseErrorModel> errorModels) {
		super.onPostExecute(errorModels);
		isAlreadyUpdating = false;

		BaseActivity.setIndeterminateProgress(false);

		if(errorModels.size() == 0) {
			mListener.onSuccessSynchronization();
		} else {
			mListener.onFailureSynchronization(errorModels);
		}
	}

	/**
	 * Sends a DELETE for each stored URL and drops the local entry once the server answers.
	 * Returns null when every URL went through, otherwise one error per failed URL.
	 */
	private List<BaseErrorModel> performUrlsToDelete(WebService webService, DatabaseService persistence, List<String> urlsToDelete) {
		List<BaseErrorModel> errorModels = null;

		for(String url : urlsToDelete) {
			// Null or empty entries can't be sent, so they are only purged locally.
			if(url == null || url.isEmpty()) {
				//remove from db
				if(persistence.deleteDeleteUrl(url)) {
					DebugLog.d(TAG, "Local item deleted from database");
				}
				continue;
			}

			try {
				ReadingResponseDELETE deleteResponse = webService.deleteReading(url);
				// The entry is dropped only when the server returns a response. Otherwise it stays
				// for the next pass.
				if(deleteResponse != null) {
					if(persistence.deleteDeleteUrl(url)) {
						DebugLog.d(TAG, "Url successfully deleted");
					}
				}
			} catch(NetworkException e) {
				if(errorModels == null) {
					errorModels = new ArrayList<>();
				}

				e.printStackTrace();
				BaseErrorModel error = new BaseErrorModel();
				error.setErrorMessage(e.getMessage());
				errorModels.add(error);
			}
		}

		if(errorModels != null && errorModels.size() > 0) {
			Log.w(TAG, "There were some errors deleting readings!");
		} else {
			DebugLog.i(TAG, "All readings successfully deleted");
		}

		return errorModels;
	}

	/**
	 * Posts each reading and writes the server's version over the local row. Returns null when
	 * nothing failed, otherwise one error per reading that could not be sent.
	 */
	private List<BaseErrorModel> performUploadReadings(WebService webService, DatabaseService persistence, List<ReadingModel> readings) {
		List<BaseErrorModel> errorModels = null;

		for(ReadingModel reading : readings) {
			try {
				ReadingModel resultReading = null;
				try {
					ReadingResponsePOST readingResponsePOST = webService.postReading(reading);
					if(readingResponsePOST != null) {
						resultReading = readingResponsePOST.getReading();
					}
				} catch(DuplicateException e) {
					// A duplicate means the server already holds this reading, so the existing
					// item is fetched from the returned URL and used as the result.
					resultReading = webService.getReading(e.getDuplicateUrl());
				}

				if(resultReading != null) {
					// The local reading and the server's version are both passed, so the stored
					// row can be matched and then overwritten.
					if(persistence.updateReading(reading, resultReading)) {
						DebugLog.d(TAG, "Reading successfully updated");
					}
				}
			} catch(NetworkException e) {
				if(errorModels == null) {
					errorModels = new ArrayList<>();
				}

				//try again if image could not be uploaded before
				if(e.getLorlebexErrorStatus() == LorlebexErrorStatus.UNKNOWN) {

					List<BaseErrorModel> imageErrors;
					// The reading's image is uploaded again, together with the second-tariff image
					// when one is set; the reading is then posted once more, even if that image
					// upload reported errors.
					if(reading.getImageSecondTariffMeta() == null) {
						imageErrors = performUploadImages(webService, persistence, Collections.singletonList(reading.getImageMeta()));
					} else {
						imageErrors = performUploadImages(webService, persistence, Arrays.asList(reading.getImageMeta(), reading.getImageSecondTariffMeta()));
					}

					try {
						if(imageErrors != null && imageErrors.size() > 0) {
							Log.e(TAG, "Could not re-upload image(s)! Trying to re-upload reading nevertheless...");
						}

						ReadingModel resultReading = null;

						try {
							ReadingResponsePOST readingResponsePOST = webService.postReading(reading);
							if(readingResponsePOST != null) {
								resultReading = readingResponsePOST.getReading();
							}
						} catch(DuplicateException e2) {
							resultReading = webService.getReading(e2.getDuplicateUrl());
						}

						if(resultReading != null) {
							if(persistence.updateReading(reading, resultReading)) {
								DebugLog.d(TAG, "Reading successfully updated");
							}
						}
					} catch(NetworkException e2) {
						// When the second attempt also fails, the recorded error carries the
						// message of the first exception, not the second.
						Log.e(TAG, "Twice was not able to upload reading, giving up.", e2);

						Log.e(TAG, "First exception was: ", e);
						BaseErrorModel error = new BaseErrorModel();
						error.setErrorMessage(e.getMessage());
						errorModels.add(error);
					}

				} else {
					// Error statuses other than UNKNOWN are not retried.
					Log.e(TAG, "Could not upload reading", e);

					BaseErrorModel error = new BaseErrorModel();
					error.setErrorMessage(e.getMessage());
					errorModels.add(error);
				}
			}
		}

		if(errorModels != null && errorModels.size() > 0) {
			Log.w(TAG, "There were some errors uploading readings!");
		} else {
			DebugLog.i(TAG, "All readings successfully updated");
		}

		return errorModels;
	}

	/**
	 * Posts each image file by its local path, then stores the returned URL and download value on
	 * the given meta object and clears its local-changes flag before saving it. Returns null when
	 * nothing failed.
	 */
	private List<BaseErrorModel> performUploadImages(WebService webService, DatabaseService persistence, List<ImageMetaModel> images) {
		List<BaseErrorModel> errorModels = null;

		for(ImageMetaModel image : images) {
			try {
				ImageResponsePOST imageResponsePOST = webService.postImage(image.getImagePath());

				// A null response leaves the image unchanged and records no error.
				if(imageResponsePOST != null) {
					image.setImage(imageResponsePOST.getImageUrl());
					image.setImageDownload(imageResponsePOST.getImageDownload());
					image.setLocalChanges(false);

					if(persistence.updateImageMeta(image) > 0) {
						DebugLog.d(TAG, "Image successfully updated");
					}

				}
			} catch(NetworkException e) {
				if(errorModels == null) {
					errorModels = new ArrayList<>();
				}

				e.printStackTrace();
				BaseErrorModel error = new BaseErrorModel();
				error.setErrorMessage(e.getMessage());
				errorModels.add(error);
			}
		}

		if(errorModels != null && errorModels.size() > 0) {
			Log.w(TAG, "There were some errors uploading images!");
		} else {
			DebugLog.i(TAG, "All images successfully updated");
		}

		return errorModels;
	}

	private void performMetersSynchronization(WebService webService, DatabaseService persistence, boolean startNewSynchronization) throws NetworkException {
		String storedHash;
		if(startNewSynchronization) {
			// The local table is emptied before the fetch; if paging then throws, the user hash is
			// not stored, so the next pass runs a full reload again.
			persistence.deleteAllMeters();
			List<MeterModel> metersFromServer = getAllMetersFromServer(webService);
			persistence.insertMeters(metersFromServer);

		} else {
			MeterHashesResponseGET meterHashesResponseGET = webService.getMeterHashes();
			String serverHash = meterHashesResponseGET.getHash();
			storedHash = Preferences.getString("meter_hash");

			// All work is skipped while the stored meter hash equals the server's.
			if(storedHash == null || !storedHash.equals(serverHash)) {
				List<MeterModel> metersFromServer = getAllMetersFromServer(webService);

				List<MeterModel> localMeters = persistence.getMeters();

				List<MeterModel> metersToDelete = new ArrayList<>();
				List<MeterModel> metersToInsert = new ArrayList<>();
				List<MeterModel> metersToUpdate = new ArrayList<>();

				// Meters are matched by URL. Example: server A (hash 1) and B, local A (hash 0)
				// and C gives A for update, B for insert and C for deletion.
				for(MeterModel serverMeter : metersFromServer) {
					boolean meterExists = false;
					for(MeterModel localMeter : localMeters) {
						if(serverMeter.getUrl() != null && serverMeter.getUrl().equals(localMeter.getUrl())) {
							meterExists = true;

							// A server meter whose changed hash is null is never queued for
							// update.
							if(serverMeter.getChangedHash() != null && !serverMeter.getChangedHash().equals(localMeter.getChangedHash())) {
								metersToUpdate.add(serverMeter);
							}
							break;
						}
					}

					if(!meterExists) {
						metersToInsert.add(serverMeter);
					}
				}

				for(MeterModel localMeter : localMeters) {
					boolean meterExists = false;
					for(MeterModel serverMeter : metersFromServer) {
						if(serverMeter.getUrl() != null && serverMeter.getUrl().equals(localMeter.getUrl())) {
							meterExists = true;

							break;
						}
					}

					if(!meterExists) {
						metersToDelete.add(localMeter);
					}
				}

				persistence.updateMeters(metersToUpdate);
				persistence.insertMeters(metersToInsert);
				persistence.deleteMeters(metersToDelete);
				// The hash is stored only after all three database calls have run.
				Preferences.setString(meterHashesResponseGET.getHash(), "meter_hash");
			}

		}
	}

	/**
	 * Follows next links until one is null or empty, appending each page to the list returned by
	 * the first page rather than to a copy.
	 */
	private List<MeterModel> getAllMetersFromServer(WebService webService) throws NetworkException {
		MetersResponseGET metersFromServerResponse = webService.getMeters();
		List<MeterModel> metersFromServer = metersFromServerResponse.getResults();

		while(metersFromServerResponse.getNext() != null && !metersFromServerResponse.getNext().isEmpty()) {
			metersFromServerResponse = webService.getMeters(metersFromServerResponse.getNext());
			metersFromServer.addAll(metersFromServerResponse.getResults());
		}

		return metersFromServer;
	}

	/**
	 * Returns false only when the collection hash changes between pages of the hash listing, which
	 * makes synchronize start this step again; the full-reload path always returns true.
	 */
	private boolean performReadingsSynchronization(WebService webService, DatabaseService persistence, boolean startNewSynchronization) throws NetworkException {
		String storedHash;
		if(startNewSynchronization) {
			persistence.deleteAllReadings();

			ReadingsResponseGET readingsFromServerResponse = webService.getReadings();
			List<ReadingModel> readingsFromServer = new ArrayList<>(readingsFromServerResponse.getResults());

			while(readingsFromServerResponse.getNext() != null && !readingsFromServerResponse.getNext().isEmpty()) {
				readingsFromServerResponse = webService.getReadings(readingsFromServerResponse.getNext());
				readingsFromServer.addAll(readingsFromServerResponse.getResults());
			}

			persistence.insertReadings(readingsFromServer);
		} else {
			//get all reading hashes
			ReadingHashesResponseGET readingHashesResponse = webService.getReadingHashes();
			List<UrlHashModel> readingHashes = new ArrayList<>(readingHashesResponse.getResults());
			String newHash = readingHashesResponse.getHash();

			while(readingHashesResponse.getNext() != null && !readingHashesResponse.getNext().isEmpty()) {
				readingHashesResponse = webService.getReadingHashes(readingHashesResponse.getNext());
				// Every page must report the first page's collection hash. Example: page 1 reports
				// X and page 2 reports Y, so the partial list is dropped and false is returned.
				if(!newHash.equals(readingHashesResponse.getHash())) {
					return false;
				}
				readingHashes.addAll(readingHashesResponse.getResults());
			}

			storedHash = Preferences.getString("reading_hash");

			if(storedHash == null || !storedHash.equals(newHash)) {
				List<ReadingModel> localReadings = persistence.getReadings();

				// SyncHelper supplies the starting download and delete lists; the loop below adds
				// the pairs that readingNeedsUpdate flags.
				List<UrlHashModel> urlHashesForDownload = SyncHelper.getUrlHashesToDownloadForReadings(localReadings, readingHashes);
				List<ReadingModel> readingsToDelete = SyncHelper.getReadingsToDelete(localReadings, readingHashes);

				for(ReadingModel localReading : localReadings) {
					for(UrlHashModel readingHash : readingHashes) {
						// For each flagged pair, the local copy is queued for deletion and the
						// server entry for download, so it is replaced rather than edited.
						if(SyncHelper.readingNeedsUpdate(localReading, readingHash)) {
							urlHashesForDownload.add(readingHash);
							readingsToDelete.add(localReading);
						}
					}
				}

				if(readingsToDelete.size() > 0) {
					// Deletion runs before insertion, so a replaced reading's old and new copies
					// never exist side by side.
					persistence.deleteReadings(readingsToDelete);
				}

				if(urlHashesForDownload.size() > 0) {
					List<ReadingModel> readings = new ArrayList<>();

					for(UrlHashModel urlHash : urlHashesForDownload) {
						ReadingModel reading = webService.getReading(urlHash.getUrl());
						// Only a fetched reading whose changed hash equals the listed one is
						// inserted; any other is left out and the sync-needed flag is set instead.
						if(reading.getChangedHash().equals(urlHash.getHash())) {
							readings.add(reading);
						} else {
							//Vergleich hat nicht gepasst....
							Preferences.setSyncNeeded(true);
						}
					}

					persistence.insertReadings(readings);
				}

				// Equals newHash here, because every page was checked against it.
				Preferences.setString(readingHashesResponse.getHash(), "reading_hash");
			}
		}

		return true;
	}

	/**
	 * Posts each meter. On success, the server's version takes the local row id, the row is
	 * updated by the meter's old URL, and each of its readings is pointed at the server meter URL.
	 * Returns null when nothing failed.
	 */
	private List<BaseErrorModel> performUploadMeters(WebService webService, DatabaseService persistence, List<MeterModel> meters) {
		List<BaseErrorModel> errorModels = null;

		for(MeterModel meterToUpload : meters) {
			try {
				MeterModel serverMeter = webService.postMeter(meterToUpload);

				if(serverMeter != null) {

					// Readings are looked up by the local meter before its row is replaced.
					List<ReadingModel> oldReadings = persistence.getReadingsForMeter(meterToUpload);
					// Keeping the local id makes the update overwrite the same row instead of
					// adding one.
					serverMeter.setId(meterToUpload.getId());

					// Readings are repointed only when at least one meter row was updated.
					if(persistence.updateMeter(serverMeter, meterToUpload.getUrl()) > 0) {
						for(ReadingModel reading : oldReadings) {
							reading.setMeter(serverMeter.getUrl());
							persistence.updateReading(reading);
						}

						DebugLog.d(TAG, "Meter successfully updated");
					}

				}
			} catch(NetworkException e) {
				if(errorModels == null) {
					errorModels = new ArrayList<>();
				}

				e.printStackTrace();
				BaseErrorModel error = new BaseErrorModel();
				error.setErrorMessage(e.getMessage());
				errorModels.add(error);
			}
		}

		if(errorModels != null && errorModels.size() > 0) {
			Log.w(TAG, "There were some errors uploading meters!");
		} else {
			DebugLog.i(TAG, "All meters successfully updated");
		}

		return errorModels;
	}

	/**
	 * Mirrors the readings step for reading requests, with its own stored hash, the same page-hash
	 * check and the same false return.
	 */
	private boolean performReadingRequestSynchronization(WebService webService, DatabaseService persistence, boolean startNewSynchronization) throws NetworkException {
		String storedHash;
		if(startNewSynchronization) {
			persistence.deleteAllReadingRequests();

			ReadingRequestsResponseGET readingRequestsResponse = webService.getReadingRequests();
			List<ReadingRequestModel> readingRequestsFromServer = new ArrayList<>(readingRequestsResponse.getResults());

			while(readingRequestsResponse.getNext() != null && !readingRequestsResponse.getNext().isEmpty()) {
				readingRequestsResponse = webService.getReadingRequests(readingRequestsResponse.getNext());
				readingRequestsFromServer.addAll(readingRequestsResponse.getResults());
			}

			persistence.insertReadingRequests(readingRequestsFromServer);
		} else {
			//get all reading requests
			ReadingRequestHashesResponseGET readingRequestHashesResponse = webService.getReadingRequestHashes();
			List<UrlHashModel> readingRequestHashes = new ArrayList<>(readingRequestHashesResponse.getResults());

			String newHash = readingRequestHashesResponse.getHash();
			while(readingRequestHashesResponse.getNext() != null && !readingRequestHashesResponse.getNext().isEmpty()) {
				readingRequestHashesResponse = webService.getReadingRequestHashes(readingRequestHashesResponse.getNext());
				if(!newHash.equals(readingRequestHashesResponse.getHash())) {
					return false;
				}
				readingRequestHashes.addAll(readingRequestHashesResponse.getResults());
			}

			storedHash = Preferences.getString("reading_request_hash");

			if(storedHash == null || !storedHash.equals(newHash)) {
				List<ReadingRequestModel> localReadingRequests = persistence.getReadingRequests();

				List<UrlHashModel> urlHashesForDownload = SyncHelper.getUrlHashesToDownloadForReadingRequests(localReadingRequests, readingRequestHashes);
				List<ReadingRequestModel> requestsToDelete = SyncHelper.getReadingRequestsToDelete(localReadingRequests, readingRequestHashes);

				for(ReadingRequestModel localReadingRequest : localReadingRequests) {
					for(UrlHashModel readingRequestHash : readingRequestHashes) {
						if(SyncHelper.readingRequestNeedsUpdate(localReadingRequest, readingRequestHash)) {
							urlHashesForDownload.add(readingRequestHash);
							requestsToDelete.add(localReadingRequest);
						}
					}
				}

				if(requestsToDelete.size() > 0) {
					persistence.deleteReadingRequests(requestsToDelete);
				}

				if(urlHashesForDownload.size() > 0) {
					List<ReadingRequestModel> readingRequests = new ArrayList<>();

					for(UrlHashModel urlHash : urlHashesForDownload) {
						ReadingRequestModel request = webService.getReadingRequest(urlHash.getUrl());
						// A mismatching request is skipped and the sync-needed flag is set, as for
						// readings.
						if(request.getChangedHash().equals(urlHash.getHash())) {
							readingRequests.add(request);
						} else {
							Preferences.setSyncNeeded(true);
						}
					}

					persistence.insertReadingRequests(readingRequests);
				}

				Preferences.setString(readingRequestHashesResponse.getHash(), "reading_request_hash");

			}
		}
		return true;
	}

	/**
	 * Exactly one of these is called per pass, from onPostExecute on the main thread.
	 */
	public interface SynchronizationListener {
		void onSuccessSynchronization();

		void onFailureSynchronization(List<BaseErrorModel> errorModels);
	}
}
