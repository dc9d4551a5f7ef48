/*
 * Packs session logs into compressed, encrypted archives in the log directory and sends them to a
 * remote logs endpoint. restartLogging clears the system log buffer and starts a logcat child
 * process that writes into the current session log file. sendLog later renames that file to the
 * last-session name, encrypts it into a timestamped archive and, when the network is up, calls
 * uploadLogFiles. Uploads are PutFile tasks run on AsyncTask.THREAD_POOL_EXECUTOR, at most five
 * per call, and a file is deleted only after the server's JSON reply has a positive success value.
 * The static uploadService and loggingProcess are shared by all callers.
 */
package com.beltevik.lansator.util;

import android.os.AsyncTask;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.Compress;
import com.beltevik.lansator.CountlyEvents;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.GlobalConstants;
import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.PutFile;
import com.beltevik.lansator.PutFileListener;
import com.beltevik.lansator.SecurityUtils;
import com.beltevik.lansator.feed.RestApi;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils {


	private static final boolean VERBOSE = false;

	static final String TAG = LogUtils.class.getCanonicalName();

	/**
	 * Caps how many matching files one call of uploadLogFiles or uploadDbFiles hands to PutFile.
	 * With ten matching archives in the directory, the first five in listing order are started,
	 * the loop then breaks, and the rest wait for a later call.
	 */
	private static final int NUM_LOGS_TO_UPLOAD_AT_ONCE_LIMIT = 5;

	/**
	 * Single threaded executor for the upload of logs
	 */
	private static ExecutorService uploadService = Executors.newSingleThreadExecutor();

	/**
	 * logcat process started by the last restartLogging call
	 */
	private static Process loggingProcess;

	public static void logInflate(String msg) {
	}


	/**
	 * Zips inPath into the shared session zip file in the log directory, encrypts that zip with
	 * SecurityUtils.encryptPBE and writes IV, salt and ciphertext back to back to outPath. Returns
	 * false only when encryption or saving throws, because the zip and read steps run outside the
	 * try. The zip path is fixed, so two calls running at once would share the same intermediate
	 * file.
	 */
	public static boolean encryptFile(String inPath, String outPath) {
		boolean functionOK = true;

		String[] inFiles = new String[1];

		inFiles[0] = inPath;

		 Compress c = new Compress(inFiles, IOHelper.getLogDirectory()
		 + File.separator + GlobalConstants.g_SESSION_ZIP_FILE);
		 c.zip();

		byte[] dataFromFile = SecurityUtils.getBytesForFile(IOHelper
				.getLogDirectory()
				+ File.separator
				+ GlobalConstants.g_SESSION_ZIP_FILE);
		try {
			byte[] encryptedData = SecurityUtils.encryptPBE(dataFromFile);

			// Layout: IV, salt, encrypted data
			byte[] dataExportable = new byte[encryptedData.length
					+ SecurityUtils.getIV().length
					+ SecurityUtils.getSalt().length];
			// The array is sized to exactly the three parts, so the three puts fill it completely.
			// For example, a 16-byte IV, an 8-byte salt and 1000 bytes of ciphertext give 1024
			// bytes, with the ciphertext starting at offset 24.
			ByteBuffer buffer = ByteBuffer.wrap(dataExportable);
			buffer.put(SecurityUtils.getIV(), 0, SecurityUtils.getIV().length);
			buffer.put(SecurityUtils.getSalt(), 0,
					SecurityUtils.getSalt().length);
			buffer.put(encryptedData, 0, encryptedData.length);

			SecurityUtils.saveBytesToFile(outPath, dataExportable);

		} catch (Exception e) {
			DLog.printErrorWithStackTrace(e);
			functionOK = false;
		}
		return functionOK;
	}

	/**
	 * Same zip-then-encrypt steps as encryptFile, but the output always goes to the session
	 * encrypted file name in the log directory. Failures are only logged, so callers cannot tell
	 * whether the file was written.
	 */
	public static void encryptSessionFile(File lastSessionFile) {
		String[] inFiles = new String[1];

		inFiles[0] = lastSessionFile.toString();

		 Compress c = new Compress(inFiles, IOHelper.getLogDirectory()
		 + File.separator + GlobalConstants.g_SESSION_ZIP_FILE);
		 c.zip();

		byte[] dataFromFile = SecurityUtils.getBytesForFile(IOHelper
				.getLogDirectory()
				+ File.separator
				+ GlobalConstants.g_SESSION_ZIP_FILE);

		SecurityUtils securityUtils = new SecurityUtils();
		try {
			byte[] encryptedData = SecurityUtils.encryptPBE(dataFromFile);

			byte[] dataExportable = new byte[encryptedData.length
					+ SecurityUtils.getIV().length
					+ SecurityUtils.getSalt().length];
			ByteBuffer buffer = ByteBuffer.wrap(dataExportable);
			buffer.put(SecurityUtils.getIV(), 0, SecurityUtils.getIV().length);
			buffer.put(SecurityUtils.getSalt(), 0,
					SecurityUtils.getSalt().length);
			buffer.put(encryptedData, 0, encryptedData.length);

			String path = IOHelper.getLogDirectory() + File.separator + GlobalConstants.g_SESSION_ENCRYPTED_FILE;
			SecurityUtils.saveBytesToFile(path, dataExportable);

		} catch (Exception e) {
			DLog.printErrorWithStackTrace(e);
		}
	}

	/**
	 * Moves origFilePath into extDirectory under a name made of the current timestamp string
	 * followed by encrDestPathName. Returns that bare name, not a full path, whether or not
	 * renameTo succeeded.
	 */
	public static String renameAndTimestampFile(String extDirectory,
			String origFilePath, String encrDestPathName) {
		File file = new File(origFilePath);
		String timestamp = IOHelper.createTimestampString() + encrDestPathName;
		file.renameTo(new File(extDirectory, timestamp));
		return timestamp;
	}

	/**
	 * Starts a fresh session log. The file is emptied, any logcat process from an earlier call is
	 * destroyed, the log buffer is cleared and waited on, and a new logcat child then writes into
	 * the file.
	 */
	public static void restartLogging() {
		try {
			File currentSessionLogFile = new File(IOHelper.getLogDirectory()
					+ File.separator + GlobalConstants.g_SESSION_LOG_FILE);
			// createNewFile returns false when the file already exists. Deleting and recreating it
			// leaves an empty file, so the new session does not append to old content.
			if (!currentSessionLogFile.createNewFile()) {

				currentSessionLogFile.delete();
				currentSessionLogFile.createNewFile();

			}

			if (loggingProcess != null) {
				loggingProcess.destroy();
				loggingProcess = null;
			}
			String[] commands = {"logcat", "-c" };
			// waitFor blocks until the clear has finished, so the logcat started below does not
			// copy entries older than this restart.
			Runtime.getRuntime().exec(commands).waitFor();

			// Starts a separate logcat process that keeps appending to the file: verbose for the
			// com.beltevik.lansator tag, errors only for every other tag. A logcat started by an
			// earlier call is stopped above.
			String[] logCommands = new String[] { "logcat", "-f", currentSessionLogFile.getAbsolutePath(),
					"com.beltevik.lansator:V", "*:E" };
			// Kept so the next restartLogging can destroy it. If exec throws, the field stays null
			// from the reset above.
			loggingProcess = Runtime.getRuntime().exec(logCommands);
		} catch (IOException e) {
			DLog.printErrorWithStackTrace(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the interrupted waitFor cleared, so code further up
			// the stack can still see it.
			Thread.currentThread().interrupt();
			DLog.printErrorWithStackTrace(e);
		}
	}

	/**
	 * Encrypts the current session log into the session encrypted file. Then, if a session.magic
	 * file exists in the log directory, it uploads that file with a crash flag through PutFile
	 * with no listener, so nothing is deleted afterwards. Token, version number and uid come from
	 * AppController, and a rejected task makes the method return silently.
	 */
	public static void sendErrorLog() {

		File sessionFile = new File(IOHelper.getLogDirectory() + File.separator
				+ GlobalConstants.g_SESSION_LOG_FILE);

		if (sessionFile != null && sessionFile.exists()) {
			encryptSessionFile(sessionFile);

			File logCurrentFile = new File(IOHelper.getLogDirectory()
					+ File.separator + "session.magic");

			if (logCurrentFile != null && logCurrentFile.exists()) {

				String targetUrl = "https://www.logs-host.example/api/1.1/"
						+ "logs/?access_token=" + AppController.getInstance().getToken()
						+ "&id=" + AppController.getInstance().getVersionNumber()
						+ "&os=android&uid="
						+ AppController.getInstance().getUid();
				// The crash flag is always added here, whereas uploadLogFiles adds it only for
				// archives whose name contains crash.
				targetUrl = targetUrl + "&crash=1";

				PutFile putFile = new PutFile(
						logCurrentFile.toString(), targetUrl, null);


				try {
					putFile.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (RejectedExecutionException ree) {
					return;
				}

			} else {
				DLog.e("UploadFragment",
						"sendErrorLog: logFile does not exist!");
			}

		} else {
			DLog.e("UploadFragment",
					"sendErrorLog: sessionFile does not exist!");
		}

	}

	/*
	 * Session log processing
	 */
	public static void sendLog(boolean crash) {

		// Rotates the current session log: it is renamed to the last-session name and encrypted
		// into an archive named from the timestamp, prefixed with crash_ when crash is true.
		// uploadLogFiles is then triggered if AppController reports the network as available. When
		// no current session log exists, only a debug message is written.
		File curSessionFile = new File(IOHelper.getLogDirectory()
				+ File.separator + GlobalConstants.g_SESSION_LOG_FILE);
		if (curSessionFile.exists()) {

			String lastSessionLogPath = IOHelper.getLogDirectory()
					+ File.separator
					+ GlobalConstants.g_LAST_SESSION_LOG_FILE;
			File lastSessionFile = new File(lastSessionLogPath);

			// Cur session -> last session
			curSessionFile.renameTo(lastSessionFile);

			// Last session -> archived
			String targetPathName = "";
			// A crash archive name has crash_, the timestamp and an underscore before the archived
			// extension. uploadLogFiles later finds crash in the part before the extension and
			// adds the crash flag to its URL.
			if (crash == true) {
				targetPathName = IOHelper.getLogDirectory()
						+ File.separator + "crash"+"_"
						+ IOHelper.createTimestampString() + "_"
						+ GlobalConstants.g_LOGS_ARCHIVED_FILE_EXTENSION;
			} else {

				targetPathName = IOHelper.getLogDirectory()
						+ File.separator
						+ IOHelper.createTimestampString() + "_"
						+ GlobalConstants.g_LOGS_ARCHIVED_FILE_EXTENSION;
			}

			// encryptFile reads lastSessionLogPath, so the rename above must come first. Its
			// boolean result is ignored, and the upload step runs either way.
			encryptFile(lastSessionLogPath,targetPathName);

			if (AppController.getInstance().isNetworkAvailable()) {
				uploadLogFiles(IOHelper.getLogDirectory());
			}
		} else {
			DLog.d(TAG, "Previous session log file does not exist.");
		}

	}

	/**
	 * Records tilt flush start and end events with CountlyEvents and queues a task on the
	 * single-thread uploadService. That task scans logDirectory for files whose last extension
	 * matches the tilts archived extension. Up to five non-empty matches are sent to the crash
	 * logs endpoint; a reply with success above zero deletes the file and registers a success
	 * event, while any other success value registers a failure event. The end event is recorded as
	 * soon as the task is queued, not after the uploads run.
	 */
	public static void uploadDbFiles(final String logDirectory) {


		CountlyEvents.startTiltFlush();
		DLog.d(
				"FY_TILT_START_FLUSH",
				"");

		uploadService.submit(new Runnable() {

			@Override
			public void run() {


				// list returns null when the path is not a readable directory, and the task then
				// ends without uploading.
				String[] logDirFileList = new File(logDirectory).list();

				// Safety check
				if (logDirFileList == null) {
					return;
				}


				int uploadedFilesNum = 0;

				for (String logFileName : logDirFileList) {

					if (uploadedFilesNum < NUM_LOGS_TO_UPLOAD_AT_ONCE_LIMIT) {

						// The extension is the text after the last dot. A name with no dot yields
						// a dot followed by the whole name.
						String[] separated = logFileName.split("\\.");
						String extension = "." + separated[separated.length - 1];

						if (extension.equals(GlobalConstants.g_TILTS_ARCHIVED_FILE_EXTENSION.toString())) {

							final String filePathLog = logDirectory
									+ File.separator + logFileName;

							final File logCurrentFile = new File(filePathLog);
							if (logCurrentFile != null
									&& logCurrentFile.exists()
									&& logCurrentFile.length() > 0) {


								String targetUrl = "https://www.logs-host.example/api/1.4/"
										+ "logs/crash?access_token=" + AppController.getToken()
										+ "&key=" + RestApi.keyForWeb2(null);

								// The counter rises before the task is started, so a task the
								// executor rejects still counts toward the limit of five.
								uploadedFilesNum++;

								PutFile putFile = new PutFile(
										logCurrentFile.getAbsolutePath(), targetUrl, new PutFileListener() {

									@Override
									public void finishedUploadWithResult(boolean success) {
									}

									@Override
									public void onResponse(String response) {
										// A null response, text that is not JSON, or a reply
										// without an integer success field leaves the file in
										// place for a later call, and no event is registered.
										if (response != null) {
											try {
												JSONObject res = new JSONObject(
														response);
												if (res.getInt("success") > 0) {

													// Uploaded, remove the local copy
													File fileToDelete = new File(
															filePathLog);
													if (fileToDelete
															.exists()) {
														fileToDelete
																.delete();
													}

													CountlyEvents.registerTiltFileUploadSuccess();
													DLog.d(
															"FY_TILT_FILE_UPLOAD_SUCCESS",
															"");

												} else {

													CountlyEvents.registerTiltFileUploadFailed();
													DLog.d(
															"FY_TILT_FILE_UPLOAD_FAILED",
															"");

												}
											} catch (JSONException e) { }
										}
									}

									@Override
									public void onProgress(long progress,
														   long max) {
									}
								});

								try {
									putFile.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR);
								} catch (RejectedExecutionException ree) {
									DLog.printErrorWithStackTrace(ree);
								} catch (IllegalStateException ise) {
									DLog.printErrorWithStackTrace(ise);
								}


								// Registered after executeOnExecutor even when that call threw, so
								// the started count includes tasks that never ran.
								CountlyEvents.registerTiltFileUploadStarted();
								DLog.d(
										"FY_TILT_FILE_UPLOAD_STARTED",
										"");

							} else {
								DLog.d(TAG,
										"uploadDbFiles: sessionFile does not exist!");
							}

						}

					} else {
						break;
					}
				}
			}
		});

		CountlyEvents.endTiltFlush();
		DLog.d(
				"FY_TILT_END_FLUSH",
				"");


	}

	/**
	 * Runs on the caller's thread. It lists logDirectory, skips names with no dot, and for each
	 * non-empty file whose last extension equals the logs archived extension, builds a URL with
	 * token, key, version, uid and platform. A crash flag is added when the part before the
	 * extension contains crash. At most five files are started per call, and each PutFile deletes
	 * its file only when the server reply has a success value above zero.
	 */
	public static void uploadLogFiles(final String logDirectory) {

		// Enumerate all files in logDirectory
		String[] logDirFileList = new File(logDirectory).list();

		// Safety check
		if (logDirFileList == null) {
			return;
		}

		int uploadedFilesNum = 0;

		for (String logFileName : logDirFileList) {

			if (uploadedFilesNum < NUM_LOGS_TO_UPLOAD_AT_ONCE_LIMIT) {

				String extension = "";

				String[] separated = logFileName.split("\\.");

				// A name without a dot splits into one segment; without this check the length - 2
				// index below would be -1.
				if (separated.length < 2) {
					continue;
				}

				extension = "." + separated[separated.length - 1];

				// Example: crash_T_.log splits into crash_T_ and log, so the second-to-last
				// segment contains crash and the URL gets the crash flag.
				boolean isCrashLog = separated[separated.length - 2]
						.contains("crash");

				if (extension
						.equals(GlobalConstants.g_LOGS_ARCHIVED_FILE_EXTENSION
								.toString())) {

					final String filePathLog = logDirectory + File.separator
							+ logFileName;

					final File logCurrentFile = new File(filePathLog);
					if (logCurrentFile != null && logCurrentFile.exists()
							&& logCurrentFile.length() > 0) {

						String targetUrl = "https://www.logs-host.example/api/1.4/"
								+ "logs/?access_token=" + AppController.getToken()
								+ "&key=" + RestApi.keyForWeb2(null) + "&id="
								+ AppController.getInstance().getVersionNumber()
								+ "&os=android&uid="
								+ AppController.getInstance().getUid();
						if (isCrashLog)
							targetUrl = targetUrl + "&crash=1";
						// platform is fixed, so the platform parameter with the value universal is
						// always appended.
						String platform = "universal";
						if (!platform.equals(""))
							targetUrl = targetUrl + "&platform=" + platform;

						// Counted before execution, as in uploadDbFiles, so rejected tasks still
						// use up one of the five slots.
						uploadedFilesNum++;

						PutFile putFile = new PutFile(
								logCurrentFile.getAbsolutePath(), targetUrl,
								new PutFileListener() {

									@Override
									public void finishedUploadWithResult(boolean success) {
									}

									@Override
									public void onResponse(String response) {
										// Unlike uploadDbFiles, no analytics events are recorded
										// here. A failed or unparsable reply simply leaves the
										// file to be retried by the next call.
										if (response != null) {
											try {
												JSONObject res = new JSONObject(
														response);
												if (res.getInt("success") > 0) {

													// Uploaded, remove the local copy
													File fileToDelete = new File(
															filePathLog);
													if (fileToDelete
															.exists()) {
														fileToDelete
																.delete();
													}

												}
											} catch (JSONException e) {}
										}
									}

									@Override
									public void onProgress(long progress,
														   long max) {
									}
								});

						try {
							putFile.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
						} catch (RejectedExecutionException ree) {
							DLog.printErrorWithStackTrace(ree);
						} catch (IllegalStateException ise) {
							DLog.printErrorWithStackTrace(ise);
						}

					} else {
						DLog.d(TAG,
								"uploadDbFiles: sessionFile does not exist!");

					}

				}

			} else {
				break;
			}
		}

	}


}
