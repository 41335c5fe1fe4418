/*
 * Lets the user browse folders under the app's external files directory and pick one file. The
 * chosen file's absolute path comes back in the "file" extra with RESULT_OK; the cancel button
 * returns RESULT_CANCELED. pathStack holds the folder trail, and its first entry is the root.
 * refresh lists the last entry into the parallel lists files and displayNames, and a list tap
 * indexes them by position. Tapping a folder pushes it and the back key pops it, each followed by
 * refresh.
 */
package jp.co.solritec.quattro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.solritec.gc011_app.R;

import org.json.JSONArray;
import org.json.JSONException;

public class OpenPanelActivity extends Activity
{
	/**
	 * JSON array of extension strings, matched case-insensitively without the dot. It stays null
	 * when the extra is missing or not valid JSON, and then every file is listed.
	 */
	private JSONArray filter = null;
	private List<File> files = null;
	private List<String> displayNames = null;
	private List<String> pathStack = null;
	private ArrayAdapter<String> adapter = null;
	
	private TextView pathLabel = null;
	private ListView listView = null;
	private Button cancelButton = null;

	/**
	 * Returns the text after the last dot, or "" when there is no dot or the only dot is first:
	 * "song.v2.mid" gives "mid" and ".hidden" gives "".
	 */
	private static String getExtension(File file) 
	{
		String fileName = file.getName();
		String extension = "";

		if (fileName.lastIndexOf(".") > 0)
		{
			extension = fileName.substring(fileName.lastIndexOf(".") + 1);
		}
		return extension;
	}
	
	private void refresh()
	{
	    files = new ArrayList<File>();
	    displayNames = new ArrayList<String>();
	    String lastPath = pathStack.get(pathStack.size()-1);
	    // Shows the path relative to the root and keeps the root's trailing slash: with root
	    // "/x/files/", the root shows "/" and "/x/files/a/" shows "/a/".
	    pathLabel.setText(lastPath.substring(pathStack.get(0).length()-1));
	    File[] found = new File(lastPath).listFiles();
	    
	    if (found != null)
	    {
	    	List<File> sortedList = Arrays.asList(found);
	    	// Plain files sort before folders, and each group sorts by name in case-sensitive
	    	// String order.
	    	Collections.sort(sortedList, new Comparator<File>(){
				@Override
				public int compare(File file1, File file2) {
					
					if (file1.isDirectory() && !file2.isDirectory())
					{
						return 1;
					}
					else if (!file1.isDirectory() && file2.isDirectory())
					{
						return -1;
					}
					else
					{
						return file1.getName().compareTo(file2.getName());
					}
					
				}
			});
	    	
		    for (File f : sortedList)
		    {
		    	if (f.isDirectory())
		    	{
		    		files.add(f);
		    		displayNames.add(f.getName() + "/");
		    	}
		    	else
		    	{
		    		// Folders are always listed; only plain files are checked against the filter.
		    		if (filter != null && filter.length() > 0)
		    		{
			    		String extension = getExtension(f); 
						for (int i=0; i < filter.length(); i++)
						{
							try
							{
								if (extension.equalsIgnoreCase(filter.getString(i)))
								{
						    		files.add(f);
						    		displayNames.add(f.getName());
						    		break;
								}
							}
							catch (JSONException e)
							{
								;
							}
						}
		    		}
		    		else
		    		{
			    		files.add(f);
			    		displayNames.add(f.getName());
		    		}
		    	}
		    }
	    }
	    
	    // A new adapter is built from displayNames on each refresh, so its rows line up index for
	    // index with files.
	    adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, displayNames.toArray(new String[0]));
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_panel);
		
		String filterString = getIntent().getStringExtra("filter");
		if (filterString != null)
		{
			try
			{
				filter = new JSONArray(filterString);
			}
			catch (JSONException e)
			{
				;
			}
		}
		
		pathLabel = findViewById(R.id.textView1);
		cancelButton = findViewById(R.id.button1);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		});
		listView = findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) 
			{
			    File file = files.get(position);
			    if (file.isDirectory())
			    {
			    	pathStack.add(file.getAbsolutePath() + "/");
			    	refresh();
			    }
			    else
			    {
			    	Intent intent = new Intent();
			    	Bundle bundle = new Bundle();
			    	bundle.putString("file", file.getAbsolutePath());
			    	intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
			    	finish();
			    }
			}
		});
		
		// Set up only after the views are found, since refresh writes to pathLabel and listView.
		pathStack = new ArrayList<String>();
		pathStack.add(this.getExternalFilesDir(null) + "/");
		refresh();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (pathStack.size() > 1)
			{
			    pathStack.remove(pathStack.size() - 1);
		    	refresh();
			}
			// Consumed even at the root, so the back key never closes the panel; only cancel or
			// choosing a file does.
			return true;
		}
		else
		{
			 return false;
		}
	}
}
