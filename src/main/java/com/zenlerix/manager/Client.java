/*
 * Main screen listing the hosts stored in the hosts content provider, each row showing a name, an
 * address and an icon the user can replace. onResume registers a content observer and reloads the
 * list; each provider change re-queries into mHostObjects, clears the bitmap cache and refreshes
 * HostAdapter. Tapping a row opens a connect-or-settings dialog. Tapping an icon stores its
 * position in mClickedIconReference and starts an image picker; onActivityResult shrinks the
 * picked image to a private JPEG and writes its name to that host's IconPath. The options menu
 * adds hosts, generates or shows keys, and shows instructions.
 */
package com.zenlerix.manager;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenlerix.manager.database.ProviderHelper;
import com.zenlerix.manager.dialogs.ConnectOrSettingsDialog;
import com.zenlerix.manager.dialogs.Instructions;
import com.zenlerix.manager.dialogs.OverwriteKeyDialog;
import com.zenlerix.manager.dialogs.ShowPrivateKey;
import com.zenlerix.manager.dialogs.ShowPublicKey;
import com.zenlerix.manager.helpers.GetPhotoInfo;
import com.zenlerix.manager.helpers.NewHostProcessor;
import com.zenlerix.manager.objects.HostObject;
import com.zenlerix.manager.tasks.GenKey;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Client extends BaseActivity {

    /**
     * Prefixed to every crash report that BaseActivity.popup builds.
     */
    public static final String mVersion = "VirtualBox Manager 2 - 1.4";

    /**
     * Icon edge in density-independent units, replaced from R.integer.icon_size in onCreate and
     * multiplied by mScale to get pixels, e.g. 100 × 1.5 = 150 px.
     */
    private int mIconSize = 100;
    private float mScale;
    /**
     * List position of the last tapped icon, -1 until one is tapped; being static, it is shared by
     * every Client instance in the process and read back in onActivityResult.
     */
    private static int mClickedIconReference = -1;
    /**
     * Created during construction on the main thread, so runnables posted to it touch views on the
     * UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Runs icon decoding and picked-image saving off the UI thread; a cached pool adds threads as
     * tasks arrive.
     */
    private Executor mExecutor = Executors.newCachedThreadPool();
    private ArrayList<HostObject> mHostObjects = new ArrayList<HostObject>();

    private HostAdapter mHostAdapter;
    private ListView mHostListView;

    /**
     * sizeOf reports each bitmap's bytes, so the cap is 4194304 bytes (4 MiB). For example, a 150
     * × 150 bitmap at 4 bytes per pixel costs 600 × 150 = 90,000 bytes, so about 46 fit. Keys are
     * list positions, not host ids.
     */
    private LruCache<Integer, Bitmap> mCache = new LruCache<Integer, Bitmap>(4194304) {
        @Override
        protected int sizeOf(Integer key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    /**
     * Constructed with mHandler, so onChange is delivered on the main thread.
     */
    private HostContentObserver mHostContentObserver = new HostContentObserver(mHandler);

    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.client);

        getWindow().setBackgroundDrawableResource(R.drawable.background);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);

        mHostListView = (ListView) findViewById(R.id.host_listview);

        // Display density, used with mIconSize to size every icon in pixels.
        mScale = getResources().getDisplayMetrics().density;
        getIconSize();

        // Built after mScale and mIconSize are set, because its constructor scales the placeholder
        // icon with them.
        mHostAdapter = new HostAdapter();
        mHostListView.setAdapter(mHostAdapter);

        setOnItemClickListener();

        instructions();
    }

    private void getIconSize() {
        mIconSize = getResources().getInteger(R.integer.icon_size);
    }

    private void instructions() {
        // A missing preference counts as true, so the dialog shows until something stores false
        // under this key.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("instructions_not_yet_shown", true)) {
            Instructions instructions = Instructions.newInstance(this);
            instructions.show(getSupportFragmentManager(), Instructions.class.getName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // notifyForDescendents is true, so changes under any child URI also reload. The explicit
        // reload catches changes made while paused, when no observer was registered. Any exception
        // is ignored.
        try {
            getContentResolver().registerContentObserver(ProviderHelper.Hosts.HOSTS_URI, true, mHostContentObserver);
            updateHosts();
        } catch (Exception e) {}
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; errors are ignored.
        try {
            getContentResolver().unregisterContentObserver(mHostContentObserver);
        } catch (Exception e) {}
    }

    private class HostContentObserver extends ContentObserver {

        public HostContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateHosts();
        }
    }

    private void setOnItemClickListener() {
        mHostListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {

                // position indexes mHostObjects directly, matching HostAdapter.getItem.
                ConnectOrSettingsDialog connectOrSettingsDialog = ConnectOrSettingsDialog.newInstance(mHostObjects.get(position));
                connectOrSettingsDialog.show(getSupportFragmentManager(), ConnectOrSettingsDialog.class.getName());
            }
        });
    }

    /**
     * Builds a fresh list from the provider, newest _id first, and swaps it into mHostObjects only
     * after the cursor is fully read. A null cursor yields an empty list.
     */
    private void updateHosts() {
        ArrayList<HostObject> hostObjects = new ArrayList<HostObject>();
        Cursor cursor = getContentResolver().query(ProviderHelper.Hosts.HOSTS_URI, null, null, null, BaseColumns._ID + " DESC");

        while (cursor != null && cursor.moveToNext()) {
            HostObject hostObject = new HostObject();

            // Columns are looked up by name for every row; each name must match the provider's
            // schema exactly.
            hostObject.setId(cursor.getString(cursor.getColumnIndex("_id")));
            hostObject.setName(cursor.getString(cursor.getColumnIndex("Name")));
            hostObject.setAddress(cursor.getString(cursor.getColumnIndex("Address")));
            hostObject.setPort(cursor.getString(cursor.getColumnIndex("Port")));
            hostObject.setUsername(cursor.getString(cursor.getColumnIndex("Username")));
            hostObject.setPassword(cursor.getString(cursor.getColumnIndex("Password")));
            hostObject.setIconPath(cursor.getString(cursor.getColumnIndex("IconPath")));
            hostObject.setKeyAuthEnabled(cursor.getInt(cursor.getColumnIndex("KeyAUthEnabled")));
            hostObject.setKeyUploaded(cursor.getInt(cursor.getColumnIndex("KeyUploaded")));

            hostObjects.add(hostObject);
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        mHostObjects = hostObjects;
        // Cached bitmaps are keyed by position, so after a reload they could belong to different
        // hosts; clearing forces every icon to be decoded again.
        mCache.evictAll();
        mHostAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getSupportMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;

        switch (item.getItemId()) {
        case R.id.add:
            NewHostProcessor newHostProcessor = new NewHostProcessor(this, mHostListView);
            newHostProcessor.execute();
            break;

        case R.id.gen_key:
            // keyExists itself starts key generation when no key file exists, so these three items
            // open their dialog only when a key is already present.
            if (keyExists()) {
                OverwriteKeyDialog overwriteKeyDialog = OverwriteKeyDialog.newInstance();
                overwriteKeyDialog.show(getSupportFragmentManager(), OverwriteKeyDialog.class.getName());
            }
            break;

        case R.id.private_key:
            if (keyExists()) {
                ShowPrivateKey showPrivateKey = ShowPrivateKey.newInstance();
                showPrivateKey.show(getSupportFragmentManager(), ShowPrivateKey.class.getName());
            }
            break;

        case R.id.public_key:
            if (keyExists()) {
                ShowPublicKey showPublicKey = ShowPublicKey.newInstance();
                showPublicKey.show(getSupportFragmentManager(), ShowPublicKey.class.getName());
            }
            break;

        case R.id.instructions:
            Instructions instructions = Instructions.newInstance(this);
            instructions.show(getSupportFragmentManager(), Instructions.class.getName());
            break;

        case R.id.home:
            Toast.makeText(this, "App Closed and Cleared from Memory", Toast.LENGTH_SHORT).show();
            finish();
            break;

        default:
            retval = false;
            break;
        }

        return retval;
    }

    /**
     * Returns true only if the file rsa exists in app storage. Otherwise it starts GenKey and
     * returns false, so the caller skips its dialog for this tap.
     */
    private boolean keyExists() {
        boolean retval = false;
        File privateKey = new File(getFilesDir(), "rsa");
        if (!privateKey.exists()) {
            new GenKey(this).execute();
        } else {
            retval = true;
        }
        return retval;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any OK result is handled as the icon picker's reply; requestCode is not looked at.
        if (resultCode == RESULT_OK) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Yields the picked image's local path and the file name to save under.
                        // Any exception in this block ends in the toast below.
                        Pair<String, String> pathAndName = GetPhotoInfo.run(Client.this, data);

                        String path = pathAndName.first;
                        Log.d(Client.class.getName(), "path: " + path);

                        String name = pathAndName.second;

                        BufferedOutputStream bOut = new BufferedOutputStream(openFileOutput(name, MODE_PRIVATE), 128);
                        try {
                            // Decodes the full image, then crops and scales it to a square of icon
                            // size in pixels (e.g. 100 × 1.5 = 150). The decoded input is
                            // recycled, and the result is written as quality-100 JPEG through a
                            // 128-byte buffer.
                            ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), (int) (mIconSize * mScale), (int) (mIconSize * mScale), ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
                                    .compress(Bitmap.CompressFormat.JPEG, 100, bOut);

                            bOut.flush();
                        } finally {
                            bOut.close();
                        }

                        // The new IconPath reaches the list either through the observer or through
                        // the reload in onResume, because onResume registers before it queries.
                        ContentValues values = new ContentValues();
                        values.put("IconPath", name);
                        getContentResolver().update(ProviderHelper.Hosts.HOSTS_URI, values,
                                "_id" + "=" + "'" + mHostObjects.get(mClickedIconReference).getId() + "'", null);

                    } catch (Exception e) {
                        // Posts the toast through mHandler so it is shown on the main thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Client.this, "Remote Images not Selectable", Toast.LENGTH_SHORT).show();
                            }
                        });
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private class HostAdapter extends BaseAdapter {
        /**
         * A single typeface and a single placeholder bitmap are shared by all rows.
         */
        private Typeface mTypeface = Typeface.createFromAsset(getAssets(), "FreeSerif.ttf");
        private ViewHolder mHolder;
        private Bitmap mNoIcon;

        /**
         * If building the placeholder fails, mNoIcon stays null and rows without a stored icon get
         * no image.
         */
        public HostAdapter() {
            try {
                this.mNoIcon = ThumbnailUtils.extractThumbnail(
                        BitmapFactory.decodeResource(getResources(), R.drawable.no_icon),
                        (int) (mScale * mIconSize),
                        (int) (mScale * mIconSize));
            } catch (Exception e) {
                Toast.makeText(Client.this, "Corrupt Installation, Please Reinstall", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public int getCount() {
            return mHostObjects.size();
        }

        @Override
        public HostObject getItem(int position) {
            return mHostObjects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row gets its own ViewHolder and IconClickListener, stored in the view's tag. A
            // recycled row reuses both, and the listener's position is updated below.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.hostrow, null);

                mHolder.name = (TextView) convertView.findViewById(R.id.hostName);
                mHolder.name.setTypeface(mTypeface);

                mHolder.address = (TextView) convertView.findViewById(R.id.hostAddress);

                mHolder.icon = (ImageView) convertView.findViewById(R.id.hostIcon);
                mHolder.iconClick = new IconClickListener();
                mHolder.icon.setOnClickListener(mHolder.iconClick);

                convertView.setTag(mHolder);

            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            // Reset on every bind, so tapping a recycled row's icon refers to the host it now
            // shows.
            mHolder.iconClick.setPosition(position);
            mHolder.name.setText(getItem(position).getName());
            mHolder.address.setText(getItem(position).getAddress());

            fetchIcon(position, mHolder.icon, getItem(position).getIconPath());

            return convertView;
        }

        /**
         * Tags the ImageView with its position, decodes on the executor only on a cache miss, and
         * posts the result back to the UI thread.
         */
        private void fetchIcon(final int position, final ImageView icon, final String iconPath) {
            // A reused row view takes only the icon of the host that it shows last
            icon.setTag(position);

            if (iconPath != null && !iconPath.equals("")) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // If the file can't be read, the cache stays empty and the posted runnable
                        // sets a null bitmap, clearing the icon.
                        if (mCache.get(position) == null) {

                            try {
                                InputStream in = openFileInput(iconPath);
                                // Scaled to the same pixel size as the placeholder, so each entry
                                // costs about the same number of bytes in the cache.
                                mCache.put(position,
                                        ThumbnailUtils.extractThumbnail(
                                                BitmapFactory.decodeStream(in),
                                                (int) (mScale * mIconSize),
                                                (int) (mScale * mIconSize)));
                                in.close();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Compares the tag with the boxed position, so a view rebound to
                                // another row while decoding ignores this result.
                                if (icon.getTag().equals(position)) icon.setImageBitmap(mCache.get(position));
                            }
                        });
                    }
                });
            } else {
                // With no stored icon the placeholder is set at once, without an executor round
                // trip.
                icon.setImageBitmap(this.mNoIcon);
            }
        }
    }

    private class ViewHolder {
        TextView name;
        TextView address;
        ImageView icon;
        IconClickListener iconClick;
    }

    /**
     * Each row view has one listener, retargeted by setPosition on every bind.
     */
    private class IconClickListener implements View.OnClickListener {
        private int mPosition;

        public void setPosition(int position) {
            this.mPosition = position;
        }

        @Override
        public void onClick(View v) {
            try {
                // Stored before the picker starts, so onActivityResult knows which host's IconPath
                // to update.
                Client.mClickedIconReference = this.mPosition;
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(i, 1010);

            } catch (ActivityNotFoundException e) { // no local app can pick images

                // Without an app that can pick images, opens a store page instead.
                Intent goToMarket =
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alensw.PicFolder"));
                startActivity(goToMarket);
            }
        }
    }
}
