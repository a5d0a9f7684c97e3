/*
 * Talks to a remote HTTP service from Android background tasks: it checks an app registration,
 * looks up the latest headset software, downloads a software image and uploads a local usage log.
 * Results reach a Listener on the UI thread through each task's onPostExecute, and a null result
 * means the request failed. One shared instance is built from a Context; construction starts the
 * upload of any log left by appendLogEntry, and a successful upload deletes it. Each check or
 * download cancels the earlier task of its kind and starts a new one with the current listener.
 * downloadUpdate expects a SoftwareInfo from an update check, since it reuses that info's URL and
 * declared size.
 */
package com.gn.intelligentheadset.gninternal.impl.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.gn.intelligentheadset.gninternal.impl.AppInfo;
import com.gn.intelligentheadset.gninternal.impl.HeadsetDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudClient {

	private static final class Constants {
		static final String TAG = CloudClient.class.getSimpleName();
		private static final int RETRY_LIMIT = 3;
		static final boolean DEBUG_ENABLED = false;
		static final boolean VERBOSE_ENABLED = false;
		static final boolean STRICT_MODE = false;
		static final boolean LEGACY_MODE = false;
		static final boolean TEST_MODE = false;
	}

	/**
	 * Every callback has an empty default, so a subclass overrides only the ones it needs; each
	 * receives null when its request failed.
	 */
	public static abstract class Listener {
		public void onRegistrationResult(RegistrationResult result) {
		}

		public void onUpdateInfo(SoftwareInfo updateInfo) {
		}

		public void onDownloaded(byte[] updateData, String url) {
		}
	}

	//-------------------------------------------------------------------------------------

	public static class RegistrationResult {
		public final boolean found;
		public final boolean status;

		/**
		 * found is true only when the response's "found" is 1, and status only when its "status"
		 * is -1; absent keys count as 0, so both are false.
		 */
		RegistrationResult(boolean f, boolean s) {
			found = f;
			status = s;
		}
	}

	//-------------------------------------------------------------------------------------

	// software update info parsed from the server's JSON response
	public static class SoftwareInfo {

		private String hardwareId;
		private boolean hardwareMatched;
		private int buildNumber;
		private boolean prerelease;
		private String url;
		private long fileSize;
		private Date fileDate;
		private boolean valid;

		/**
		 * Fields are filled in order until the first exception, so a failed parse can leave some
		 * fields set while valid stays false; a missing "software" object throws JSONException and
		 * also ends as invalid.
		 */
		SoftwareInfo(JSONObject root) {
			boolean ok = false;

			try {
				hardwareId = root.optString("hw", null);
				hardwareMatched = root.optBoolean("hw_matched", false);

				JSONObject swRoot = root.getJSONObject("software");

				buildNumber = swRoot.optInt("buildnumber", -1);
				prerelease = swRoot.optBoolean("prerelease", false);
				url = swRoot.optString("url", null);
				fileSize = swRoot.optLong("filesize", -1);
				String fileDateStr = swRoot.optString("filedate", "");
				// Uses the default locale; kk is the hour 1–24 and z a zone name. A missing
				// filedate parses "" and throws ParseException, so a date that cannot be read
				// makes the info invalid even if every other field is good.
				SimpleDateFormat sdft = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ssz");
				fileDate = sdft.parse(fileDateStr);

                ok = (buildNumber >= 0 && (hardwareId != null && !hardwareId.isEmpty()) &&
                      (url != null && !url.isEmpty()) && fileSize > 0);

			} catch (IllegalArgumentException e) {
			} catch (JSONException e) {
			} catch (ParseException e) {
			}

			valid = ok;
		}

		public int getBuildNumber() {
			return buildNumber;
		}

		public String getHardwareId() {
			return hardwareId;
		}

		public boolean isPrerelease() {
			return prerelease;
		}

		public boolean isHardwareMatched() {
			return hardwareMatched;
		}

		public String getUrl() {
			return url;
		}

		public Date getFileDate() {
			return fileDate;
		}

		public long getFileSize() {
			return fileSize;
		}

		public boolean isValid() {
			return valid;
		}
	}

	//-------------------------------------------------------------------------------------

	private class RegistrationTask extends AsyncTask<String, Void, RegistrationResult> {

		private Listener listener;

		public void setListener(Listener listener) {
			this.listener = listener;
		}

		/**
		 * params[0] is the API key and params[1] the app id; only the key is URL-encoded, and the
		 * app id goes into the query as given.
		 */
		private RegistrationResult fetchRegistration(String... params) {

			try {
				// params: [0] api key; [1] application id

				if (params.length < 2) {
					return null;
				}

				String urlStr = String.format(baseUrl() + "/ws/checkreg.php" +
						"?appid=%s&apikey=%s", params[1], URLEncoder.encode(params[0], "UTF-8"));
				URL url = new URL(urlStr);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.connect();

				InputStreamReader reader = new InputStreamReader(conn.getInputStream());
				StringBuilder out = new StringBuilder("");
				char buffer[] = new char[1024];
				int readCnt;

				// Stops at the first read that returns no characters; at end of stream read
				// returns -1.
				do {
					readCnt = reader.read(buffer);
					if (readCnt > 0) {
						out.append(buffer, 0, readCnt);
					}
				} while (readCnt > 0);

				conn.disconnect();

				JSONObject jsonRoot = new JSONObject(out.toString());
				return new RegistrationResult(jsonRoot.optInt("found", 0) == 1,
						jsonRoot.optInt("status", 0) == -1);

			} catch (MalformedURLException e) {

			} catch (IOException e) {

			} catch (JSONException e) {

			}

			return null;
		}

		/**
		 * checkRegistration clears the listener of a task it replaces, so a result that arrives
		 * late from that task is dropped.
		 */
		protected void deliverResult(RegistrationResult result) {
			if (listener != null) {
				listener.onRegistrationResult(result);
			}
		}

		@Override
		protected RegistrationResult doInBackground(String... params) {
			return fetchRegistration(params);
		}

		@Override
		protected void onPostExecute(RegistrationResult registrationResult) {
			deliverResult(registrationResult);
		}
	}

	//-------------------------------------------------------------------------------------

	private class UpdateCheckTask extends AsyncTask<UpdateQuery, Void, SoftwareInfo> {

		private Listener listener;

		/**
		 * Installs the shared authenticator as the process-wide default, which is what lets
		 * HttpURLConnection answer the server's login challenge.
		 */
		public UpdateCheckTask() {
			super();
			Authenticator.setDefault(cloudAuthenticator);
		}

		public void setListener(Listener listener) {
			this.listener = listener;
		}

		private SoftwareInfo fetchUpdateInfo(UpdateQuery... params) {

			try {
				String baseUrl = baseUrl() + "/downloads/ihs/latestihssw.php";
				String fetchUrl = "";

				// Parameters are joined with ? first and & after, e.g. a query with debug on,
				// hardware id "A1" and headset id "x y" gives "?debug&hw=A1&hsid=x+y".
				if (params != null && params.length > 0 && params[0] != null) {

					if (params[0].debugMode) {
						fetchUrl += fetchUrl.isEmpty() ? "?" : "&";
						fetchUrl += "debug";
					}
					if (params[0].hardwareId != null && !params[0].hardwareId.isEmpty()) {
						fetchUrl += fetchUrl.isEmpty() ? "?" : "&";
						fetchUrl += "hw=" + URLEncoder.encode(params[0].hardwareId, "UTF-8");
					}
					if (params[0].headsetId != null && !params[0].headsetId.isEmpty()) {
						fetchUrl += fetchUrl.isEmpty() ? "?" : "&";
						fetchUrl += "hsid=" + URLEncoder.encode(params[0].headsetId, "UTF-8");
					}
				}

				URL url = new URL(baseUrl + fetchUrl);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.connect();

				InputStreamReader reader = new InputStreamReader(conn.getInputStream());
				StringBuilder out = new StringBuilder("");
				char buffer[] = new char[1024];
				int readCnt;

				do {
					readCnt = reader.read(buffer);
					if (readCnt > 0) {
						out.append(buffer, 0, readCnt);
					}
				} while (readCnt > 0);

				conn.disconnect();

				JSONObject jsonRoot = new JSONObject(out.toString());
				// A response without a "software" object, or with one that fails SoftwareInfo's
				// checks, yields null.
				if (jsonRoot.has("software")) {
					SoftwareInfo swUp = new SoftwareInfo(jsonRoot);
					return swUp.isValid() ? swUp : null;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void deliverResult(SoftwareInfo updateInfo) {
			if (listener != null) {
				listener.onUpdateInfo(updateInfo);
			}
		}

		@Override
		protected SoftwareInfo doInBackground(UpdateQuery... params) {
			return fetchUpdateInfo(params);
		}

		@Override
		protected void onPostExecute(SoftwareInfo swUp) {
			deliverResult(swUp);
		}
	}

	//-------------------------------------------------------------------------------------

	private class DownloadTask extends AsyncTask<Object, Integer, byte[]> {

		private Listener listener;
		private String url;

		public DownloadTask() {
			super();
			Authenticator.setDefault(cloudAuthenticator);
		}

		public void setListener(Listener listener) {
			this.listener = listener;
		}

		/**
		 * params[0] must be a String URL and params[1] a Long size. The buffer is sized exactly to
		 * the declared size and the body must fill it.
		 */
		private byte[] download(Object... params) {

			try {
				// params:
				// [0] String url
				// [1] Long fileSize (to allocate buffer)

				if (params == null || params.length <= 1 || params[0] == null || params[1] == null ||
						!(params[0] instanceof String) || !(params[1] instanceof Long)) {
					return null;
				}

				// Stored before the checks that follow, so deliverResult can report the URL even
				// when the download fails; it stays null only when the parameters are rejected.
				url = (String) params[0];
				URL dlUrl = new URL(url);
				long fileSize = (Long) params[1];
				// A Java array cannot be longer than Integer.MAX_VALUE, so a declared size of
				// 3,000,000,000 is rejected here instead of being truncated by the cast.
				if (fileSize <= 0 || fileSize > Integer.MAX_VALUE) {
					return null;
				}
				int bufferSize = (int) fileSize;
				byte[] dlBuffer;
				try {
					dlBuffer = new byte[bufferSize];
				} catch (OutOfMemoryError e) {
					return null;
				}

				HttpURLConnection conn = (HttpURLConnection) dlUrl.openConnection();
				conn.setRequestMethod("GET");
				conn.connect();

				InputStream is = conn.getInputStream();
				int readCnt, index = 0, remaining = bufferSize;

				// Once remaining reaches 0, read is asked for 0 bytes and returns 0, which ends
				// the loop; bytes beyond the declared size are never read.
				do {
					readCnt = is.read(dlBuffer, index, remaining);
					if (readCnt > 0) {
						index += readCnt;
						remaining -= readCnt;
					}
				} while (readCnt > 0);

				conn.disconnect();

				// a connection that ends before the declared size leaves no image
				return remaining == 0 ? dlBuffer : null;

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected byte[] doInBackground(Object... params) {
			return download(params);
		}

		protected void deliverResult(byte[] data) {
			if (listener != null) {
				listener.onDownloaded(data, url);
			}
		}

		@Override
		protected void onPostExecute(byte[] data) {
			deliverResult(data);
		}
	}

	//-------------------------------------------------------------------------------------

	private static class LogUploadTask extends AsyncTask<File, Integer, Void> {

		/**
		 * Sends the log file's raw bytes as a POST body in 1024-byte chunks. The file is deleted
		 * only on HTTP 200, so entries from a failed upload stay for the next attempt.
		 */
		protected Void uploadLog(File... files) {
			if (files[0].exists() && files[0].length() > 0 && files != null) {
				try {
					if (files.length > 0) {
						HttpURLConnection connection = (HttpURLConnection)
								new URL(baseUrl() + "/ws/logdata.php").openConnection();
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.connect();

						FileInputStream fis = new FileInputStream(files[0]);
						OutputStream os = connection.getOutputStream();

						byte[] buffer = new byte[1024];
						int readCnt;

						while ((readCnt = fis.read(buffer)) > 0) {
							os.write(buffer, 0, readCnt);
						}

						os.flush();
						os.close();
						fis.close();

						// The status is read only after the body has been written and the stream
						// closed, so it reflects the whole upload.
						int responseCode = connection.getResponseCode();

						connection.disconnect();

						if (responseCode == 200) {
							// successfully uploaded
							files[0].delete();
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected Void doInBackground(File... files) {
			return uploadLog(files);
		}
	}

	//-------------------------------------------------------------------------------------

	/**
	 * The cloud's address; the system property ihs.cloud.url, read as each request is built,
	 * points it elsewhere.
	 */
	static String baseUrl() {
		return System.getProperty("ihs.cloud.url", "https://api.vendor.example");
	}

	/**
	 * The cloud's account, offered only to a server at the cloud's own address; the system
	 * property ihs.cloud.password, read when a server asks, sets its password.
	 */
	private static final Authenticator cloudAuthenticator = new Authenticator() {
		protected PasswordAuthentication getPasswordAuthentication() {
			URL url = getRequestingURL();
			// The trailing slash makes the prefix test match the whole base host; a URL formed by
			// the base address with ".other" appended does not start with the base followed by
			// "/", so it gets no credentials.
			if (getRequestorType() != RequestorType.SERVER || url == null
					|| !url.toString().startsWith(baseUrl() + "/")) {
				return null;
			}
			return new PasswordAuthentication("apiuser",
					System.getProperty("ihs.cloud.password", "YOUR_API_PASSWORD").toCharArray());
		}
	};

	private Listener listener = null;
	private RegistrationTask registrationTask = null;
	private UpdateCheckTask updateTask = null;
	private DownloadTask downloadTask = null;

	private File logFile = null;
	private String packageName = null;

	//
	// Singleton pattern
	//
	private static CloudClient instance = null;

	/**
	 * Uses the application context so the instance does not hold the caller's context. The log
	 * lives in the app's internal files directory, and whatever it holds at construction is queued
	 * for upload.
	 */
	private CloudClient(Context context) {
		packageName = context.getApplicationContext().getPackageName();

		logFile = new File(context.getApplicationContext().getFilesDir(), "ihslog.txt");
		new LogUploadTask().execute(logFile);
	}

	/**
	 * The context is used only on the call that creates the instance; later calls ignore it.
	 */
	public static CloudClient getInstance(Context context) {
		if (instance == null) {
			instance = new CloudClient(context);
		}

		return instance;
	}

	/**
	 * Only clears the shared reference; tasks already running go on, and the next getInstance
	 * builds a new instance, which starts another log upload.
	 */
	public void release() {
		instance = null;
	}

	/**
	 * Only a running registration task is given the new listener; running update and download
	 * tasks keep the listener they started with.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;

		if (registrationTask != null) {
			registrationTask.setListener(listener);
		}
	}

	/**
	 * The listener is detached before cancelling, so the replaced task cannot deliver a result.
	 * The arguments go in the order fetchRegistration reads them: key first, then app id.
	 */
	public void checkRegistration(String apiKey, String appId) {
		if (registrationTask != null) {
			registrationTask.setListener(null);
			registrationTask.cancel(true);
			registrationTask = null;
		}

		registrationTask = new RegistrationTask();
		registrationTask.setListener(this.listener);
		registrationTask.execute(apiKey, appId);
	}

	/**
	 * As with registration, the old task is detached and cancelled before a new one starts with
	 * the current listener.
	 */
	public void checkForUpdate(UpdateQuery query) {
		if (updateTask != null) {
			updateTask.setListener(null);
			updateTask.cancel(true);
		}

		updateTask = new UpdateCheckTask();
		updateTask.setListener(this.listener);
		updateTask.execute(query);
	}

	/**
	 * The size is boxed to a Long, which is the type DownloadTask checks for in its second
	 * parameter.
	 */
	public void downloadUpdate(SoftwareInfo updateInfo) {
		if (downloadTask != null) {
			downloadTask.setListener(null);
			downloadTask.cancel(true);
		}

		downloadTask = new DownloadTask();
		downloadTask.setListener(this.listener);
		downloadTask.execute(updateInfo.url, updateInfo.fileSize);
	}

	/**
	 * Appends one line per call: package;epoch seconds;name;hour;minute; then an optional
	 * position, then key=value pairs ending in ';' except the last. For example, a time of
	 * 1,234,567 ms is written as 1234. The file is opened in append mode and closed on each call.
	 */
	public void appendLogEntry(HeadsetDevice device) {
		Date now = new Date();
		StringBuffer message = new StringBuffer();

		message.append(packageName);
		message.append(";");
		message.append(now.getTime() / 1000);
		message.append(";");
		message.append(device.getName2());
		message.append(";");
		message.append(device.getAudioState().hourField);
		message.append(";");
		message.append(device.getAudioState().minuteField);
		message.append(";");

		if (device.getSensorPack().getGPSSignalIndicator() > 0) {
			// Written only while the GPS signal indicator is above 0. Locale.US keeps '.' as the
			// decimal mark, so the ',' between latitude and longitude stays unambiguous; %f gives
			// six decimals.
			message.append(String.format(Locale.US, "pos=%f,%f;", device.getSensorPack().getLatitude(), device.getSensorPack().getLongitude()));
		}

		message.append(String.format("tgcal=%d;", device.getAudioState().gyroCalibrationTime));
		message.append(String.format("magd=%d;", device.getAudioState().statusField));
		message.append(String.format("maxheap=%d;", device.getAudioState().maxHeap));
		message.append(String.format("failedheapallocs=%d;", device.getAudioState().failedHeapAllocs));
		message.append(String.format("tcompassync=%d;", device.getAudioState().compassSyncTime));
		message.append(String.format("sdkver=%s;", AppInfo.VERSION_NAME));
		message.append(String.format("hsver=%s;", device.getSoftwareRevision()));
		message.append("os=Android;");
		message.append(String.format("osver=%s;", Build.VERSION.RELEASE));
		message.append(String.format("device=%s;", Build.MANUFACTURER + " " + Build.MODEL));
		message.append(String.format("btrestarts=%d", device.getReconnectCount()));
		message.append("\n");

		try (FileWriter writer = new FileWriter(logFile, true)) {
			writer.append(message.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
