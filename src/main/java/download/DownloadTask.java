/*
 * Streams the URL into the task's file in buffer-sized chunks and counts the bytes.
 */
package download;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class DownloadTask
	extends BaseDownloadTask
{
	public DownloadTask(DownloadManager owner_)
	{
		super(owner_);
	}



	@Override
	protected Boolean doInBackground(Void... params)
	{
		boolean result = false;
		boolean ioFailed = false;

		URLConnection conn = null;
		InputStream istream = null;
		FileOutputStream ostream = null;
		int n = 0;
		int nextProgress = 0;
		try
		{
			conn = url.openConnection();
			istream = conn.getInputStream();
			ostream = new FileOutputStream(file);

			// Content length is -1 when the server doesn't send one; that value is reported as is.
			totalBytes = conn.getContentLength();
			nextProgress = buffer.length;
			// A cancel stops the loop at the next check and returns true, but onPostExecute skips
			// reporting for a cancelled task.
			while (!isCancelled() && (n = istream.read(buffer)) != -1)
			{
				ostream.write(buffer, 0, n); ostream.flush();

				downloadedBytes += n;
				// Progress is published each time the count passes another buffer length. With 64
				// KiB reads, 70000 bytes crosses 65536, so an update fires and the next one waits
				// for 131072.
				if (downloadedBytes >= nextProgress)
				{
					nextProgress += buffer.length;
					publishProgress();
				}
			}
		}
		catch (IOException ex)
		{
			ioFailed = true;
		}
		finally
		{
			try { if (istream != null) istream.close(); } catch (IOException ex) {}
			try { if (ostream != null) ostream.close(); } catch (IOException ex) {}
		}

		// a failed transfer leaves no partial file; a cancelled one is removed in onCancelled()
		if (ioFailed)
		{
			file.delete();
		}
		else
		{
			result = true;
		}
		return result;
	}



	/**
	 * Cancellation always deletes the destination file, including a partly written one.
	 */
	@Override
	protected void onCancelled()
	{
		file.delete();
	}
}
