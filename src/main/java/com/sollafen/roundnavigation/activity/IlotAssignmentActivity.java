/*
 * Lets the user regroup the routes of the completed rounds. It shows a flat drag-sortable list
 * where each round is a header row followed by its route rows. onResume rebuilds the rows from
 * RoundManager. Saving walks the rows, gives each route to the nearest header above it, then
 * stores and reloads the rounds. Uploading saves first and then sends the rounds with
 * XmlUploadTask; onPause cancels a running upload. The save and upload buttons are enabled or
 * disabled to match these states.
 */
package com.sollafen.roundnavigation.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import app.core.CredentialStore;
import app.core.RoundManager;

import app.ui.IlotAssignmentAdapter;

import app.sync.XmlUploadTask;

import app.util.DialogHelper;
import app.util.NetworkUtils;

import com.mobeta.android.dslv.DragSortListView;
import com.sollafen.roundnavigation.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.Route;
import model.Round;

public class IlotAssignmentActivity extends ListActivity implements XmlUploadTask.XmlUploadCallback {

    /**
     * One list row: onResume builds header rows with a round and no route, and route rows with a
     * route and no round.
     */
    public class AssignmentRow {
        private final Round round;
        private final Route route;

        public AssignmentRow(Round round, Route route) {
            this.round = round;
            this.route = route;
        }

        public Route getRoute() {
            return route;
        }

        public Round getRound() {
            return round;
        }
    }

    private RoundManager         dataStore;
    private IlotAssignmentAdapter rowAdapter;

    private List<AssignmentRow>   assignmentRows;
    private List<Round>              rounds;

    private XmlUploadTask         uploadTask;

    private ImageView             saveButton;
    private ImageView             uploadButton;

    /**
     * Called by DragSortListView with the row's old and new index.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Dropping a row on its own place changes nothing and leaves the buttons as they are; so
            // does moving the first header down unless another header would take the top.
            if (from != to && (from > 0 || assignmentRows.get(1).getRound() != null)) {
                AssignmentRow row = assignmentRows.get(from);

                assignmentRows.remove(row);
                // the first row always stays a round header
                assignmentRows.add(to == 0 ? 1 : to, row);

                // Any accepted move enables both save and upload.
                updateButtons(true, true);
            }

            // Runs even for a refused drop, so the dragged row is drawn back in place.
            rowAdapter.notifyDataSetChanged();
        }
    };

    private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
            if (w > 0.8f) {
                return (rowAdapter.getCount() / 0.001f);
            } else {
                return (2.0f * w);
            }
        }
    };

    private void onSaveClicked() {
        saveAssignments();
        // After saving, only upload stays enabled until the rows change again.
        updateButtons(false, true);
    }

    private void onUploadClicked() {
        if (NetworkUtils.isNetworkAvailable(this, false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        // The network is checked again on confirm, because it may have gone while
                        // the dialog was open.
                        if (NetworkUtils.isNetworkAvailable(IlotAssignmentActivity.this, false)) {
                            saveAssignments();
                            startUpload();
                            // Both buttons stay disabled during and after the upload until
                            // onResume or a drop re-enables them.
                            updateButtons(false, false);
                        } else {
                            DialogHelper.showMessage(IlotAssignmentActivity.this, R.string.no_network_title, R.string.no_network_msg);
                        }
                     }
                }
            );

            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setTitle(R.string.upload_ilot_title);
            builder.setMessage(R.string.upload_ilot_msg);
            builder.show();
        } else {
            DialogHelper.showMessage(this, R.string.no_network_title, R.string.no_network_msg);
        }
    }

    private void updateButtons(boolean saveEnabled, boolean uploadEnabled) {
        saveButton.setImageResource(saveEnabled ? R.drawable.ic_menu_save : R.drawable.ic_menu_save_disabled);
        saveButton.setEnabled(saveEnabled);

        uploadButton.setImageResource(uploadEnabled ? R.drawable.ic_menu_upload : R.drawable.ic_menu_upload_disabled);
        uploadButton.setEnabled(uploadEnabled);
    }

    @Override
    public void onUploadFinished(boolean success, int status) {
        // Success needs both the task's flag and HTTP status 200; anything else is reported with
        // the status.
        if (success && status == 200) {
            DialogHelper.showMessage(IlotAssignmentActivity.this, R.string.upload_ilot_title, R.string.upload_ilot_res_msg);
        } else {
            DialogHelper.showHttpError(IlotAssignmentActivity.this, status, null);
        }

        uploadTask = null;
    }

    /**
     * Internally updates the list of assignments.
     */
    protected void saveAssignments() {
        // Rebuilds rounds in row order, emptying each header's route list and refilling it with
        // the routes below it. Example: [R1, a, R2, b, c] gives R1 = [a] and R2 = [b, c]. Routes
        // above the first header are dropped.
        rounds.clear();

        Round round = null;

        for (AssignmentRow row : assignmentRows) {
            if (row.getRound() != null) {
                round = row.getRound();
                round.getRoutes().clear();
                rounds.add(round);
            } else if (round != null) {
                round.getRoutes().add(row.getRoute());
            }
        }

        // persist the round changes once done, and refresh it
        dataStore.replaceRounds(rounds, false);
        dataStore.saveRounds();
        // Reloaded after saving, so rounds holds the stored state that startUpload sends.
        dataStore.loadRounds();

        rounds = dataStore.getCompletedRounds();
    }

