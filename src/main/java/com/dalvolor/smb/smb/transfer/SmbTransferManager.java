/*
 * Lists, searches, deletes, downloads and uploads files on SMB shares through jcifs, doing the
 * network work on AsyncTasks or plain threads and reporting through listener interfaces. Listing,
 * deleting, search and downloadFiles answer from onPostExecute on the main thread. Recursive
 * folder transfers count each batch, folder and file when it starts (countFileDownLoad,
 * countFileCopy) and count finishes in DownloadCounter or CopyCounter; success fires when the two
 * counts meet. Static cancel and failure flags are shared by every instance and are polled inside
 * the copy loops. Search tasks share searchResults and the countStart/countFinish pair, which
 * decides which task delivers.
 */
package com.dalvolor.smb.smb.transfer;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.dalvolor.smb.smb.model.SMBAccount;
import com.dalvolor.smb.smb.model.SMBFile;
import com.dalvolor.smb.smb.model.SMBFileResponse;
import com.dalvolor.smb.smb.model.SmbDirectory;
import com.dalvolor.smb.smb.model.SmbItem;
import com.dalvolor.smb.smb.model.SmbNodeTypes.DirectoryNode;
import com.dalvolor.smb.smb.model.SmbNodeTypes.FileNode;
import com.dalvolor.smb.smb.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class SmbTransferManager {
	public static final String TAG = SmbTransferManager.class.getSimpleName();

	/**
	 * Shared by every task of one searchFiles run on this instance: each match is appended here,
	 * and every task returns this same list.
	 */
	public ArrayList<SMBFile> searchResults = new ArrayList<SMBFile>();

	/**
	 * downloadFailed and copyFailed are only ever set to true in this class; SMBProxy clears them
	 * with the cancel flags when a new transfer starts. While any of them is true, new folder
	 * transfers stop at their first check.
	 */
	public static boolean cancelDownload = false;
	public static boolean cancelCopy = false;
	public static boolean downloadFailed = false;
	public static boolean copyFailed = false;
	/**
	 * Static, so a failure in any list task on any instance can be seen by any later
	 * onPostExecute; cleared only after onError is sent.
	 */
	public static boolean listFailed = false;
	/**
	 * Search bookkeeping: countStart counts the search's own folder (hence 1) plus each subfolder
	 * queued; countFinish counts tasks done. Delivery happens when they are equal.
	 */
	public int countStart = 1;
	public int countFinish = 0;
	
	public CopyListener copyListener;
	
	/**
	 * Starts counted for the current download, raised under downloadCounter's lock and compared
	 * with DownloadCounter.finishedCount; cancel and failure paths reset it to 0.
	 */
	private int countFileDownLoad = 0;
	/**
	 * Holds only the most recently started file thread; each downloadFile call replaces it.
	 */
	private Thread downloadThread = null;
	private DownloadCounter downloadCounter = new DownloadCounter();
	
	/**
	 * Upload counterpart of countFileDownLoad, compared with CopyCounter.finishedCount.
	 */
	private int countFileCopy = 0;
	private Thread copyThread = null;
	private CopyCounter copyCounter = new CopyCounter();
	
	/**
	 * Static, so the listener set through any instance receives transfer events from all
	 * instances.
	 */
	public static TransferListener sTransferListener;
	public static SearchListener sSearchListener;

	/**
	 * Receives the result of listRootFolder or listServerFiles on the main thread.
	 */
	public interface ListListener {
		
		public void onResult(ArrayList<SMBFile> results);

		public void onError(String message);
	}
	/**
	 * Used by uploads; callbacks can arrive on a worker thread, on the main thread via a Handler,
	 * and a cancel is reported as onError("Cancel").
	 */
	public interface CopyListener {
		public void onSuccess(String message);
		public void onError(String message);
	}
	/**
	 * Answers downloadFiles on the main thread; onResult gets the local copies.
	 */
	public interface DownloadListener {
		public void onResult(List<SMBFile> results);

		public void onError(String message);
	}

	/**
	 * Used by downloadEntries and its folder and file helpers; onSuccess may come from a worker
	 * thread or from a Handler on the main thread, and onCancel only from downloadFile.
	 */
	public interface TransferListener {
		public void onSuccess(String message);

		public void onError(String message);

		public void onCancel(String message);
	}

	/**
	 * Receives true only when every path in deleteFiles was deleted without an exception.
	 */
	public interface DeleteListener {
		public void onResult(boolean result);
	}

	private ListListener listListener;
	
	private DeleteListener deleteListener;
	private DownloadListener downloadListener;
	
	/**
	 * searchFiles only ever passes 1 to onError, when the starting folder cannot be read.
	 */
	public interface SearchListener {
		public void onResult(List<SMBFile> results);

		public void onError(int requestCode);
	}

	public void listRootFolder(final SMBAccount account) {
		new AsyncTask<Void, Void, ArrayList<SMBFile>>() {
			@Override
			protected ArrayList<SMBFile> doInBackground(Void... params) {
				ArrayList<SMBFile> items = new ArrayList<SMBFile>();
				try {
					String username = account.getUserName();
					String password = account.getPassword();

					// Empty user name or password are handed to NtlmPasswordAuthentication as null
					// rather than as empty strings.
					String domain = "";
					String user = null;
					String pass = null;

					if (FileUtils.isEmpty(username)) {
						user = null;
					} else
						user = username;

					if (FileUtils.isEmpty(password)) {
						pass = null;
					} else
						pass = password;

					String urlPath = "";

					String rootFolderName = account.getRootFolderName();
					if (rootFolderName == null || rootFolderName.length() <= 0) {
						urlPath = "smb://" + account.getServerAddress() + File.separator;
					} else {
						if (account.getRootFolderName().contains("\\")) {
							rootFolderName = rootFolderName.replace("\\", "/");
						}
						urlPath = "smb://" + account.getServerAddress() + File.separator + rootFolderName + File.separator;
					}
					NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, user, pass);
					SmbFile mFile = new SmbFile(urlPath, auth);
					SmbFile[] smbFiles = null;
					// A listing SmbException is caught here so smbFiles stays null; the empty list
					// returned below is then reported as onError because listFailed is set.
					try {
						smbFiles = mFile.listFiles();
					} catch (SmbException e1) {
						listFailed = true;
					}

					if (smbFiles == null) {
						return items;
					}

					for (int i = 0; i < smbFiles.length; i++) {
						Log.e(TAG, "smbFiles" + i + "-> " + smbFiles[i] + "-> name: " + smbFiles[i].getName() + "-> folder: "
								+ smbFiles[i].getShare());
						String smbName = smbFiles[i].getName();
						// Skip hidden shares (directory names ending in $)
						if (stripTrailingSlash(smbName).endsWith("$") && smbFiles[i].isDirectory()) {
							continue;
						}

						SmbFile f = smbFiles[i];
						SMBFile smbFile = new SMBFile();
						// A date of 0 or less is not copied, leaving SMBFile's own default.
						if (f.getDate() > 0) {
							smbFile.setDate(f.getDate());
						}

						smbFile.setFolderType(f.isDirectory());
						smbFile.setPrintable(false);
						smbFile.setViewable(false);
						smbFile.setPath(f.getPath());

						if (f.isDirectory()) {
							smbFile.setSize("");
							// Drops the trailing '/' jcifs puts on directory names, e.g. "Music/"
							// becomes "Music".
							smbFile.setName(f.getName().substring(0, f.getName().length() - 1));
						} else {
							// Files carry both a formatted size for display and the raw byte count
							// as a string; directories get an empty size.
							smbFile.setSizeDisplay(FileUtils.formatSize(f.getContentLength()));
							String fileSize = f.getContentLength() + "";
							smbFile.setSize(fileSize);
							smbFile.setName(f.getName());
						}
						smbFile.setType(f.getContentType());
						items.add(smbFile);
					}
				} catch (MalformedURLException e) {
					listFailed = true;
					e.printStackTrace();
				} catch (SmbException e) {
					e.printStackTrace();
					listFailed = true;
				}
				return items;
			}

			@Override
			protected void onPostExecute(ArrayList<SMBFile> result) {
				super.onPostExecute(result);
				// Exactly one of the two branches runs, chosen by the static listFailed flag;
				// nothing is sent without a listener.
				if (listListener != null && !listFailed) {
					listListener.onResult(result);
				}
				if (listListener != null && listFailed) {
					listListener.onError("Error!");
					listFailed = false;
				}
			}
		}.execute();
	}

	public void listServerFiles(final SMBAccount account) {

		new AsyncTask<Void, Void, ArrayList<SMBFile>>() {
			@Override
			protected ArrayList<SMBFile> doInBackground(Void... params) {
				ArrayList<SMBFile> items = new ArrayList<SMBFile>();
				try {
					String username = account.getUserName();
					String password = account.getPassword();

					String domain = "";
					String user = null;
					String pass = null;

					if (FileUtils.isEmpty(username)) {
						user = null;
					} else
						user = username;

					if (FileUtils.isEmpty(password)) {
						pass = null;
					} else
						pass = password;

					String urlPath = account.getServerAddress();

					NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, user, pass);
					SmbFile mFile = new SmbFile(urlPath, auth);
					SmbFile[] smbFiles = mFile.listFiles();

					for (int i = 0; i < smbFiles.length; i++) {
						SmbFile f = smbFiles[i];
						String name = f.getName();
						if (stripTrailingSlash(name).endsWith("$") && f.isDirectory()) {
							continue;
						}
						SMBFile smbFile = new SMBFile();
						if (f.getDate() > 0) {
							smbFile.setDate(f.getDate());
						}

						smbFile.setFolderType(f.isDirectory());
						smbFile.setPrintable(false);
						smbFile.setViewable(false);
						smbFile.setPath(f.getPath());
						if (f.isDirectory()) {
							smbFile.setSize("");
							smbFile.setName(f.getName().substring(0, f.getName().length() - 1));
						} else {
							smbFile.setSizeDisplay(FileUtils.formatSize(f.getContentLength()));
							String fileSize = f.getContentLength() + "";
							smbFile.setSize(fileSize);
							smbFile.setName(f.getName());
						}
						smbFile.setType(f.getContentType());
						items.add(smbFile);
					}
				} catch (MalformedURLException e) {
					listFailed = true;
					e.printStackTrace();
				} catch (SmbException e) {
					listFailed = true;
					e.printStackTrace();
				}
				return items;
			}

			@Override
			protected void onPostExecute(ArrayList<SMBFile> result) {
				super.onPostExecute(result);
				if (listListener != null && !listFailed) {
					listListener.onResult(result);
				}
				if (listListener != null && listFailed) {
					listListener.onError("Error!");
					listFailed = false;
				}
			}
		}.execute();
	}

	public void setListListener(ListListener listener) {
		listListener = listener;
	}

	public void setDeleteListener(DeleteListener listener) {
		deleteListener = listener;
	}

	/**
	 * Deletes the paths in list order. The first exception stops the loop and answers false, and
	 * deletions already done stay done; an empty list answers true.
	 */
	public void deleteFiles(final SMBAccount account, final List<SMBFileResponse> paths) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean result = false;
				try {
					String username = account.getUserName();
					String password = account.getPassword();

					String domain = "";
					String user = null;
					String pass = null;

					if (FileUtils.isEmpty(username)) {
						user = null;
					} else
						user = username;

					if (FileUtils.isEmpty(password)) {
						pass = null;
					} else
						pass = password;
					NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, user, pass);
				
					// Each entry's path is used as a jcifs URL as given.
					for (int i = 0; i < paths.size(); i++) {
						SmbFile file = new SmbFile(paths.get(i).getPath(), auth);
						file.delete();
					}
					result = true;
				} catch (Exception e) {
					result = false;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (deleteListener != null) {
					deleteListener.onResult(result);
				}
			}
		}.execute();
	}

	public void setDownloadListener(DownloadListener listener) {
		downloadListener = listener;
	}

	/**
	 * Copies each remote file into destinationPath in 1 KB chunks and builds an SMBFile for the
	 * local copy with its MIME type, path and size on disk. Any exception ends the whole run and
	 * reports onError, even if earlier files were already written.
	 */
	public void downloadFiles(final SMBAccount account, final List<SMBFileResponse> paths, final String destinationPath) {
		new AsyncTask<Void, Void, List<SMBFile>>() {
			@Override
			protected List<SMBFile> doInBackground(Void... params) {
				List<SMBFile> files = new ArrayList<SMBFile>();

				try {
					for (int i = 0; i < paths.size(); i++) {
						SMBFileResponse file = paths.get(i);
						String localPath = FileUtils.sanitizePath(destinationPath + File.separator + file.getName());
						// mkdir creates only the last path component, so the parent of
						// destinationPath must already exist.
						File f = new File(destinationPath);
						if (!f.exists()) {
							f.mkdir();
						}
						// Here the account's user name and password go to jcifs as they are,
						// without the empty-to-null step the list methods use.
						NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", account.getUserName(), account.getPassword());
						SmbFile remoteFile = new SmbFile(file.getPath(), auth);
						File downloadedFile = new File(localPath);

						SmbFileInputStream in = new SmbFileInputStream(remoteFile);
						OutputStream out = new FileOutputStream(downloadedFile);
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}

						SMBFile smbFile = new SMBFile();
						smbFile.setName(downloadedFile.getName());
						String type = FileUtils.getMimeType(downloadedFile.getPath());
						smbFile.setType(type);
						smbFile.setPath(downloadedFile.getPath());
						// The size is read from the local file after the copy, so it reflects the
						// bytes written.
						smbFile.setSize(downloadedFile.length() + "");

						files.add(smbFile);

						in.close();
						out.flush();
						out.close();
					}
				} catch (Exception e) {
					// onError follows on the main thread.
					files = null;
				}
				return files;
			}

			@Override
			protected void onPostExecute(List<SMBFile> result) {
				super.onPostExecute(result);
				// A null result is the failure marker set in the catch above.
				if (downloadListener != null && result == null) {
					downloadListener.onError("Copy file error!");
				} else if (downloadListener != null) {
					downloadListener.onResult(result);
				}
			}
		}.execute();

	}

	public void setTransferListener(TransferListener listener) {
		sTransferListener = listener;
	}

	public void setSearchListener(SearchListener listener) {
		sSearchListener = listener;
	}

	/**
	 * Searches recursively. Each subdirectory queues a new AsyncTask, and execute() runs them one
	 * after another. Example: a root with two leaf subfolders raises countStart from 1 to 3. Each
	 * task then adds 1 to countFinish, and only the last onPostExecute sees 3 == 3 and delivers. A
	 * task that throws adds to countFinish too, so a subfolder that cannot be listed is skipped; only
	 * the search's own folder failing answers onError.
	 */
	public void searchFiles(final SMBAccount account, final String path, final String query) {
		new AsyncTask<Void, Void, List<SMBFile>>() {
			@Override
			protected List<SMBFile> doInBackground(Void... params) {

				try {
					String username = account.getUserName();
					String password = account.getPassword();

					String domain = "";

					String user = null;
					String pass = null;

					if (FileUtils.isEmpty(username)) {
						user = null;
					} else
						user = username;

					if (FileUtils.isEmpty(password)) {
						pass = null;
					} else
						pass = password;

					NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, user, pass);
					// path is the full SMB URL of the folder searched by this task.
					SmbFile mFileServer = new SmbFile(path, auth);
					SmbFile[] smbFilesServer = mFileServer.listFiles();

					SmbDirectory dirFilesServer = new SmbDirectory();
					if (smbFilesServer != null) {

						ArrayList<SmbItem> children = new ArrayList<SmbItem>();
						for (SmbFile smbf : smbFilesServer) {
							SmbItem item = new SmbItem();

							item.setSmbFile(smbf);
							item.setName(smbf.getPath());
							children.add(item);
						}

						dirFilesServer.children = children;

					}

					if (dirFilesServer != null) {
						// Children are drained from the front; each subfolder found queues its own
						// search task instead of being walked here.
						while (dirFilesServer.children.size() > 0) {
							SmbItem file = dirFilesServer.children.remove(0);
							String name = file.getSmbFile().getName();

							// jcifs marks directories with a trailing '/', so the name alone
							// separates files from folders.
							if (!name.endsWith("/")) {
								// Not a directory
								if (name.toLowerCase().contains(query.toLowerCase())) {
									SMBFile smbFile = new SMBFile();
									smbFile.setName(file.getSmbFile().getName());
									smbFile.setPath(file.getSmbFile().getPath());
									smbFile.setDate(file.getSmbFile().getDate());
									smbFile.setFolderType(false);
									smbFile.setType(file.getSmbFile().getContentType());
									smbFile.setSize(file.getSmbFile().getContentLength() + "");
									smbFile.setSizeDisplay(FileUtils.formatSize(file.getSmbFile().getContentLength()));
									searchResults.add(smbFile);
								}
							} else {
								// A directory
								String folderName = stripTrailingSlash(file.getSmbFile().getName());
								// Folders ending in "$" are never added as results, but the search
								// still descends into them below.
								if (!folderName.endsWith("$")) {
									if (folderName.toLowerCase().contains(query.toLowerCase())) {
										SMBFile smbFile = new SMBFile();
										// name ends with '/', so name.length() - 1 removes just
										// that slash.
										smbFile.setName(file.getSmbFile().getName().substring(0, name.length() - 1));
										smbFile.setType(file.getSmbFile().getContentType());
										smbFile.setFolderType(true);
										smbFile.setPath(file.getSmbFile().getPath());
										if (file.getSmbFile().getDate() > 0) {
											smbFile.setDate(file.getSmbFile().getDate());
										}
										searchResults.add(smbFile);
									}

								}
								// countStart is raised before the child task is queued, so the
								// count of expected tasks is ahead of countFinish while the child
								// is pending.
								countStart++;
								searchFiles(account, file.getSmbFile().getPath(), query);
							}
						}
						// This folder's task counts as finished only after all its children were
						// handled and its subfolder tasks queued.
						countFinish++;
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception: " + e);
					countFinish++;
					// Before any subfolder is counted, this is the search's own folder: onPostExecute
					// answers request code 1.
					if (countStart == 1) {
						return null;
					}
				}

				return searchResults;
			}

			@Override
			protected void onPostExecute(List<SMBFile> result) {
				super.onPostExecute(result);

				// Every task reaches here, but only the one that finds countStart equal to
				// countFinish delivers; the rest stay silent.
				if (sSearchListener != null) {
					Log.e(TAG, "countStart: " + countStart);
					Log.e(TAG, "countFinish: " + countFinish);
					if (result == null) {
						sSearchListener.onError(1);
					} else if (countStart == countFinish) {
						sSearchListener.onResult(result);
					}
				}
			}
		}.execute();
	}

	/**
	 * Removes one trailing '/', so "a/" becomes "a" and "a//" becomes "a/"; null and empty strings
	 * come back unchanged.
	 */
	public String stripTrailingSlash(String str) {
		if (str != null && str.length() > 0 && str.charAt(str.length() - 1) == '/') {
			return str.substring(0, str.length() - 1);
		}
		return str;
	}
	
	/**
	 * Runs on the caller's thread and hands each entry to downloadFolder or downloadFile. Example:
	 * one file and one empty folder count 3 starts (batch, file, folder) and later 3 finishes, so
	 * the third finish reaches 3 >= 3 and sends onSuccess.
	 */
	public void downloadEntries(SMBAccount account, List<SMBFileResponse> entries, String destinationPath) {
		// The entries count as one transfer, done once all of them are started, so a small first
		// file cannot finish the count before the next entry is counted.
		synchronized (downloadCounter) {
			countFileDownLoad++;
		}
		for (SMBFileResponse entry : entries) {
			try {

				NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", account.getUserName(), account.getPassword());
				
				SmbFile f = new SmbFile(entry.getPath(), auth);
				
				// No separator is added, so destinationPath needs its own trailing separator for
				// the entry to land inside it.
				String localPath = FileUtils.sanitizePath(destinationPath + f.getName());

				// A trailing '/' on the jcifs name marks a folder; FileUtils.uniqueLocalPath gets
				// false for folders and true for files.
				if (f.getName().endsWith("/")) {
					String folderDestinationPath = FileUtils.uniqueLocalPath(localPath, false);
					downloadFolder(f, new SmbDirectory(), folderDestinationPath, destinationPath);
				} else {
					String fileDestinationPath = FileUtils.uniqueLocalPath(localPath, true);
					File localFile = new File(fileDestinationPath);
					downloadFile(f, localFile, destinationPath);
				}
			} catch (MalformedURLException e) {
				downloadFailed = true;
				if (sTransferListener != null) {
					sTransferListener.onError("");
				}
				e.printStackTrace();
			}
		}
		// On cancel or failure the batch is not counted as finished; downloadFile resets the
		// counters in that case instead.
		if (!cancelDownload && !downloadFailed) {
			synchronized (downloadCounter) {
				downloadCounter.onDownloadFinished(destinationPath);
			}
		}
	}

	/**
	 * Counts itself before the task is queued, so the start is already counted when its parent's
	 * finish is recorded. Each file child goes to downloadFile and each subfolder to a recursive
	 * call with the same destinationPath.
	 */
	public void downloadFolder(final SmbFile remoteFolder, final SmbDirectory directory, final String localPath, final String destinationPath) {
		synchronized (downloadCounter) {
			countFileDownLoad++;
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (cancelDownload || downloadFailed) {
					// cancel(true) marks the task so onPostExecute is not run for it; the flags
					// are checked again before each child below.
					cancel(true);
				}
				Boolean result = false;
				try {
					if (localPath != null) {
						File localFolder = new File(localPath);
						if (!localFolder.exists()) {
							// mkdirs also creates any missing parent folders.
							localFolder.mkdirs();
						}
					}
					SmbFile[] children = new SmbFile[0];

					try {
						children = remoteFolder.listFiles();
					} catch (SmbException e1) {
						Log.d(TAG, e1.toString());
					}

					// Only an empty or unreadable folder returns true and schedules the delayed
					// success check. Every folder also finishes through DownloadCounter below.
					if (children == null || children.length <= 0) {
						result = true;
					} else {
						ArrayList<SmbItem> child = new ArrayList<SmbItem>();
						for (SmbFile smbf : children) {
							// Each child's local path is stored in the SmbItem name; directory
							// children keep jcifs's trailing '/'.
							String downloadPath = localPath + File.separator + smbf.getName();
							SmbItem item = new SmbItem();
							item.setSmbFile((smbf));
							item.setName(downloadPath);
							child.add(item);
						}
						// The same SmbDirectory is handed to subfolder calls, whose tasks replace
						// children with their own list; with execute()'s one-at-a-time order they
						// run after this loop has drained it.
						directory.children = child;

						if (directory != null) {
							while (directory.children.size() > 0) {
								SmbItem file = directory.children.remove(0);
								// Returning here skips this folder's finish below because the flag
								// is set.
								if (cancelDownload) {
									result = false;
									return result;
								}
								if (downloadFailed) {
									result = false;
									return result;
								}
								if (!file.getSmbFile().isDirectory()) {
									File destFile;
									// file.getName() is the local path built at the listing step
									// above.
									String destPath = FileUtils.sanitizePath(file.getName());
									destFile = new File(destPath);
									// Keep 1 MB of free space on local storage
									if (file.smbFile.length() + 1048576L > FileUtils.getAvailableSize()) {
										Log.e(TAG, "limit sdcard");
										if (sTransferListener != null) {
											sTransferListener.onError("");
										}
										continue;
									}
									downloadFile(file.smbFile, destFile, destinationPath);
								} else {
									// A directory
									String subfolderPath = FileUtils.sanitizePath(localPath + file.getSmbFile().getName());
									// The folder name keeps its trailing '/', so its own children
									// are joined under it.
									downloadFolder(file.getSmbFile(), directory, subfolderPath, destinationPath);
								}
							}
						}
						// A folder with children answers false, so only the counter can report its
						// completion.
						result = false;
					}
				} catch (SmbException e) {
					// SmbException from isDirectory, length or the stream setup in downloadFile
					// ends this folder and, through the flag, every other running loop.
					downloadFailed = true;
					Log.e(TAG, "Exception: " + e);
					result = false;
				}
				// The folder counts as one transfer, done once its children are started.
				if (!cancelDownload && !downloadFailed) {
					synchronized (downloadCounter) {
						downloadCounter.onDownloadFinished(destinationPath);
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// onPostExecute runs on the main thread, so this Handler posts there; after 3000
				// ms it reports success only if countFileDownLoad is 0 at that moment.
				if (result && sTransferListener != null) {
					Log.e(TAG, "onPostExecute: folder null");
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (countFileDownLoad == 0) {
								sTransferListener.onSuccess(destinationPath);
							}
						}
					}, 3000);	
				}
			}
		}.execute();
	}

	/**
	 * Counts the file before its thread starts, then copies it in 64 KB chunks on a new Thread. On
	 * cancel or failure the partial local file is deleted and both download counters are set to 0;
	 * otherwise one finish is recorded.
	 */
	private void downloadFile(final SmbFile remoteFile, final File localFile, final String destinationPath) {
		synchronized (downloadCounter) {
			countFileDownLoad++;
		}
		Log.e(TAG, "countFileDownLoad: " + countFileDownLoad);
		downloadThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					SmbFileInputStream in = new SmbFileInputStream(remoteFile);
					OutputStream out = new FileOutputStream(localFile);
					byte[] buf = new byte[64 * 1024];
					int len;
					try {
						while ((len = in.read(buf)) != -1) {
							// The flags are checked after a read and before the write, so at most
							// one read buffer is dropped when the copy stops.
							if (cancelDownload) {
								break;
							}
							if (downloadFailed) {
								break;
							}
							out.write(buf, 0, len);
						}
					} finally {
						in.close();
						out.flush();
						out.close();
					}

				} catch (Exception e) {
					Log.e(TAG, "download error");
					downloadFailed = true;
				}
				// A cancel is reported in preference to a failure when both flags are set.
				if (cancelDownload) {
					Log.e(TAG, "Done ---is_cancel_download_file--------------> ");
					sTransferListener.onCancel("Cancel");
					if (localFile.exists()) {
						localFile.delete();
					}
					countFileDownLoad = 0;
					downloadCounter.finishedCount = 0;
				} else if (downloadFailed) {
					Log.e(TAG, "Done ---is_error_download_file--------------> ");
					sTransferListener.onError("");
					if (localFile.exists()) {
						localFile.delete();
					}
					countFileDownLoad = 0;
					downloadCounter.finishedCount = 0;
				} else {
					synchronized (downloadCounter) {
						downloadCounter.onDownloadFinished(destinationPath);
					}
				}
			}
		});
		
		// Catches throwables that escape run, such as ones thrown by the listener calls after the
		// copy, and reports them as an error.
		downloadThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.e(TAG, "uncaughtException" + ex);
				if (sTransferListener != null) {
					sTransferListener.onError("");
				}
			}
		});
		downloadThread.start();
	}

	public void setCopyListener(CopyListener listener) {
		copyListener = listener;
	}

	/**
	 * Folders get a trailing separator so jcifs treats the destination as a directory.
	 */
	public void uploadFiles(final SMBAccount account, final String[] paths, final String destinationPath) {
		// The paths count as one transfer, done once all of them are started, as in downloadEntries.
		synchronized (copyCounter) {
			countFileCopy++;
		}
		for (String path : paths) {
			try {
				NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", account.getUserName(), account.getPassword());
				// remotePath is the destination folder; each child below is named relative to it.
				SmbFile remotePath = new SmbFile(destinationPath, auth);
				File f = new File(path);
				if (f.isDirectory()) {
					// Folder names get a trailing separator and FileUtils.uniqueRemotePath gets
					// false for folders and true for files.
					String folderDestinationPath = FileUtils.uniqueRemotePath(remotePath, f.getName() + File.separator, false);
					SmbFile remoteDestination = new SmbFile(remotePath, folderDestinationPath);
					uploadFolder(f, remoteDestination, new DirectoryNode(), destinationPath);
				} else {
					String filenamePath = FileUtils.uniqueRemotePath(remotePath, f.getName(), true);
					SmbFile destination = new SmbFile(remotePath, filenamePath);
					uploadFile(destination, f, destinationPath);
				}
			} catch (MalformedURLException e) {
				copyFailed = true;
				if (copyListener != null) {
					copyListener.onError("");
				}
				e.printStackTrace();
			} catch (UnknownHostException e) {
				copyFailed = true;
				if (copyListener != null) {
					copyListener.onError("");
				}
				e.printStackTrace();
			}
		}
		// As in downloadEntries, the batch's finish is skipped after a cancel or failure.
		if (!cancelCopy && !copyFailed) {
			synchronized (copyCounter) {
				copyCounter.onCopyFinished(destinationPath);
			}
		}
	}

	/**
	 * Upload counterpart of downloadFolder: creates the remote folder, then sends each local child
	 * to uploadFile or to a recursive call that shares the same DirectoryNode and destinationPath.
	 */
	public void uploadFolder(final File localFolder, final SmbFile remoteFolder, final DirectoryNode directory, final String destinationPath) {
		synchronized (copyCounter) {
			countFileCopy++;
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (cancelCopy || copyFailed) {
					cancel(true);
				}
				Boolean result = false;
				try {
					// mkdirs also creates missing parent folders on the share.
					if (remoteFolder != null && !remoteFolder.exists()) {
						remoteFolder.mkdirs();
					}
					// File.listFiles returns null when the path is not a readable directory; that
					// case is handled like an empty folder.
					File[] children = localFolder.listFiles();

					if (children == null || children.length <= 0) {
						result = true;
					} else {
						ArrayList<FileNode> child = new ArrayList<FileNode>();
						for (File localChild : children) {
							FileNode item = new FileNode();
							item.setLocalFile(localChild);
							// Each node holds the parent remote folder; the child's own remote
							// name is added when it is processed.
							item.setSmbFile(remoteFolder);
							child.add(item);
						}
						directory.children = child;

						if (directory != null) {
							while (directory.children.size() > 0) {
								FileNode file = directory.children.remove(0);
								if (cancelCopy) {
									result = false;
									return result;
								}
								// Failure breaks out of the loop while cancel returns; either way
								// the flag set makes the folder skip its own finish below.
								if (copyFailed) {
									result = false;
									break;
								}
								if (!file.getLocalFile().isDirectory()) {									
									SmbFile destFile = new SmbFile(file.getSmbFile(), file.getLocalFile().getName());
									uploadFile(destFile, file.getLocalFile(), destinationPath);
								} else {
									// A directory
									SmbFile subfolder = new SmbFile(file.getSmbFile(), file.getLocalFile().getName() + "/");
									uploadFolder(file.getLocalFile(), subfolder, directory, destinationPath);
								}
							}
						}
						result = false;
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
					copyFailed = true;
				} catch (SmbException e) {
					e.printStackTrace();
					copyFailed = true;
				} catch (MalformedURLException e) {
					e.printStackTrace();
					copyFailed = true;
				}
				if (!cancelCopy && !copyFailed) {
					synchronized (copyCounter) {
						copyCounter.onCopyFinished(destinationPath);
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Same delayed check as in downloadFolder: success is reported after 3000 ms only
				// if countFileCopy is 0 then.
				if (copyListener != null && result) {
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (countFileCopy == 0) {
								copyListener.onSuccess(destinationPath);
							}
						}
					}, 3000);
				}
				
			}
		}.execute();
	}

	/**
	 * A cancel or failure deletes the partial remote file and answers instead of the counter update.
	 */
	private void uploadFile(final SmbFile destination, final File file, final String destinationPath) {		
		synchronized (copyCounter) {
			countFileCopy++;
		}
		Log.e(TAG, "countFileCopy: " + countFileCopy);
		copyThread = new Thread(new Runnable() {
			@Override
			public void run() {
					try {
						// The remote output is opened before the local input, so if the local file
						// cannot be read the remote file may already exist; the failure branch
						// below deletes it.
						SmbFileOutputStream out = new SmbFileOutputStream(destination);
						FileInputStream in = new FileInputStream(file);
						byte[] buf = new byte[64 * 1024];
						int len;
						try {
							// The flags are checked after a read and before the write, so at most
							// one buffer is dropped when the copy stops.
							while ((len = in.read(buf, 0, buf.length)) > 0) {
								if (cancelCopy || copyFailed) {
									break;
								}
								out.write(buf, 0, len);
							}
						} finally {
							in.close();
							out.close();
						}
					} catch (Exception e) {
						Log.e(TAG, "error: " + e);
						copyFailed = true;
					}
					// CopyListener has no cancel callback, so a cancel is sent as onError with the
					// message "Cancel".
					if (cancelCopy) {
						try {
							if (destination.exists()) {
								destination.delete();
							}
						} catch (SmbException e) {
							e.printStackTrace();
						}
						if (copyListener != null) {
							copyListener.onError("Cancel");
						}
						// Both upload counters go to 0, so CopyCounter fires nothing for later
						// finishes of this run.
						copyCounter.finishedCount = 0;
						countFileCopy = 0;
					} else if (copyFailed) {
						try {
							if (destination.exists()) {
								destination.delete();
							}
						} catch (SmbException e) {
							e.printStackTrace();
						}
						if (copyListener != null) {
							copyListener.onError("");
						}
						copyCounter.finishedCount = 0;
						countFileCopy = 0;
					} else {
						// Only a clean copy records a finish, under the same lock used for the
						// start counts.
						synchronized (copyCounter) {
							copyCounter.onCopyFinished(destinationPath);
						}
					}
				}
		});
		copyThread.start();
	}
	
	/**
	 * Fires onSuccess once finishedCount reaches countFileCopy, then resets both counters. Once a
	 * cancel or failure has reset countFileCopy to 0, a later finish fires nothing.
	 */
	private class CopyCounter {
	    int finishedCount = 0;

	    /**
	     * Every caller holds copyCounter's monitor, which wait() requires; wait(1000) releases it
	     * for up to a second before onSuccess runs. Example: 3 starts, the third finish makes
	     * finishedCount 3, 3 >= 3 holds, onSuccess runs and both counters return to 0.
	     */
	    public int onCopyFinished(final String path) {
	        finishedCount++;
	        Log.e(TAG, "countFileCopyFinish: " + finishedCount);
        	// The countFileCopy != 0 guard keeps finishes that arrive after a reset from firing.
        	if (countFileCopy != 0 && finishedCount >= countFileCopy) {
	        	Log.e(TAG, "Done -------------->");
        		if (copyListener != null) {
	                try {
						SmbTransferManager.CopyCounter.this.wait(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        		copyListener.onSuccess(path);	
	        	}
	            finishedCount = 0;
	            countFileCopy = 0;
	       }
	        return finishedCount;
	    }
	}
	/**
	 * Same rule as CopyCounter. Here both counters are reset only when a listener is set, and
	 * onSuccess runs on the thread of the last finish.
	 */
	private class DownloadCounter {
	    int finishedCount = 0;
	    
	    /**
	     * Called with downloadCounter's monitor held by every caller. Example: a folder with two
	     * files counts 3 starts (folder and two files); the folder's own finish and the two file
	     * finishes bring finishedCount to 3 and fire onSuccess.
	     */
	    public int onDownloadFinished(final String path) {
	        finishedCount++;
	        Log.e(TAG, "countFileDownLoad11Finish " + finishedCount);
	        if (countFileDownLoad != 0 && finishedCount >= countFileDownLoad) {
		        Log.e(TAG, "Done -----------------> ");
	        	if (sTransferListener != null) {
	        		sTransferListener.onSuccess(path);
	        		countFileDownLoad = 0;
	        		finishedCount = 0;
	        	}	
	        }
	        return finishedCount;
	    }
	}
	
	/**
	 * Static, so it stops the downloads of every instance; the copy loops and folder tasks poll
	 * it.
	 */
	public static void setCancelDownload(boolean cancelDownload) {
		SmbTransferManager.cancelDownload = cancelDownload;
	}
	
	/**
	 * Static, so it stops the uploads of every instance; it is polled the same way as
	 * cancelDownload.
	 */
	public static void setCancelCopy(boolean cancelCopy) {
		SmbTransferManager.cancelCopy = cancelCopy;
	}

}
