/*
 * Checks the open and save file panels against real files in the app's external files folder.
 * Activities are started through Robolectric, their list view is read as item text, and dialogs
 * are answered by filling the latest AlertDialog and pressing its positive button. The chosen path
 * comes back in the result intent's "file" extra, and the result code is RESULT_OK or
 * RESULT_CANCELED.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.solritec.gc011_app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FilePanelsTest {
    /**
     * Both panels browse from this folder; files made here persist across the tests in a class
     * run.
     */
    private final File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);

    /**
     * Reads the list's items as shown; folders appear with a trailing "/".
     */
    private static List<String> names(Activity panel) {
        ListView list = panel.findViewById(R.id.listView1);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names;
    }

    /**
     * Answers the most recent dialog: text, when given, replaces the dialog's input field, and
     * null keeps what it offers; idle runs the panel's follow-up work.
     */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openPanelBrowsesFilteredFilesAndReturnsTheChosenOne() throws Exception {
        new File(root, "a.TXT").createNewFile();
        new File(root, "b.mid").createNewFile();
        new File(root, "sub").mkdir();
        new File(root, "sub/c.txt").createNewFile();
        // The filter is a JSON array of extensions; "a.TXT" still matches "txt", so the match
        // ignores case, "b.mid" is hidden and folders always show.
        OpenPanelActivity panel = Robolectric.buildActivity(OpenPanelActivity.class,
                new Intent().putExtra("filter", "[\"txt\"]")).setup().get();
        assertEquals(Arrays.asList("a.TXT", "sub/"), names(panel));

        shadowOf((ListView) panel.findViewById(R.id.listView1)).performItemClick(1);
        // The path label is relative to the root, so entering "sub" shows "/sub/".
        assertEquals("/sub/", ((TextView) panel.findViewById(R.id.textView1)).getText().toString());
        // Back in a subfolder returns to its parent instead of closing the panel.
        panel.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(Arrays.asList("a.TXT", "sub/"), names(panel));
        shadowOf((ListView) panel.findViewById(R.id.listView1)).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(panel).getResultCode());
        assertEquals(new File(root, "a.TXT").getPath(), shadowOf(panel).getResultIntent().getStringExtra("file"));

        // Without a filter extra every file is listed.
        OpenPanelActivity cancelled = Robolectric.buildActivity(OpenPanelActivity.class).setup().get();
        assertEquals(Arrays.asList("a.TXT", "b.mid", "sub/"), names(cancelled));
        cancelled.findViewById(R.id.button1).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void savePanelMakesFoldersAndAsksBeforeOverwriting() throws Exception {
        new File(root, "old.txt").createNewFile();
        SavePanelActivity panel = Robolectric.buildActivity(SavePanelActivity.class).setup().get();
        // button3 asks for a folder name, creates that folder and lists it.
        panel.findViewById(R.id.button3).performClick();
        answer("Songs");
        assertTrue(new File(root, "Songs").isDirectory());
        assertEquals(Arrays.asList("old.txt", "Songs/"), names(panel));

        // Saving under an existing name opens a second, overwrite dialog; the panel stays open
        // until that is confirmed.
        panel.findViewById(R.id.button2).performClick();
        answer("old.txt");
        assertTrue(!panel.isFinishing());
        answer(null); // overwrite: yes
        assertEquals(new File(root, "old.txt").getPath(), shadowOf(panel).getResultIntent().getStringExtra("file"));

        SavePanelActivity fresh = Robolectric.buildActivity(SavePanelActivity.class).setup().get();
        fresh.findViewById(R.id.button2).performClick();
        // A fresh panel offers "Untitled", so confirming with no text saves under that name in the
        // root.
        answer(null); // the name offered: Untitled
        assertEquals(new File(root, "Untitled").getPath(), shadowOf(fresh).getResultIntent().getStringExtra("file"));

        SavePanelActivity cancelled = Robolectric.buildActivity(SavePanelActivity.class).setup().get();
        // button1 cancels in both panels.
        cancelled.findViewById(R.id.button1).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
