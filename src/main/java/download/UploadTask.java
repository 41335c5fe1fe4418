/*
 * Sends a file to the task's URL as the body of one fixed-length POST, writing buffer-sized pieces
 * on the background thread of the base task. It fills the inherited totalBytes and downloadedBytes
 * counters and publishes progress about once per buffer's worth. It returns true only for an
 * upload that was not cancelled and got a 2xx answer.
 */
package download;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class UploadTask
	extends BaseDownloadTask
{
	public UploadTask(DownloadManager owner_)
	{
		super(owner_);
	}



	@Override
	protected Boolean doInBackground(Void... params)
	{
		boolean result = false;

		HttpURLConnection conn = null;
		InputStream istream = null;
		OutputStream ostream = null;
		int n = 0;
		int nextProgress = 0;
		try
		{
			totalBytes = (int) file.length();
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Fixed-length mode needs the exact body size before the first write, which is why
			// totalBytes is set first.
			conn.setFixedLengthStreamingMode(totalBytes);
			istream = new FileInputStream(file);
			ostream = conn.getOutputStream();

			nextProgress = buffer.length;
			while (!isCancelled() && (n = istream.read(buffer)) != -1)
			{
				ostream.write(buffer, 0, n); ostream.flush();

				downloadedBytes += n;
				// With a 4096-byte buffer, progress is published at 4096, then 8192, and so on; a
				// short read only moves the threshold by one buffer.
				if (downloadedBytes >= nextProgress)
				{
					nextProgress += buffer.length;
					publishProgress();
				}
			}
			// Closing the stream ends the body before the response is read; setting it to null
			// keeps finally from closing it twice.
			ostream.close();
			ostream = null;

			int status = conn.getResponseCode();
			result = !isCancelled() && status >= 200 && status < 300;
		}
		catch (IOException ex)
		{
			result = false;
		}
		finally
		{
			try { if (istream != null) istream.close(); } catch (IOException ex) {}
			try { if (ostream != null) ostream.close(); } catch (IOException ex) {}
			if (conn != null) conn.disconnect();
		}

		// the file that was sent is never deleted, whatever the outcome
		return result;
	}
}
