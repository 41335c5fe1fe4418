/*
 * Base AsyncTask for one transfer: it holds the id, URL, file, a 64 KiB buffer and progress
 * counters. Subclasses override doInBackground. Results reach the owning DownloadManager on the
 * main thread through a weak reference, so a running task doesn't keep the manager alive. A
 * cancelled task reports neither completion nor error.
 */
package download;

import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;

public class BaseDownloadTask
	extends AsyncTask<Void, Void, Boolean>
{
	//					OWNER
	private WeakReference<DownloadManager> ownerRef = null;

	//					PARAMETERS
	public int taskId = -1;
	public URL url = null;
	public File file = null;

	protected byte buffer[] = new byte[64 * 1024];
	//					PROGRESS
	protected int totalBytes = 0;
	protected int downloadedBytes = 0;


	protected BaseDownloadTask(DownloadManager owner_)
	{
		super();

		ownerRef = new WeakReference<DownloadManager>(owner_);
	}



	/**
	 * The base task does no work and returns false, which onPostExecute reports as an error.
	 */
	@Override
	protected Boolean doInBackground(Void... params)
	{
		return false;
	}



	@Override
	protected void onPostExecute(Boolean result)
	{
		// a manager that is gone hears nothing
		DownloadManager owner = ownerRef.get();
		if (!isCancelled() && owner != null)
		{
			if (result)
			{
				owner.notifyCompleted(this, file);
			}
			else
			{
				owner.notifyError(this, url);
			}
		}
	}



	/**
	 * Forwards the current counters; subclasses set them before calling publishProgress().
	 */
	@Override
	protected void onProgressUpdate(Void... params)
	{
		DownloadManager owner = ownerRef.get();
		if (owner != null) owner.notifyProgress(this, totalBytes, downloadedBytes);
	}
}
