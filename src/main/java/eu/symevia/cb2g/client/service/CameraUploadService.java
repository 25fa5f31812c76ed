/*
 * Uploads photos, and videos unless the setting is PHOTOS, from the external media store one at a
 * time, in ascending media id order, starting after a last-uploaded id kept in the application
 * states. onStartCommand maps each intent action to start, cancel or a config handler. startUpload
 * checks settings, connection type and read permission, seeds the last id if needed, and launches
 * a WorkerThread. The worker queries the next item, runs an UploadTask on its own thread and joins
 * it, stores the item's id after each success, and loops until nothing newer remains. Progress and
 * outcome go out as broadcasts named by the EVENT_ and EXTRA_ constants; each finished upload also
 * starts the thumbnail and file key services.
 */
package eu.symevia.cb2g.client.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.util.DbUtils;
import eu.symevia.cb2g.client.util.FileUtils;
import eu.symevia.cb2g.rest.SdsResponseCode;

public class CameraUploadService extends Service {

	/**
	 * Actions accepted by onStartCommand; any other action throws.
	 */
	public static final String ACTION_START = "ch.djbobo.cb2g.action.START";
	public static final String ACTION_CANCEL = "ch.djbobo.cb2g.action.CANCEL";
	public static final String ACTION_CONFIG_CHANGE_UPLOAD_MOBILE = "ch.djbobo.cb2g.action.CONFIG_CHANGE_UPLOAD_MOBILE";
	public static final String ACTION_CONFIG_CHANGE_UPLOAD_FOLDER = "ch.djbobo.cb2g.action.CONFIG_CHANGE_UPLOAD_FOLDER";
	public static final String ACTION_CONFIG_CHANGE_UPLOAD_ID = "ch.djbobo.cb2g.action.CONFIG_CHANGE_UPLOAD_ID";

	/**
	 * Broadcast actions sent by the worker; every broadcast is a plain sendBroadcast with no
	 * target package.
	 */
	public static final String EVENT_STARTED = "ch.djbobo.cb2g.event.CAMERA_UPLOAD_STARTED";
	public static final String EVENT_PROGRESS = "ch.djbobo.cb2g.event.CAMERA_UPLOAD_PROGRESS";
	public static final String EVENT_FINISHED = "ch.djbobo.cb2g.event.CAMERA_UPLOAD_FINISHED";
	public static final String EVENT_FAILED = "ch.djbobo.cb2g.event.CAMERA_UPLOAD_FAILED";
	public static final String EVENT_CANCELED = "ch.djbobo.cb2g.event.CAMERA_UPLOAD_CANCELED";

	/**
	 * Extra keys: progress broadcasts carry name, sent and total bytes; failures carry the code's
	 * number, and the name only when a file was involved.
	 */
	public static final String EXTRA_FILE_NAME = "FILE_NAME";
	public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";
	public static final String EXTRA_BYTES_SEND = "BYTES_SEND";
	public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
	public static final String EXTRA_CONFIG_NEW_VALUE = "CONFIG_NEW_VALUE";

	private static final String LOG_TAG = CameraUploadService.class.getSimpleName();

