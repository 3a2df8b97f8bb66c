/*
 * Shows the profiles of one Bluetooth device as a checklist and lets the user switch each profile
 * on or off, or remove the pairing. onCreate reads a settings object, a list of profile codes as
 * strings and the device from the launching intent, then binds the codes to ProfileAdapter.
 * Checkbox clicks write the new state into the shared deviceSettings and hand it to helper
 * together with the settings' activity id and address. The back button broadcasts the edited
 * settings before finishing, while unpairing finishes without that broadcast.
 */
package com.tools.netgel.blueway;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceProfilesActivity extends BaseActivity {
    /**
     * Shared by onCreate, the back button and every row's checkbox listener; rows read its flags
     * when bound and write them on click.
     */
    private BluetoothDeviceSettings deviceSettings;
    /**
     * Null when the intent carries no extras; the label and the unpair step are then skipped.
     */
    private BluetoothDevice device;

    /**
     * Remove bluetooth pairing to a device
     * using an undocumented method
     */
    private void unpairDevice(BluetoothDevice device) {
        // Looks up a public no-argument removeBond by name and calls it on the device; any
        // failure, including a missing method, is printed and swallowed, so the caller cannot tell
        // whether the bond was removed.
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_device_profiles);

        // Status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_dark_blue));
        }

        // set language
        setLanguage(language);

        Intent i = getIntent();
        deviceSettings = (BluetoothDeviceSettings) i.getSerializableExtra("bluetoothDeviceSettings");

        // Must be present: ProfileAdapter copies it with addAll, which throws on null.
        ArrayList<String> profiles = i.getStringArrayListExtra("bluetoothProfile");
        if (getIntent().getExtras() != null) {
            device = getIntent().getExtras().getParcelable("bluetoothDevice");
        }

        // Back Button
        ImageView backImageView = findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sends the settings, including edits made through the checkboxes, to whatever
                // receives REFRESH_ACTION before this screen closes.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BluetoothDevicesActivity.REFRESH_ACTION);
                broadcastIntent.putExtra("bluetoothDeviceSettings", deviceSettings);
                sendBroadcast(broadcastIntent);

                finish();
            }
        });

        // Unpair a Bluetooth device
        TextView bluetoothUnpairDeviceTextView = findViewById(R.id.bluetoothUnpairDeviceTextView);
        bluetoothUnpairDeviceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes even when there is no device or removal failed, and sends no refresh
                // broadcast.
                if (device != null) {
                    unpairDevice(device);
                }

                finish();
            }
        });

        // Set the label
        TextView textViewApp = findViewById(R.id.textViewApp);
        if (device != null) {
            // Without a device the label keeps the text set by the layout.
            textViewApp.setText(device.getName());
        }

        // Set the list view
        ListView bluetoothDeviceProfilesListView = findViewById(R.id.bluetoothDeviceProfilesListView);
        bluetoothDeviceProfilesListView.setDivider(null);
        bluetoothDeviceProfilesListView.setDividerHeight(0);
        // Rows follow the order of the profile strings in the intent.
        ProfileAdapter profileAdapter = new ProfileAdapter(this, R.layout.bluetooth_device_profile_item, profiles);
        bluetoothDeviceProfilesListView.setAdapter(profileAdapter);
    }


    /**
     * Binds profile code strings to rows of icon, name, description and a checkbox tied to
     * deviceSettings.
     */
    private class ProfileAdapter extends BaseAdapter {

        private Context context;
        private int layoutResource;
        private List<String> profiles;

        ProfileAdapter(Context context, int layoutResource, ArrayList<String> profiles) {
            this.context = context;
            this.layoutResource = layoutResource;
            // Works on its own list, so later changes to the intent's list do not change the rows.
            this.profiles = new ArrayList<String>();
            this.profiles.addAll(profiles);
        }

        /**
         * Throws for a position outside 0 to count minus one, as List.get does.
         */
        public String getProfile(int position) {
            return this.profiles.get(position);
        }

        @Override
        public int getCount() {
            return this.profiles.size();
        }

        @Override
        public Object getItem(int position) {
            return getProfile(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row and its ViewHolder when given one, otherwise inflates the
            // layout and stores a new ViewHolder as its tag.
            View row = convertView;
            ViewHolder viewHolder;

            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResource, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.profileImageView = row.findViewById(R.id.imageViewProfile);
                viewHolder.nameTextView = row.findViewById(R.id.textviewProfileName);
                viewHolder.descriptionTextView = row.findViewById(R.id.textviewProfileDescription);
                viewHolder.checkBox = row.findViewById(R.id.checkBoxProfile);

                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) row.getTag();
            }

            // Each stored string must be a decimal integer, or Integer.valueOf throws; for example
            // "2" gives 2, which is BluetoothProfile.A2DP.
            final Integer profileCode = Integer.valueOf(getProfile(position));
            // The HEADSET, A2DP and HEALTH codes map to call audio, media audio and health. Each
            // is shown by its own flag of deviceSettings.
            switch (profileCode) {
                case BluetoothProfile.HEADSET:
                    viewHolder.profileImageView.setImageResource(R.drawable.headset);
                    viewHolder.nameTextView.setText(getResources().getString(R.string.call_audio));
                    viewHolder.descriptionTextView.setText(getResources().getString(R.string.call_audio_details));
                    viewHolder.checkBox.setChecked(deviceSettings.isHeadsetActive());
                    break;

                case BluetoothProfile.A2DP:
                    viewHolder.profileImageView.setImageResource(R.drawable.a2dp);
                    viewHolder.nameTextView.setText(getResources().getString(R.string.media_audio));
                    viewHolder.descriptionTextView.setText(getResources().getString(R.string.media_audio_details));
                    viewHolder.checkBox.setChecked(deviceSettings.isA2dpActive());
                    break;

                case BluetoothProfile.HEALTH:
                    viewHolder.profileImageView.setImageResource(R.drawable.health);
                    viewHolder.nameTextView.setText(getResources().getString(R.string.health));
                    viewHolder.descriptionTextView.setText(getResources().getString(R.string.health_details));
                    viewHolder.checkBox.setChecked(deviceSettings.isHealthActive());
                    break;

                default:
                    break;
            }

            final ViewHolder finalViewHolder = viewHolder;
            // A click listener rather than a checked-change listener, so setChecked during binding
            // above does not write back; it is replaced on every bind, so a recycled row acts for
            // its current profile. By the time onClick runs the checkbox has already toggled, so
            // isChecked() is the new state: clicking an unticked media row yields
            // setA2dpActive(true).
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (profileCode) {
                        case BluetoothProfile.HEADSET:
                            deviceSettings.setHeadsetActive(finalViewHolder.checkBox.isChecked());
                            helper.modifyHEADSETProfilesDeviceConnected(deviceSettings.getActivityId(), deviceSettings.getAddress(),
                                    finalViewHolder.checkBox.isChecked());
                            break;

                        case BluetoothProfile.A2DP:
                            deviceSettings.setA2dpActive(finalViewHolder.checkBox.isChecked());
                            helper.modifyA2DPProfilesDeviceConnected(deviceSettings.getActivityId(), deviceSettings.getAddress(),
                                    finalViewHolder.checkBox.isChecked());
                            break;

                        case BluetoothProfile.HEALTH:
                            deviceSettings.setHealthActive(finalViewHolder.checkBox.isChecked());
                            helper.modifyHEALTHProfilesDeviceConnected(deviceSettings.getActivityId(), deviceSettings.getAddress(),
                                    finalViewHolder.checkBox.isChecked());
                            break;

                        // Other codes neither change deviceSettings nor call helper.
                        default:
                            break;

                    }
                }
            });

            return row;
        }

        /**
         * Caches the row's child views so rebinding a recycled row skips the findViewById lookups.
         */
        class ViewHolder {
            ImageView profileImageView;
            TextView nameTextView;
            TextView descriptionTextView;
            CheckBox checkBox;
        }
    }
}