    protected void startUpload() {
        // Upload target is the login, a file separator, then "reception/".
        String baseDirectory = new CredentialStore(this).getLogin() + File.separator;

        uploadTask = new XmlUploadTask(this, rounds, baseDirectory + "reception/", this);
        uploadTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sortable_listview);

        // The rounds are stored in the file "desc" in the app's files directory.
        File xmlFile = new File(getFilesDir(), "desc");

        dataStore = new RoundManager(this, xmlFile);
        assignmentRows = new ArrayList<>();
        rowAdapter = new IlotAssignmentAdapter(this, assignmentRows);
        setListAdapter(rowAdapter);

        // The layout's list must be a DragSortListView for the drop and scroll hooks.
        DragSortListView dslv = (DragSortListView)getListView();

        dslv.setDropListener(dropListener);
        dslv.setDragScrollProfile(dragScrollProfile);


        ActionBar actionBar = getActionBar();

        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ilot_assignment_menu, menu);

        MenuItem saveMenuItem = menu.findItem(R.id.menu_save_data);
        // A click and a long click both save.
        saveMenuItem.getActionView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onSaveClicked();
                return true;
            }
        });
        saveMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        saveButton = (ImageView)saveMenuItem.getActionView().findViewById(R.id.image_btn_menu);

        MenuItem uploadMenuItem = menu.findItem(R.id.menu_upload_data);
        // A click and a long click both start the upload flow.
        uploadMenuItem.getActionView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onUploadClicked();
                return true;
            }
        });
        uploadMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUploadClicked();
            }
        });

        uploadButton = (ImageView)uploadMenuItem.getActionView().findViewById(R.id.image_btn_menu);

        // rounds is set in onResume and the buttons here. Both places guard, so whichever runs
        // second sets the buttons: save off, upload on only when rounds exist.
        if (rounds != null) {
            updateButtons(false, rounds.size() > 0);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            this.finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // cancel upload just in case it was running
        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
    }

    @Override
    protected void onResume()  {
        super.onResume();

        // Reloads from the store each time, so unsaved row moves are discarded.
        dataStore.loadRounds();
        rounds = dataStore.getCompletedRounds();

        assignmentRows.clear();

        for (Round round : rounds) {
            assignmentRows.add(new AssignmentRow(round, null));

            for (Route route : round.getRoutes()) {
                assignmentRows.add(new AssignmentRow(null, route));
            }
        }

        if (saveButton != null && uploadButton != null) {
            updateButtons(false, rounds.size() > 0);
        }

        rowAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUploadCancelled() {
        // Clears the task so onPause does not try to cancel it again.
        uploadTask = null;
    }
}
