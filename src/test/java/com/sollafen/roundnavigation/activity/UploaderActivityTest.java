package com.sollafen.roundnavigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.ExpandableListView;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UploaderActivityTest {

    @Test
    public void deletedUploadLeavesTheListWithItsFiles() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        Files.writeString(new File(files, "desc").toPath(), "<tournees>"
                + "<tournee id=\"101\" label=\"A\" statut=\"1\"><ilot id=\"1011\" label=\"A1\"/></tournee>"
                + "<tournee id=\"102\" label=\"B\" statut=\"1\"><ilot id=\"1021\" label=\"B1\"/></tournee></tournees>");
        for (String name : new String[] {"101_1.crl", "1011.cre", "1011.rnt", "1021.crar"}) {
            Files.write(new File(files, name).toPath(), new byte[] {1});
        }
        UploaderActivity activity = Robolectric.setupActivity(UploaderActivity.class);
        ExpandableListView list = activity.getExpandableListView();
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_delete_upload, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(new File(files, "101_1.crl").exists());
        assertFalse(new File(files, "1011.cre").exists());
        assertTrue(new File(files, "1011.rnt").exists());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
    }
}