	private SdsApplication mApplication;
	/**
	 * startUpload builds a new worker only when this is null or no longer alive; stopUpload
	 * interrupts it and then clears the field.
	 */
	private WorkerThread mWorkerThread;

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = (SdsApplication) getApplication();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// An intent without an action or with an unknown one throws, so every start of this
		// service must name one of the ACTION_ constants.
		final String action = intent.getAction();
		if (action == null) {
			throw new IllegalStateException("Action missing!");
		}
		switch (action) {
			case ACTION_START:
				startUpload();
				break;
			case ACTION_CANCEL:
				stopUpload();
				break;
			case ACTION_CONFIG_CHANGE_UPLOAD_MOBILE:
				// A missing extra reads as false, which makes the handler do nothing.
				boolean newState = intent.getBooleanExtra(EXTRA_CONFIG_NEW_VALUE, false);
				onConfigChangeUploadMobile(newState);
				break;
			case ACTION_CONFIG_CHANGE_UPLOAD_FOLDER:
				onConfigChangeUploadFolder();
				break;
			case ACTION_CONFIG_CHANGE_UPLOAD_ID:
				onConfigChangeUploadId();
				break;
			default:
				throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
		}
		// Not sticky, so the system does not restart the service with these commands; the stored
		// last id lets a later ACTION_START continue where it stopped.
		return START_NOT_STICKY;
	}

	/**
	 * Only the missing permission is reported as a failure; the disabled feature and the unwanted
	 * mobile connection return without any broadcast.
	 */
	private void startUpload() {
		// Do nothing if the feature is disabled
		if (!mApplication.getSettings().isCameraUploadEnabled()) {
			return;
		}
		// Do nothing if we have mobile connection, but don't want to use it
		if (mApplication.getConnectionType() == ConnectivityManager.TYPE_MOBILE && !mApplication.getSettings().isCameraUploadMobile()) {
			return;
		}
		// Do nothing if we don't have permission to read the photos/videos at this point
		if (!mApplication.hasReadExternalStoragePermission()) {
			broadcastFailed(SdsResponseCode.PERMISSION_NO_READ_EXTERNAL);
			return;
		}
		// Initialize the upload state if needed
		if (mApplication.getStates().getLastCameraUploadId() == -1) {
			// A stored id of -1 is seeded with the newest matching media id, so media that already
			// exists is skipped: if the newest id is 540, the first upload is the first item above
			// 540.
			int id = getLastPhotoVideoId(mApplication.getSettings().getCameraUploadItems());
			mApplication.getStates().setLastCameraUploadId(id);
		}
		// Start the next upload if no current upload is running
		if (mWorkerThread == null || !mWorkerThread.isAlive()) {
			Log.d(LOG_TAG, "Starting camera upload.");
			// The folder id is fixed when the worker is built, which is why a folder change
			// restarts it.
			mWorkerThread = new WorkerThread(mApplication.getSettings().getCameraUploadFolderId());
			mWorkerThread.start();
		}
	}

	private void stopUpload() {
		if (mWorkerThread != null && mWorkerThread.isAlive()) {
			Log.d(LOG_TAG, "Stopping camera upload.");
			// The interrupt makes the worker's join throw, which cancels the running task and
			// broadcasts EVENT_CANCELED; nulling the field lets the next start build a new worker
			// even before the old one has exited.
			mWorkerThread.interrupt();
			mWorkerThread = null;
		}
	}

	private void onConfigChangeUploadMobile(boolean isCameraUploadMobileEnabled) {
		// Turning mobile upload off does nothing here; the worker checks the connection after each
		// item and stops then.
		if (isCameraUploadMobileEnabled) {
			// User enable mobile upload, so (re)start the upload
			startUpload();
		}
	}

	private void onConfigChangeUploadFolder() {
		// Restarting builds a new worker that picks up the new folder id.
		stopUpload();
		startUpload();
	}

	private void onConfigChangeUploadId() {
		// Restarting cancels any running task, and the new worker queries from whatever last id is
		// stored now.
		stopUpload();
		startUpload();
	}

	/**
	 * Returns the highest id among external media of the selected types by sorting ids descending
	 * and reading the first row.
	 */
	private int getLastPhotoVideoId(SdsConstants.CameraUploadItems cameraUploadItems) {
		Uri uri = MediaStore.Files.getContentUri("external");
		String[] projection = { MediaStore.Files.FileColumns._ID };
		String mediaTypes;
		if (cameraUploadItems == SdsConstants.CameraUploadItems.PHOTOS) {
			mediaTypes = DbUtils.toSelectionString(new int[] { MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE });
		} else {
			mediaTypes = DbUtils.toSelectionString(new int[] { MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
					MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO });
		}
		String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + mediaTypes + ")";
		String sortOrder = MediaStore.Files.FileColumns._ID + " DESC";
		Cursor cursor = getContentResolver().query(uri, projection, selection, null, sortOrder);
		// With no rows or a null cursor the result is 0, so every matching item counts as new.
		int lastId = 0;
		if (cursor != null && cursor.moveToNext()) {
			lastId = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return lastId;
	}

	public void broadcastStarted() {
		Intent intent = new Intent(EVENT_STARTED);
		sendBroadcast(intent);
	}

	public void broadcastRunning(String fileName, long bytesSend, long bytesTotal) {
		Intent intent = new Intent(EVENT_PROGRESS);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		intent.putExtra(EXTRA_BYTES_SEND, bytesSend);
		intent.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
		sendBroadcast(intent);
	}

	/**
	 * This will fire when all camera uploads have been created.
	 */
	public void broadcastFinished() {
		Intent intent = new Intent(EVENT_FINISHED);
		sendBroadcast(intent);
	}

	public void broadcastCanceled() {
		Intent intent = new Intent(EVENT_CANCELED);
		sendBroadcast(intent);
	}

	/**
	 * Used when no file is involved, as with the missing read permission.
	 */
	public void broadcastFailed(SdsResponseCode sdsResponseCode) {
		Intent intent = new Intent(EVENT_FAILED);
		intent.putExtra(EXTRA_ERROR_CODE, sdsResponseCode.getNumber());
		sendBroadcast(intent);
	}

	public void broadcastFailed(String fileName, SdsResponseCode sdsResponseCode) {
		Intent intent = new Intent(EVENT_FAILED);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		intent.putExtra(EXTRA_ERROR_CODE, sdsResponseCode.getNumber());
		sendBroadcast(intent);
	}

	/**
	 * Runs the upload loop and also serves as the UploadTask callback, collecting a failure code
	 * that the loop reads after join returns.
	 */
	private class WorkerThread extends Thread implements UploadTask.Callback {

		private long mUploadFolderId;
		/**
		 * Set only by onTaskFailed and never cleared; once it holds a code, the loop broadcasts
		 * the failure and ends.
		 */
		private SdsResponseCode mErrorCode;

		public WorkerThread(long uploadFolderId) {
			mUploadFolderId = uploadFolderId;
		}

		@Override
		public void run() {
			// The photos-or-videos setting is read once per worker run, so a change takes effect
			// on the next worker.
			SdsConstants.CameraUploadItems uploadItems = mApplication.getSettings().getCameraUploadItems();
			UploadItem cameraUploadItem = getNextUploadItem(uploadItems);
			// Stop here if there is nothing to upload
			if (cameraUploadItem == null) {
				Log.d(LOG_TAG, "No photos/videos have been taken. Nothing to upload.");
				return;
			}
			// EVENT_STARTED is sent only when at least one item is waiting.
			broadcastStarted();
			while (cameraUploadItem != null) {
				// Create and run the task
				UploadTask task = new UploadTask(this, mApplication, 0, mUploadFolderId, cameraUploadItem.uri,
						1, "autorename", false);
				Thread uploadThread = new Thread(task);
				uploadThread.start();
				// Wait for the current upload to finish
				try {
					// The interrupt from stopUpload surfaces here as InterruptedException while
					// waiting.
					uploadThread.join();
				} catch (InterruptedException e) {
					// This thread has been canceled
					Log.d(LOG_TAG, "Upload of '" + cameraUploadItem.name + "' was canceled!");
					task.cancelTask();
					broadcastCanceled();
					return;
				}
				// Stop here if we have encountered an error
				if (mErrorCode != null) {
					broadcastFailed(cameraUploadItem.name, mErrorCode);
					return;
				}
				// Update the state
				updateCameraUploadState(cameraUploadItem);
				// Stop here if mobile upload is disabled and we are on a mobile connection
				if (mApplication.getConnectionType() == ConnectivityManager.TYPE_MOBILE && !mApplication.getSettings().isCameraUploadMobile()) {
					broadcastCanceled();
					return;
				}
				// Requerying each time picks up media added during the previous upload.
				cameraUploadItem = getNextUploadItem(uploadItems);
			}
			broadcastFinished();
		}

		/**
		 * Returns the item with the smallest id above the stored last id among the selected types,
		 * or null when none exists; with a stored id of 540 and matching ids 541 and 560, it
		 * returns 541, then 560 after the state is updated.
		 */
		private UploadItem getNextUploadItem(SdsConstants.CameraUploadItems cameraUploadItems) {
			UploadItem uploadItem = null;
			int lastId = mApplication.getStates().getLastCameraUploadId();
			Uri uri = MediaStore.Files.getContentUri("external");
			String[] projection = {
					MediaStore.Files.FileColumns._ID,
					MediaStore.Files.FileColumns.DATA,
					MediaStore.Files.FileColumns.DISPLAY_NAME,
					MediaStore.Files.FileColumns.MIME_TYPE,
					MediaStore.Files.FileColumns.SIZE };
			String mediaTypes;
			if (cameraUploadItems == SdsConstants.CameraUploadItems.PHOTOS) {
				mediaTypes = DbUtils.toSelectionString(new int[] { MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE });
			} else {
				mediaTypes = DbUtils.toSelectionString(new int[] { MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
						MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO });
			}
			String selection = MediaStore.Files.FileColumns._ID + " > " + lastId + " AND " + MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + mediaTypes + ")";
			String sortOrder = MediaStore.Files.FileColumns._ID + " ASC";
			Cursor cursor = getContentResolver().query(uri, projection, selection, null, sortOrder);
			if (cursor != null && cursor.moveToNext()) {
				// Column indexes follow the projection order: id, data path, display name, MIME
				// type, size.
				uploadItem = new UploadItem(
						cursor.getInt(0),
						ContentUris.withAppendedId(uri, cursor.getInt(0)),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getInt(4));
			}
			if (cursor != null) {
				cursor.close();
			}
			return uploadItem;
		}

		private void updateCameraUploadState(UploadItem cameraUploadItem) {
			mApplication.getStates().setLastCameraUploadId(cameraUploadItem.id);
		}

		@Override
		public void onTaskCreated(int uploadId, Uri inputUri) {
		}

		@Override
		public void onTaskStarted(int uploadId, Uri inputUri, long totalBytes) {
			Log.d(LOG_TAG, "Camera upload for '" + inputUri + "' started.");
		}

		@Override
		public void onTaskRunning(int uploadId, Uri inputUri, long read, long total) {
			// The file name is queried again on every progress callback.
			Log.d(LOG_TAG, "Camera upload for '" + inputUri + "' running. (" + read + "/" + total + ")");
			String fileName = queryFileName(inputUri);
			broadcastRunning(fileName, read, total);
		}

		@Override
		public void onTaskFinished(int uploadId, Uri inputUri, long nodeId, long contentSize, boolean isTakePhotoUpload) {
			Log.d(LOG_TAG, "Camera upload for '" + inputUri + "' completed.");
			// Create an thumbnail for this newly uploaded image
			createThumbnailForImage(nodeId, inputUri);
			// Create fileKeys
			createFileKeysForImage(nodeId);
		}

		@Override
		public void onTaskCanceled(int uploadId, Uri inputUri) {
			Log.d(LOG_TAG, "Camera upload for '" + inputUri + "' canceled.");
		}

		@Override
		public void onTaskFailed(int uploadId, Uri inputUri, SdsResponseCode errorCode) {
			Log.d(LOG_TAG, "Camera upload for '" + inputUri + "' failed. (" + errorCode.getNumber() + ")");
			mErrorCode = errorCode;
		}

		/**
		 * Falls back to the last path segment of the URI when the query throws SecurityException,
		 * returns no row or yields a null name.
		 */
		private String queryFileName(Uri inputUri) {
			// Query the file name
			String fileName = null;
			try {
				Cursor cursor = mApplication.getContentResolver().query(inputUri, new String[] { MediaStore.Files.FileColumns.DISPLAY_NAME }, null, null, null);
				if (cursor != null && cursor.moveToNext()) {
					fileName = cursor.getString(0);
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (SecurityException e) {
				Log.e(LOG_TAG, String.format("Reading URI '%s' failed! (%s)", inputUri, e));
				fileName = FileUtils.getFileNameFromPath(inputUri.getLastPathSegment());
			}
			// Extract the file name from its path if the query fails
			if (fileName == null) {
				fileName = FileUtils.getFileNameFromPath(inputUri.getLastPathSegment());
			}
			return fileName;
		}

		/**
		 * Creates a thumbnail for the newly uploaded photo.
		 */
		private void createThumbnailForImage(long nodeId, Uri inputUri) {
			Intent intent = new Intent(CameraUploadService.this, ThumbnailService.class);
			intent.setAction(ThumbnailService.ACTION_CREATE_FROM_URI);
			intent.putExtra("NODE_ID", nodeId);
			intent.setData(inputUri);
			startService(intent);
		}

		/**
		 * Starts the file key creation for the newly uploaded photo.
		 */
		private void createFileKeysForImage(long nodeId) {
			Intent intent = new Intent(CameraUploadService.this, FileKeyCreatorService.class);
			intent.setAction(FileKeyCreatorService.ACTION_CREATE);
			intent.putExtra("NODE_ID", nodeId);
			startService(intent);
		}
	}

	/**
	 * Holds the columns of one media store row read by getNextUploadItem.
	 */
	private static class UploadItem {

		public Integer id;
		public Uri uri;
		public String path;
		public String name;
		public String type;
		public int size;

		public UploadItem(Integer id, Uri uri, String path, String name, String type, int size) {
			this.id = id;
			this.uri = uri;
			this.path = path;
			this.name = name;
			this.type = type;
			this.size = size;
		}
	}
}
