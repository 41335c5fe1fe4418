/*
 * Callbacks that DownloadManager forwards task events to, keyed by integer task id.
 */
package download;

import java.io.File;
import java.net.URL;

public interface DownloadListener
{
	void onProgress(int task_id, int total_bytes, int downloaded_bytes);

	void onCompleted(int task_id, File saved_file);

	void onError(int task_id, URL download_source);
}
