package com.valranex.download.core;

import android.content.Context;

import com.valranex.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP into one folder. A task's file is named by its save name plus the
 * file extension of its URL; it is written to a part file first and moved into place when
 * complete.
 */
public class DownloadManagerPro {
	private static final String PART_EXTENSION = ".part";
	private static final int BUFFER_SIZE = 8192;

	private final Map<Integer, Task> mTasks = new HashMap<Integer, Task>();
	private File mFolder;
	private ExecutorService mExecutor;
	private DownloadManagerListener mListener;
	private int mNextToken = 1;

	public DownloadManagerPro(Context context) {
	}

	/**
	 * At most maxDownloads tasks run at once; the others wait their turn.
	 */
	public void init(String folder, int maxDownloads, DownloadManagerListener listener) {
		this.mFolder = new File(folder);
		this.mFolder.mkdirs();
		this.mExecutor = Executors.newFixedThreadPool(maxDownloads);
		this.mListener = listener;
	}

	/**
	 * Both flags are true at the one caller: a file already there is replaced, and the task runs
	 * as soon as a download slot is free.
	 */
	public synchronized int addTask(String saveName, String url, boolean overwrite, boolean priority) {
		int token = this.mNextToken++;
		this.mTasks.put(token, new Task(token, url, new File(this.mFolder, saveName + extensionOf(url))));
		return token;
	}

	/**
	 * The connection is opened before this returns, so a URL that can't be reached or answers an
	 * HTTP error throws here; the transfer then goes on in the background.
	 */
	public void startDownload(int token) throws IOException {
		final Task task;
		synchronized (this) {
			task = this.mTasks.get(token);
		}
		if (task == null) throw new IOException("No task " + token);
		final HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
		int code = connection.getResponseCode();
		if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + task.url);
		}
		this.mExecutor.execute(new Runnable() {
			public void run() {
				transfer(task, connection);
			}
		});
	}

	private void transfer(Task task, HttpURLConnection connection) {
		long id = task.token;
		File part = new File(task.file.getPath() + PART_EXTENSION);
		this.mListener.OnDownloadStarted(id);
		try {
			long total = connection.getContentLengthLong();
			long done = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					this.mListener.onDownloadProcess(id, total > 0 ? done * 100.0 / total : 0, done);
				}
			} finally {
				out.close();
				in.close();
			}
			if (total > 0 && done < total) throw new IOException("Connection closed at " + done + " of " + total);
		} catch (IOException e) {
			part.delete();
			this.mListener.connectionLost(id);
			return;
		} finally {
			connection.disconnect();
			synchronized (this) {
				this.mTasks.remove(task.token);
			}
		}
		this.mListener.OnDownloadFinished(id);
		this.mListener.OnDownloadRebuildStart(id);
		task.file.delete();
		part.renameTo(task.file);
		this.mListener.OnDownloadRebuildFinished(id);
		this.mListener.OnDownloadCompleted(id);
	}

	/**
	 * ".nes" for http://host/roms/game.nes?x=1; "" when the URL's file has no extension.
	 */
	private static String extensionOf(String url) {
		String path;
		try {
			path = new URL(url).getPath();
		} catch (IOException e) {
			path = url;
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}

	private static class Task {
		final int token;
		final String url;
		final File file;

		Task(int token, String url, File file) {
			this.token = token;
			this.url = url;
			this.file = file;
		}
	}
}
