/*
 * Exposes an "http" object over a DownloadManager. JavaScript starts a download or upload,
 * receives a task id and can cancel by that id. The inner listener turns manager callbacks into
 * form-feed-separated messages such as "http\fprogress\f3\f1000\f512" for runScript. release
 * detaches the listener before cancelAll, so no events follow it.
 */
package app.plugin;

import android.webkit.JavascriptInterface;

import download.DownloadListener;
import download.DownloadManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpInterface
	extends JsBridge
{
	private class DownloadEventListener
		implements DownloadListener
	{
		@Override
		public void onProgress(int task_id_, int total_bytes_, int downloaded_bytes_)
		{
			runScript(getName() + '\f' + "progress" + '\f' + String.valueOf(task_id_) + '\f' + String.valueOf(total_bytes_) + '\f' + String.valueOf(downloaded_bytes_));
		}

		@Override
		public void onCompleted(int task_id_, File saved_file_)
		{
			runScript(getName() + '\f' + "completed" + '\f' + String.valueOf(task_id_) + '\f' + saved_file_.getAbsolutePath());
		}

		@Override
		public void onError(int task_id_, URL url_)
		{
			runScript(getName() + '\f' + "error" + '\f' + String.valueOf(task_id_) + '\f' + url_.toString());
		}
	}



	private DownloadManager downloader = null;


	public HttpInterface(BaseBridge host_)
	{
		super(host_);

		downloader = new DownloadManager(getContext());
		downloader.listener = new DownloadEventListener();
	}



	@Override
	public void release()
	{
		downloader.listener = null;
		downloader.cancelAll();
		downloader = null;
	}



	@Override
	public String getName()
	{
		return "http";
	}



	@JavascriptInterface
	public void cancel(int data_)
	{
		downloader.cancelTask(data_);
	}

	@JavascriptInterface
	public int download(String data_)
		throws MalformedURLException
	{
		// A malformed URL throws MalformedURLException to the caller. Without a destination, the
		// manager picks a temp file and returns -1 if it can't create one.
		return downloader.startDownload(new URL(data_), null);
	}



	@JavascriptInterface
	public int download(String data1_, String data2_)
		throws MalformedURLException
	{
		// A null destination falls back to the manager's temp file.
		return downloader.startDownload(new URL(data1_), (data2_ != null) ? new File(data2_) : null);
	}

	@JavascriptInterface
	public int upload(String data1_, String data2_)
		throws MalformedURLException
	{
		// The upload id comes from the same sequence as download ids, so one cancel call covers
		// both.
		return downloader.startUpload(new URL(data1_), new File(data2_));
	}
}
