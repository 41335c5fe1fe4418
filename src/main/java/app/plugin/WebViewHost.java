/*
 * Sets up a WebView to run local pages with script bridges, then loads the first page. A custom
 * client decides where each link goes: other schemes and remote pages go to outside apps, and
 * non-html files go to the "app" bridge as a download. Each bridge is shown to script as "$$" plus
 * its name, and destroy removes those same names before it drops the WebView. After destroy,
 * fireEvent and runScript do nothing, while findBridge, onPause and onResume must not be called.
 */
package app.plugin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Vector;

@SuppressWarnings("deprecation")
public class WebViewHost {
	private WebView webView;
	/**
	 * Bridges in the order they were added. findBridge returns the first one whose name matches.
	 */
	private Vector<JsBridge> bridges;
	
	@SuppressLint("JavascriptInterface")
	public WebViewHost(WebView host, String url, BaseBridge hostListener) {
		bridges = new Vector<JsBridge>();
		webView = host;
		
		// configure web view settings
		webView.getSettings().setBuiltInZoomControls(true);
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setSupportMultipleWindows(true);
	    
	    webView.getSettings().setDomStorageEnabled(true);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	    	webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
	    }
	    
	    webView.setLongClickable(true);  
	    webView.setOnLongClickListener(new View.OnLongClickListener() {  
	        @Override
	        public boolean onLongClick(View v) {  
	            // Returning true stops the view's default long-click handling.
	            return true; // consume long clicks
	        }  
	    });
	    
	    webView.setWebViewClient(new WebViewClient() {
	    	
			private boolean handleUrl(WebView view, Uri uri) {
				// schemes other than http, https and file are handed to other apps
				String scheme = uri.getScheme();
				if (scheme.equals("http") == false && scheme.equals("https") == false && scheme.equals("file") == false) {
					return openElsewhere(view, uri);
				}
				
				// start downloading if file extension not html
	            String fileName = uri.getLastPathSegment();
	            String extension = null;
	            // getLastPathSegment can be null, for example for a bare host. A name with no dot
	            // has no extension and so is never downloaded.
	            if (fileName != null) {
	            	int pos = fileName.lastIndexOf(".");
	            	if (pos != -1) {
	            		extension = fileName.substring(pos + 1);
	            	}
	            }
	            if (extension != null) {
	            	// Downloads go through the bridge named "app", so that bridge must be
	            	// registered.
	            	if (extension.equals("html") == false) {
	            		((AppInterface)findBridge("app")).sendCommand("download", uri.toString());
	        			return true;
	            	}
	            }
				// remote pages open in other apps too: the bridges serve the app's own pages alone
				if (scheme.equals("file") == false) {
					return openElsewhere(view, uri);
				}
				return false;
			}

			private boolean openElsewhere(WebView view, Uri uri) {
				view.stopLoading();
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no app takes this link: the page stays as it is
				}
				// Returns true even when no app accepted the intent, so the WebView never loads
				// these URLs itself.
				return true;
			}
	    	
	    	// Both overloads send the URL to handleUrl. This one covers API N and later, and the
	    	// String form covers older platforms.
	    	@TargetApi(Build.VERSION_CODES.N)
	        @Override
	        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
	        	if (handleUrl(view, request.getUrl())) {
	        		return true;
	        	}
	        	return super.shouldOverrideUrlLoading(view, request);
	    	}

	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
	        	if (handleUrl(view, Uri.parse(urlString))) {
	        		return true;
	        	}
	            return super.shouldOverrideUrlLoading(view, urlString);
	        }
	    });
	    webView.setWebChromeClient(new WebChromeClient());
	    
	    // add script bridges
	    bridges.addElement(new AppInterface(hostListener));
		bridges.addElement(new RwcPlugin(hostListener));
		bridges.addElement(new PlayerInterface(hostListener));
		bridges.addElement(new HttpInterface(hostListener));
		bridges.addElement(new BarcodeInterface(hostListener));
		bridges.addElement(new NotificationPlugin(hostListener));
		bridges.addElement(new RecognizerPlugin(hostListener));
		bridges.addElement(new UtilPlugin(hostListener));
		
		// Bridges are registered before the first load, so the initial page can already see them.
		for (int i = 0; i < bridges.size(); i++) {
			String bridgeName = "$$" + bridges.elementAt(i).getName();
			webView.addJavascriptInterface(bridges.elementAt(i), bridgeName);
		}
	    
	    // load the initial page
	    webView.loadUrl(url);
	}
	
	public void fireEvent() {
		// Calls the page's window.$event.trigger. The page must define it.
		if (webView != null) webView.loadUrl("javascript:window.$event.trigger()");
	}
	
	public void runScript(String script) {
		// Runs the script through a javascript: URL in the current page.
		if (webView != null) webView.loadUrl("javascript:" + script);
	}
	
	public JsBridge findBridge(String name) {
		for (int i = 0; i < bridges.size(); i++) {
			JsBridge bridge = bridges.elementAt(i);
			if (name.equals(bridge.getName())) return bridge;
		}
		return null;
	}
	
	/**
	 * Must run only once, since bridges and webView are null afterwards. Each bridge is released
	 * before its interface is removed.
	 */
	public void destroy() {
		for (int i = 0; i < bridges.size(); i++) {
			JsBridge bridge = bridges.elementAt(i);
			bridge.release();
			// The name must match the one built at registration.
			webView.removeJavascriptInterface("$$" + bridge.getName());
		}
		bridges.clear();
		bridges = null;
		
		webView.destroy();
		webView = null;
	}
	
	public void onPause() {
		// pause web view
		webView.onPause();
	}
	
	public void onResume() {
		// resume web view
		webView.onResume();
	}
}
