/*
 * Lets the user choose a folder under the app's external files directory and a file name to save
 * to. The full path comes back in the "file" extra with RESULT_OK, and cancel returns
 * RESULT_CANCELED. pathStack holds the folder trail from the root, and refresh lists its last
 * entry. Tapping a folder pushes it and back pops it, while tapping a file does nothing. The save
 * button opens a name dialog that appends the "extension" extra, and an existing target goes
 * through showOverwriteDialog before the result is set. A third button creates a folder in the
 * current one.
 */
package jp.co.solritec.quattro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.solritec.gc011_app.R;

public class SavePanelActivity extends Activity
{
	/**
	 * Starts as the "filename" extra, or "Untitled" when that is absent. It is replaced by each
	 * name confirmed in the save dialog, so reopening the dialog shows the last name typed.
	 */
	private String fileName = null;
	/**
	 * From the "extension" extra, without the dot. When non-empty it filters the listing to
	 * matching files and is appended to the saved name.
	 */
	private String extension = null;
	private List<File> files = null;
    private List<String> displayNames = null;
	private List<String> pathStack = null;
	private ArrayAdapter<String> adapter = null;
	
	private TextView pathLabel = null;
	private ListView listView = null;
	private Button cancelButton = null;
	private Button saveButton = null;
	private Button newFolderButton = null;
	
	/**
	 * The folder is made directly inside the current folder, whose path already ends in "/". An
	 * empty name does nothing; otherwise refresh re-reads the folder so the new entry appears.
	 */
	private void showNewFolderDialog()
	{
		final EditText edit = new EditText(this);
		edit.setInputType(InputType.TYPE_CLASS_TEXT);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info)
			   .setTitle(this.getResources().getString(R.string.enter_folder_name))
			   .setView(edit)
			   .setPositiveButton(getResources().getString(R.string.ok),
				   		new DialogInterface.OnClickListener()
				   {
					   @Override
					   public void onClick(DialogInterface dialog, int which) 
					   {
						   String folderName = edit.getText().toString();
						   if (folderName.length() > 0)
						   {
							   String path = pathStack.get(pathStack.size() - 1) + folderName;
							   File folder = new File(path);
							   folder.mkdir();
							   refresh();
						   }
					   }
				   })
				   .setNegativeButton(getResources().getString(R.string.cancel),
						   new DialogInterface.OnClickListener()
						   {
							   @Override
							   public void onClick(DialogInterface dialog, int which) {
							   }
						   })
						   .show();
	}
	
	/**
	 * A folder of that name cannot be chosen, so that case only offers a close button and the save
	 * dialog is already gone. For an existing file, yes returns its path and finishes, while no
	 * just closes the dialog.
	 */
	private void showOverwriteDialog(final File file)
	{
		AlertDialog.Builder builder = null;
		if (file.isDirectory())
		{
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert)
		   		   .setTitle(this.getResources().getString(R.string.exists_same_folder))
		   		   .setPositiveButton(getResources().getString(R.string.close),
		   				   new DialogInterface.OnClickListener() 
		   				   {
		   					   @Override
		   					   public void onClick(DialogInterface dialog, int which) 
		   					   {
		   					   }
		   				   });
		}
		else
		{
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(this.getResources().getString(R.string.overwrite))
			.setPositiveButton(getResources().getString(R.string.yes),
		   		new DialogInterface.OnClickListener()
		   		{
		   			@Override
		   			public void onClick(DialogInterface dialog, int which) 
		   			{
		   				Intent intent = new Intent();
				    	Bundle bundle = new Bundle();
				    	bundle.putString("file", file.getAbsolutePath());
				    	intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
				    	finish();
		   			}
		   		})
		   		.setNegativeButton(getResources().getString(R.string.no),
		   		new DialogInterface.OnClickListener() 
		   		{
		   			@Override
		   			public void onClick(DialogInterface dialog, int which) 
		   			{
		   			}
		   		});
		}
		builder.show();
	}
	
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
	
	/**
	 * Lists like the open panel: files before folders, each group by name, and folders shown with
	 * a trailing "/". When extension is non-empty, only files whose extension matches it
	 * case-insensitively are kept.
	 */
	private void refresh()
	{
	    files = new ArrayList<File>();
	    displayNames = new ArrayList<String>();
	    String lastPath = pathStack.get(pathStack.size()-1);
	    // The root shows "/" and its subfolder "a" shows "/a/", because the cut keeps the root's
	    // last slash.
	    pathLabel.setText(lastPath.substring(pathStack.get(0).length()-1));
	    File[] found = new File(lastPath).listFiles();
	    
	    if (found != null)
	    {
	    	List<File> sortedList = Arrays.asList(found);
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
		    		if (extension != null && extension.length() > 0)
		    		{
			    		if (!getExtension(f).equalsIgnoreCase(extension)) 
			    		{
			    			continue;
			    		}
		    		}
		    		files.add(f);
		    		displayNames.add(f.getName());
		    	}
		    }
	    }
	    
	    adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, displayNames.toArray(new String[0]));
		listView.setAdapter(adapter);
	}
	
	private void showSaveDialog()
	{
		final EditText edit = new EditText(this);
		edit.setText(this.fileName);
		edit.setInputType(InputType.TYPE_CLASS_TEXT);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info)
			   .setTitle(this.getResources().getString(R.string.enter_file_name))
			   .setView(edit)
			   .setPositiveButton(getResources().getString(R.string.ok),
				   		new DialogInterface.OnClickListener()
				   		{
				   			@Override
				   			public void onClick(DialogInterface dialog, int which) 
				   			{
				   				fileName = edit.getText().toString();
				   				if (fileName.length() > 0)
				   				{
				   					// Example: in "/r/a/" with name "song" and extension "mid",
				   					// the path becomes "/r/a/song.mid".
				   					String path = pathStack.get(pathStack.size() - 1) + fileName;
				   					if (extension != null)
				   					{
				   						path += "." + extension; 
				   					}
				   					File file = new File(path);
				   					// exists is also true for a folder of that name, which
				   					// showOverwriteDialog handles on its own branch.
				   					if (file.exists())
				   					{
				   						showOverwriteDialog(file);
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
				   			}
				   		})
				   		.setNegativeButton(getResources().getString(R.string.cancel),
				   				new DialogInterface.OnClickListener()
				   				{
				   					@Override
				   					public void onClick(DialogInterface dialog, int which) 
				   					{
				   					}
				   				})
				   				.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_panel);
		
		Intent intent = getIntent();
		this.fileName = intent.getStringExtra("filename");
		this.extension = intent.getStringExtra("extension");
		if (this.fileName == null)
		{
			this.fileName = "Untitled";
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
		saveButton = findViewById(R.id.button2);
		saveButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showSaveDialog();
			}
		});
		newFolderButton = findViewById(R.id.button3);
	    newFolderButton.setOnClickListener(new View.OnClickListener() 
	    {
	    	@Override
	    	public void onClick(View v) 
	    	{
	    		showNewFolderDialog();
	    	}
	     });
		listView = findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) 
			{
			    // Only folders respond to a tap; a file is chosen by typing its name in the save
			    // dialog.
			    File file = files.get(position);
			    if (file.isDirectory())
			    {
			    	pathStack.add(file.getAbsolutePath() + "/");
			    	refresh();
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
			// Consumed even at the root, so the back key never closes the panel.
			return true;
		}
		else
		{
			 return false;
		}
	}
}
