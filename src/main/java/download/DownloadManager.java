/*
 * Starts transfer tasks and gives them serial ids. It tracks them in a map keyed by the id as a
 * string. Task callbacks are relayed to the listener, and a finished task is removed from the map
 * after its callback. Ids start at 0, are shared by downloads and uploads, and are assigned under
 * the map's lock.
 */
package download;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

public class DownloadManager
{
	//					LISTENER
	public DownloadListener listener = null;

	//					CONTEXT
	private Context context = null;

	//					SERIAL ID
	private int nextId = 0;

	//					TASK LIST
	private HashMap<String, BaseDownloadTask> tasks = new HashMap<String, BaseDownloadTask>();



	public DownloadManager(Context context_)
	{
		super();

		context = context_;
	}



	/**
	 * Returns -1 for a null URL or if the temp file can't be made. Otherwise it returns the new
	 * id; the first call yields 0.
	 */
	public int startDownload(URL url_, File file_)
	{
		if (url_ == null) return -1;

		if (file_ == null)
		{
			try
			{
				// The temp file gets a "qttr_" prefix and "tmp" suffix in the app's external cache
				// directory.
				file_ = File.createTempFile("qttr_", "tmp", context.getExternalCacheDir());
			}
			catch (IOException ex)
			{
				return -1;
			}
		}

		DownloadTask task = new DownloadTask(this);
		synchronized (tasks)
		{
			task.taskId = nextId++;
			tasks.put(String.valueOf(task.taskId), task);
		}
		task.url = url_;
		task.file = file_;
		task.execute();
		return task.taskId;
	}



	/**
	 * Cancels every tracked task with interruption and empties the map. It then drops the listener
	 * and context, so the manager reports nothing further.
	 */
	public void cancelAll()
	{
		synchronized (tasks)
		{
			for (BaseDownloadTask task : tasks.values())
			{
				task.cancel(true);
			}
			tasks.clear();
		}

		listener = null;
		context = null;
	}



	/**
	 * An unknown or already finished id is ignored.
	 */
	public void cancelTask(int task_id_)
	{
		synchronized (tasks)
		{
			BaseDownloadTask task = tasks.get(String.valueOf(task_id_));
			if (task != null)
			{
				task.cancel(true);
				tasks.remove(String.valueOf(task_id_));
			}
		}
	}



	protected void notifyProgress(BaseDownloadTask task_, int total_bytes_, int downloaded_bytes_)
	{
		if (listener != null)
		{
			listener.onProgress(task_.taskId, total_bytes_, downloaded_bytes_);
		}
	}



	/**
	 * Reports the task's own file, which onPostExecute also passes as saved_file_.
	 */
	protected void notifyCompleted(BaseDownloadTask task_, File saved_file_)
	{
		if (listener != null)
		{
			listener.onCompleted(task_.taskId, task_.file);
		}

		synchronized (tasks)
		{
			tasks.remove(String.valueOf(task_.taskId));
		}
	}



	protected void notifyError(BaseDownloadTask task_, URL download_source_)
	{
		if (listener != null)
		{
			listener.onError(task_.taskId, task_.url);
		}

		synchronized (tasks)
		{
			tasks.remove(String.valueOf(task_.taskId));
		}
	}



	/**
	 * Both URL and file are required; either being null returns -1 without starting a task.
	 */
	public int startUpload(URL url_, File file_)
	{
		if (url_ == null || file_ == null) return -1;

		UploadTask task = new UploadTask(this);
		synchronized (tasks)
		{
			task.taskId = nextId++;
			tasks.put(String.valueOf(task.taskId), task);
		}
		task.url = url_;
		task.file = file_;
		task.execute();
		return task.taskId;
	}
}
