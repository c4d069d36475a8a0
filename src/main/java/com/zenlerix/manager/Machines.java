/*
 * Lists the virtual machines of one host. The host and the machine list arrive as the hostObject
 * and machines extras of the starting intent, and running machines are drawn in green with an
 * icon. Tapping a row opens a ControlMachine dialog for that host and machine. onCreate and the
 * refresh action start CheckRunning on the same list object the adapter reads. The upload action
 * generates a key when none exists, asks first when the host is marked as already having one, and
 * otherwise uploads at once.
 */
package com.zenlerix.manager;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenlerix.manager.dialogs.ControlMachine;
import com.zenlerix.manager.dialogs.ReuploadConfirmDialog;
import com.zenlerix.manager.objects.HostObject;
import com.zenlerix.manager.objects.MachineObject;
import com.zenlerix.manager.tasks.CheckRunning;
import com.zenlerix.manager.tasks.GenKey;
import com.zenlerix.manager.tasks.Upload;

import java.io.File;
import java.util.ArrayList;

public class Machines extends BaseActivity {

    /**
     * Ids for the two menu items added in code; onOptionsItemSelected matches them alongside
     * android.R.id.home.
     */
    private static final int UPLOAD_KEY = 1;
    private static final int REFRESH = 2;

    private HostObject mHostObject;
    private ArrayList<MachineObject> mMachines = new ArrayList<MachineObject>();

    private ListView mListView;
    private MachineAdapter mMachineAdapter;
    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; the spinner is then hidden at
        // start.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.machines);
        setSupportProgressBarIndeterminateVisibility(false);

        mListView = (ListView) findViewById(R.id.machine_listview);

        // The adapter reads mMachines on every call, so replacing that field and notifying is
        // enough to show a new list.
        mMachineAdapter =  new MachineAdapter();
        mListView.setAdapter(mMachineAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {

                ControlMachine controlMachine = ControlMachine.newInstance(mHostObject, mMachines.get(position));
                controlMachine.show(getSupportFragmentManager(), ControlMachine.class.getName());
            }
        });

        mHostObject = (HostObject) getIntent().getSerializableExtra("hostObject");
        // Replaces the empty list from the field initializer with the list passed by the caller.
        mMachines = (ArrayList<MachineObject>) getIntent().getSerializableExtra("machines");
        mMachineAdapter.notifyDataSetChanged();

        mActionBar = getSupportActionBar();
        mActionBar.setTitle(mHostObject.getName());
        mActionBar.setDisplayHomeAsUpEnabled(true);

        getWindow().setBackgroundDrawableResource(R.drawable.background);

        // Only the value 1 counts as key authentication; any other value shows the password
        // message.
        if (mHostObject.getKeyAuthEnabled() == 1) {
            Toast.makeText(this, "Connection Successful Using:\nPublic Key Authentication", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Connection Successful Using:\nPassword Authentication", Toast.LENGTH_SHORT).show();
        }

        // Starts a status check right away, so the running marks are filled in on first display.
        checkRunning();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items always show in the action bar, using their icons.
        menu.add(0, UPLOAD_KEY, 0, "Upload Public Key").setIcon(R.drawable.upload).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, REFRESH, 0, "Refresh").setIcon(R.drawable.refresh).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;

        switch (item.getItemId()) {
        case UPLOAD_KEY:
            processUploadKey();
            break;

        case REFRESH:
            checkRunning();
            break;

        // The Up arrow enabled in onCreate only finishes this activity.
        case android.R.id.home:
            finish();
            break;

        default:
            retval = false;
            break;
        }

        return retval;
    }

    /**
     * Three outcomes: without the file rsa, GenKey starts for this host. With the key and the
     * host's KeyUploaded at 1, a confirm dialog asks before re-uploading. With the key and any
     * other KeyUploaded value, Upload starts at once.
     */
    private void processUploadKey() {
        File privateKey = new File(getFilesDir(), "rsa");
        if (privateKey.exists()) {
            if (mHostObject.getKeyUploaded() == 1) {
                ReuploadConfirmDialog reuploadConfirmDialog = ReuploadConfirmDialog.newInstance(mHostObject);
                reuploadConfirmDialog.show(getSupportFragmentManager(), ReuploadConfirmDialog.class.getName());
            } else {
                new Upload(this, mHostObject).execute();
            }
        } else {
            new GenKey(this, mHostObject).execute();
        }
    }

    /**
     * Public, so code holding this activity can redraw the list after changing its MachineObjects.
     */
    public void notifyDataSetChanged() {
        mMachineAdapter.notifyDataSetChanged();
    }

    public void checkRunning() {
        // Hands over the mMachines reference itself, so changes made to those objects appear at
        // the next redraw.
        new CheckRunning(this, mHostObject, mMachines).execute();
    }

    public class MachineAdapter extends BaseAdapter {

        private Typeface mTypeface = Typeface.createFromAsset(getAssets(), "FreeSerif.ttf");
        private ViewHolder mHolder;

        @Override
        public int getCount() {
            return mMachines.size();
        }

        @Override
        public MachineObject getItem(int position) {
            return mMachines.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only new rows inflate and set the typeface; recycled rows get their ViewHolder back
            // from the tag.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.machinerow, null);

                mHolder.textView = (TextView) convertView.findViewById(R.id.machine);
                mHolder.textView.setTypeface(mTypeface);

                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            mHolder.textView.setText(getItem(position).getName());
            ObjectAnimator.ofFloat(convertView, "Alpha", 1f, 0f).setDuration(500).start();

            // Both branches set color and drawables, so a recycled row that showed a running
            // machine is fully reset to white with no icons.
            if (getItem(position).getOn()) {
                mHolder.textView.setTextColor(Color.GREEN);
                mHolder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.on, 0, R.drawable.on, 0);
            } else {
                mHolder.textView.setTextColor(Color.WHITE);
                mHolder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            ObjectAnimator.ofFloat(convertView, "Alpha", 0f, 1f).setDuration(500).start();

            return convertView;
        }
    }

    private class ViewHolder {
        private TextView textView;
    }
}
