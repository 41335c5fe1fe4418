/*
 * Exposes a "barcode" object: read forwards a request to the host's readBarcode, and
 * notifyDetected sends a form-feed-separated "detected" message back through runScript.
 */
package app.plugin;

import android.webkit.JavascriptInterface;

public class BarcodeInterface
	extends JsBridge
{
	public BarcodeInterface(BaseBridge host_)
	{
		super(host_);
	}



	@Override
	public void release()
	{
	}



	@Override
	public String getName()
	{
		return "barcode";
	}



	public void notifyDetected(String data_)
	{
		runScript(getName() + '\f' + "detected" + '\f' + data_);
	}



	@JavascriptInterface
	public void read(String data_)
	{
		host.readBarcode(data_);
	}
}
