/*
 * Shows the app's settings screen. At creation it reads each stored option through helper, copies
 * it into the static fields of BlueWayService and ActivityRecognizedService, and binds checkboxes
 * and two custom spinners to those values. Auto-start, sound, notification icon and log options
 * are saved through helper as soon as a box changes. Language, interval and the service switch are
 * only held in fields until the user leaves. Leaving by the Back control or the back key goes
 * through handleBack, which either just finishes or opens a restart dialog that saves those three
 * values and broadcasts a restart action defined by MainActivity.
 */
package com.tools.netgel.blueway;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Settings activity
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Set only by the service checkbox listener, and reset after the initial checkbox states are
     * applied, so loading the screen never counts as a change.
     */
    private Boolean settingsChanged = false;
    /**
     * Language code picked in the spinner; it starts as the stored value and is compared with the
     * inherited language in handleBack.
     */
    private String selectedLanguage;
    /**
     * Interval in seconds picked in the spinner; onCreate overwrites it with the stored value, so
     * the initial 10 only holds before that.
     */
    private Integer selectedInterval = 10;
    private BlueWaySpinner intervalSpinner;
    private BlueWaySpinner languageSpinner;

    /**
     * Check changes and return main activity
     */
    private void handleBack()
    {
        // Finishes directly only when all three pending values match what is active, e.g. stored
        // en-US with the spinner still on en-US, the interval equal to
        // BlueWayService.intervalSeconds and the service box never toggled.
        if( language.equals(selectedLanguage) && BlueWayService.intervalSeconds.equals( selectedInterval ) && (!settingsChanged) ) {
            finish();
        } else {
            // Any difference leads to the dialog, including a service-box toggle that was switched
            // back to its first state, because settingsChanged stays true once set.
            showRestartDialog();
        }
    }

    /**
     * Application restart dialog
     */
    private void showRestartDialog() {
        // Errors while building or showing the dialog are logged and swallowed, and the activity
        // stays open because finish is not reached.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // A plain TextView is used as the dialog body so its size, colour and padding can be
            // set directly.
            TextView textView = new TextView( this );
            textView.setText( R.string.restart_app_message );
            textView.setTextSize( 14 );
            textView.setTextColor( getResources().getColor( R.color.white ) );
            textView.setPadding( 70, 70, 70, 0 );
            textView.setGravity( Gravity.FILL );
            builder.setView( textView );
            builder.setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Only this branch writes language, interval and service state through helper,
                    // and all three are stored before the restart broadcast is sent.
                    helper.modifyLanguage( selectedLanguage );
                    helper.modifyInterval( selectedInterval );
                    helper.modifyDisableService( BlueWayService.disableService );
                    dialog.dismiss();
                    finish();

                    // Send restart app broadcast to MainActivity
                    Intent intent = new Intent( MainActivity.restartAction );
                    // The action string comes from MainActivity; sending it after finish() still
                    // works because finish only schedules the activity's teardown.
                    sendBroadcast(intent);
                }
            });
            // Cancel writes nothing through helper and still closes the settings screen, so the
            // pending language and interval choices are dropped.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });

            AlertDialog alertDialog = builder.create();

            // getWindow can return null, so the background is set only when a window exists.
            if(alertDialog.getWindow() != null) {
                alertDialog.getWindow().setBackgroundDrawableResource(R.color.dark_blue);
            }

            alertDialog.show();

            Button button;

            // getButton returns the buttons only after show() has created the dialog's views,
            // which is why both buttons are coloured after show.
            button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if( button != null ) button.setTextColor(getResources().getColor(R.color.white));

            // Get the alert dialog positive button and change it's text color
            button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if( button != null ) button.setTextColor(getResources().getColor(R.color.white));
        }catch( Exception e ){
            e.printStackTrace();
            ActivityLogger.log( "SettingsActivity.showAlertDialogRestartApplication", e.getMessage() );
        }
    }

    /**
     * Run about activity
     */
	public void AboutActivity( View view )
	{
		Intent about = new Intent( getBaseContext(), AboutActivity.class );
		startActivity( about );
	}

    /**
     * Go back
     */
    public void Back( View view )
    {
        // The on-screen Back control shares the back key's path, so both check for pending changes
        // before leaving.
        handleBack();
    }

    /**
     * View privacy policy
     */
    public void PrivacyPolicy( View view )
    {
        // The page address is passed through a static field that WebActivity.onCreate reads, so it
        // must be set before anything starts that activity.
        WebActivity.pageUrl = "https://privacy.example/policy/";
        UrlCheckTask urlCheckTask = new UrlCheckTask( WebActivity.pageUrl, false );
        // A new pool is built on every tap and shut down once the check is handed to it, so its
        // thread then ends; its queue holds up to 80 tasks.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(80));
        // The task runs on the pool's thread; shutdown lets the already accepted task run to
        // completion but rejects any later submission.
        urlCheckTask.executeOnExecutor(pool);
        pool.shutdown();
    }

    /**
     * Rate application
     */
    public void RateApp( View view )
    {
        try {
            // The market scheme targets an installed store app; if no app handles it,
            // startActivity throws ActivityNotFoundException and the web address below is tried.
            Intent rateIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id="
                    + getPackageName() ) );
            startActivity(rateIntent);
        }catch( ActivityNotFoundException e ) {
            try{
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="  + getPackageName()));
                startActivity(rateIntent);
            }catch( ActivityNotFoundException ex ) {
                // Reached only when neither the store scheme nor the web address can be opened by
                // any app.
                showToast( "You don't have any app that can open this link" );
            }
        }
    }

    /**
     * Send email to application creator
     */
    public void SendMail( View view )
    {
        // ACTION_SENDTO with a mailto Uri limits the chooser to apps that handle email addresses.
        Intent email = new Intent( Intent.ACTION_SENDTO, Uri.fromParts( "mailto","contact@mail.example", null ) );
        startActivity(Intent.createChooser( email, getResources().getString(R.string.send_mail)));
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_settings );

        // Lollipop status bar
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Clearing the translucent flag and requesting system bar backgrounds are both needed
            // before setStatusBarColor takes effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_dark_blue));
        }

		setLanguage( language );
		findViewById(R.id.linearLayoutLanguage).setBackgroundResource(R.drawable.click_selector);
		findViewById(R.id.linearLayoutAbout).setBackgroundResource(R.drawable.click_selector);
		findViewById(R.id.linearLayoutRate).setBackgroundResource(R.drawable.click_selector);
		findViewById(R.id.linearLayoutPrivacyPolicy).setBackgroundResource(R.drawable.click_selector);
		findViewById(R.id.linearLayoutMail).setBackgroundResource(R.drawable.click_selector);

		final CheckBox disableAutoStartBox = findViewById( R.id.checkBoxDisableAutoStart );
		final CheckBox disableServiceBox = findViewById( R.id.checkBoxDisableService );
        final CheckBox enableSoundBox = findViewById( R.id.checkBoxEnableSound );
        final CheckBox hideIconBox = findViewById( R.id.checkBoxHideIcon );
        final CheckBox hideLogBox = findViewById( R.id.checkBoxHideLog );

        // Get interval textViews
        final TextView intervalLabel = findViewById( R.id.textViewInterval );
        // Both labels are final because the service-box listener captures them and recolours them.
        final TextView intervalDetails = findViewById( R.id.textViewIntervalDetails );
        intervalSpinner = findViewById( R.id.spinnerInterval );

        // Setup language spinner
        TreeMap<Integer, LanguageOption> languageOptions = new TreeMap<>();
        // TreeMap keeps keys sorted, so keys 0–6 fix the row order; row positions equal these keys
        // and must match the indices in the selection switch below.
        languageOptions.put( 0, new LanguageOption( R.drawable.flag_de_de, "de-DE", getResources().getString( R.string.german ) ) );
        languageOptions.put( 1, new LanguageOption( R.drawable.flag_el_gr, "el-GR", getResources().getString( R.string.greek ) ) );
        languageOptions.put( 2, new LanguageOption( R.drawable.flag_en_gb, "en-GB", getResources().getString( R.string.english_gb ) ) );
        languageOptions.put( 3, new LanguageOption( R.drawable.flag_en_us, "en-US", getResources().getString( R.string.english_us ) ) );
        languageOptions.put( 4, new LanguageOption( R.drawable.flag_es_es, "es-ES", getResources().getString( R.string.spanish ) ) );
        languageOptions.put( 5, new LanguageOption( R.drawable.flag_it_it, "it-IT", getResources().getString( R.string.italian ) ) );
        languageOptions.put( 6, new LanguageOption( R.drawable.flag_pl_pl, "pl-PL", getResources().getString( R.string.polish ) ) );

        LanguageAdapter languageAdapter = new LanguageAdapter(
                this,
                R.layout.language_item,
                languageOptions );
        languageSpinner = findViewById( R.id.spinnerLanguage );
        languageSpinner.setAdapter(languageAdapter);
        // SRC_ATOP tints the spinner's background drawable dark grey while keeping its shape.
        languageSpinner.getBackground().setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);

        // The constructor has already loaded the entries, so clearing first keeps the list at
        // seven rows instead of fourteen after addItems.
        languageAdapter.clearItems();
        languageAdapter.addItems(languageOptions);
        languageAdapter.notifyDataSetChanged();

        // Stored codes map to the row positions defined above; an unknown code such as fr-FR falls
        // to position 2, the en-GB row, while selectedLanguage keeps the stored string.
        selectedLanguage = helper.getLanguage();
        switch( selectedLanguage ) {
            case "de-DE":
                languageSpinner.setSelection(0);
                break;
            case "el-GR":
                languageSpinner.setSelection(1);
                break;
            case "en-GB":
                languageSpinner.setSelection(2);
                break;
            case "en-US":
                languageSpinner.setSelection(3);
                break;
            case "es-ES":
                languageSpinner.setSelection(4);
                break;
            case "it-IT":
                languageSpinner.setSelection(5);
                break;
            case "pl-PL":
                languageSpinner.setSelection(6);
                break;
            default:
                languageSpinner.setSelection(2);
                break;
        }

        // Setup interval spinner
        TreeMap<Integer, IntervalOption> intervalOptions = new TreeMap<>();
        // Each option pairs the seconds value saved through helper with its display label; keys
        // 0–4 give the row positions used in the switch below.
        intervalOptions.put( 0, new IntervalOption( 5, getResources().getString( R.string.five_seconds ) ) );
        intervalOptions.put( 1, new IntervalOption( 10, getResources().getString( R.string.ten_seconds ) ) );
        intervalOptions.put( 2, new IntervalOption( 15, getResources().getString( R.string.fifteen_seconds ) ) );
        intervalOptions.put( 3, new IntervalOption( 20, getResources().getString( R.string.twenty_seconds ) ) );
        intervalOptions.put( 4, new IntervalOption( 30, getResources().getString( R.string.thirty_seconds ) ) );

		final IntervalAdapter intervalAdapter = new IntervalAdapter(
                this,
                R.layout.interval_item,
                intervalOptions );
        intervalSpinner.setAdapter(intervalAdapter);

        // As with the language list, clearing first keeps five rows rather than ten.
        intervalAdapter.clearItems();
        intervalAdapter.addItems(intervalOptions);
        intervalAdapter.notifyDataSetChanged();

        // A stored value outside 5, 10, 15, 20 and 30, for example 7, selects position 2 (15
        // seconds) but leaves selectedInterval at 7, so handleBack compares 7 with the service's
        // interval.
        selectedInterval = helper.getInterval();
        switch( selectedInterval ) {
            case 5:
                intervalSpinner.setSelection(0);
                break;
            case 10:
                intervalSpinner.setSelection(1);
                break;
            case 15:
                intervalSpinner.setSelection(2);
                break;
            case 20:
                intervalSpinner.setSelection(3);
                break;
            case 30:
                intervalSpinner.setSelection(4);
                break;
            default:
                intervalSpinner.setSelection(2);
                break;
        }

        // The static flag is loaded from storage before any row is drawn, so
        // IntervalAdapter.getView colours rows from the stored state.
        BlueWayService.disableService = helper.getDisableService();
        // Cleared here so the state loaded above is the baseline for handleBack.
        settingsChanged = false;
		// 0 means the service is enabled; any other stored value checks the box and greys out and
		// disables the interval spinner.
		if( BlueWayService.disableService == 0 ) {
			disableServiceBox.setChecked( false );
            intervalLabel.setTextColor( getResources().getColor( R.color.dark_grey ) );
            intervalDetails.setTextColor( getResources().getColor( R.color.dark_grey ) );
            intervalSpinner.setEnabled(true);
            intervalSpinner.getBackground().setColorFilter( getResources().getColor( R.color.dark_grey ), PorterDuff.Mode.SRC_ATOP);
		}
		else {
			disableServiceBox.setChecked( true );
            intervalLabel.setTextColor( getResources().getColor( R.color.light_grey ) );
            intervalDetails.setTextColor( getResources().getColor( R.color.light_grey ) );
            intervalSpinner.setEnabled(false);
            intervalSpinner.getBackground().setColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP);
		}
		// The listener is attached after setChecked, so applying the initial state neither fires
		// it nor marks settingsChanged.
		disableServiceBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                // Marks a pending change; this value is written to storage only from the restart
                // dialog.
                settingsChanged = true;
				if( isChecked ) {
					// The static field changes at once, so every reader of
					// BlueWayService.disableService, including IntervalAdapter.getView, sees the
					// new value before any restart.
					BlueWayService.disableService = 1;
                    intervalLabel.setTextColor( getResources().getColor( R.color.light_grey ) );
                    intervalDetails.setTextColor( getResources().getColor( R.color.light_grey ) );
                    intervalSpinner.setEnabled( false );
                    intervalSpinner.getBackground().setColorFilter( getResources().getColor( R.color.light_grey ), PorterDuff.Mode.SRC_ATOP);
				}
				else {
					BlueWayService.disableService = 0;
                    intervalLabel.setTextColor( getResources().getColor( R.color.dark_grey ) );
                    intervalDetails.setTextColor( getResources().getColor( R.color.dark_grey ) );
                    intervalSpinner.setEnabled( true );
                    intervalSpinner.getBackground().setColorFilter( getResources().getColor( R.color.dark_grey ), PorterDuff.Mode.SRC_ATOP);
				}

                // Reloading the same options makes the spinner rebuild its rows, which read
                // disableService again and switch their text colour.
                intervalAdapter.clearItems();
                intervalAdapter.addItems(intervalOptions);
                intervalAdapter.notifyDataSetChanged();
			}
		});

        // Disable auto start
        BlueWayService.disableAutoStart = helper.getDisableAutoStart();
        // Reset once more; auto start and the boxes below never set settingsChanged, so they never
        // trigger the restart dialog.
        settingsChanged = false;
        if( BlueWayService.disableAutoStart == 0 ) {
            disableAutoStartBox.setChecked( false );
        }
        else {
            disableAutoStartBox.setChecked( true );
        }
        // Unlike the service box, this listener saves the new value through helper immediately.
        disableAutoStartBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                if( isChecked ) {
                    BlueWayService.disableAutoStart = 1;
                    helper.modifyDisableAutoStart( 1 );
                }
                else {
                    BlueWayService.disableAutoStart = 0;
                    helper.modifyDisableAutoStart( 0 );
                }
            }
        });

        // Enable sound mode
        ActivityRecognizedService.soundMode = helper.getEnableSound();
        // The sound flag is held by ActivityRecognizedService; 0 leaves the box unchecked and any
        // other value checks it.
        if( ActivityRecognizedService.soundMode == 0 ) {
            enableSoundBox.setChecked( false );
        } else {
            enableSoundBox.setChecked( true );
        }
        // Each toggle updates the static flag and storage together so they stay equal.
        enableSoundBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                if( isChecked ) {
                    ActivityRecognizedService.soundMode = 1;
                    helper.modifyEnableSound( 1 );
                } else {
                    ActivityRecognizedService.soundMode = 0;
                    helper.modifyEnableSound( 0 );
                }
            }
        });

        // Notification mode
        ActivityRecognizedService.notificationMode = helper.getHideIcon();
        // 0 keeps the notification icon shown; any other value checks the box.
        if( ActivityRecognizedService.notificationMode == 0 ) {
            hideIconBox.setChecked( false );
        } else {
            hideIconBox.setChecked( true );
        }
        hideIconBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                if( isChecked ) {
                    ActivityRecognizedService.notificationMode = 1;
                    helper.modifyHideIcon( 1 );


                    // Remove displayed notification
                    NotificationManager ntfCancelManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (ntfCancelManager != null) {
                        ntfCancelManager.cancel(BlueWayService.notificationId);
                    }
                } else {
                    ActivityRecognizedService.notificationMode = 0;
                    helper.modifyHideIcon( 0 );

                    // Add displayed notification
                    NotificationManager ntfManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Rebuilds the notification with the service's channel and notification id, so
                    // it takes the same slot that was cancelled when the box was checked.
                    NotificationCompat.Builder builder =
                            new NotificationCompat.Builder( getApplicationContext(), BlueWayService.channelId )
                                    .setSmallIcon(R.drawable.blueway_neg)
                                    .setContentTitle( getResources().getString( R.string.app_name ) )
                                    .setContentText( getResources().getString( R.string.blueway_description ) );
                    Intent resultNotificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                    // MainActivity and replaces its extras on each rebuild.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(resultPendingIntent);
                    Notification notification = builder.build();
                    // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT stop the user from swiping the
                    // notification away or clearing it.
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;
                    if(ntfManager != null) ntfManager.notify(BlueWayService.notificationId, notification);
                }
            }
        });

        // Log mode
        ActivityRecognizedService.logLevel = logLevel = helper.getHideLog();
        if( logLevel == 0 ) {
            hideLogBox.setChecked( false );
        } else {
            hideLogBox.setChecked( true );
        }
        // Each toggle updates both copies of the log level and storage together, so they stay
        // equal.
        hideLogBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                if( isChecked ) {
                    ActivityRecognizedService.logLevel = 1;
                    logLevel = 1;
                    helper.modifyHideLog( 1 );
                } else {
                    ActivityRecognizedService.logLevel = 0;
                    logLevel = 0;
                    helper.modifyHideLog( 0 );
                }
            }
        });
	}

    /**
     * Language adapter class
     */
    private class LanguageAdapter extends BaseAdapter {
        /**
         * The map entries are copied into a list so a row position indexes the list directly;
         * position 0 holds key 0 only because the source is a TreeMap.
         */
        private ArrayList<Map.Entry<Integer, LanguageOption>> entries;
        /**
         * Must be an Activity, because getView casts it to obtain a LayoutInflater.
         */
        private Context context;
        private int layoutResId;

        /**
         * Constructor
         *
         * @param context Sets the context
         * @param layoutResId Sets the layout id
         * @param entries Sets the language collection
         */
        LanguageAdapter(Context context, int layoutResId, Map<Integer, LanguageOption> entries ) {
            this.context = context;
            this.layoutResId = layoutResId;
            this.entries = new ArrayList<>();
            // entrySet of a TreeMap iterates in key order, which fixes the row order.
            this.entries.addAll(entries.entrySet());
        }

        /**
         * Detach spinner view
         *
         * @param spinner The spinner view
         */
        private void detachSpinner( final Spinner spinner ) {
            try
            {
                // onDetachedFromWindow is protected in Spinner, so it is looked up by name and
                // made accessible; any failure, such as the method being absent, is only printed.
                Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
                method.setAccessible(true);
                method.invoke(spinner);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Get language option
         *
         * @param position The language option index
         * @return Map.Entry<Integer, LanguageOption>
         */
        public Map.Entry<Integer, LanguageOption> getEntry( int position ) {
            // ArrayList.get throws IndexOutOfBoundsException for a position outside 0 to
            // getCount()-1.
            return entries.get(position);
        }

        /**
         * Clear entries
         */
        void clearItems() {
            entries.clear();
        }

        /**
         * Add new languages
         *
         * @param entries The language option collection
         */
        void addItems( Map<Integer, LanguageOption> entries ) {
            this.entries.addAll(entries.entrySet());
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LanguageViewHolder holder;
            // Inflates a row and caches its child views in a holder only for a new view; a
            // recycled convertView reuses the holder stored in its tag.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResId, parent, false);
                holder = new LanguageViewHolder();
                holder.flagImage = convertView.findViewById(R.id.imageViewCountry);
                holder.nameText = convertView.findViewById(R.id.textViewLanguageName);
                holder.codeText = convertView.findViewById(R.id.textViewLanguageCode);
                holder.positionText = convertView.findViewById(R.id.textViewLanguagePosition);
                holder.rowLayout = convertView.findViewById(R.id.linearLayoutLanguage);
                convertView.setTag(holder);
            } else {
                holder = (LanguageViewHolder) convertView.getTag();
            }

            final Map.Entry<Integer, LanguageOption> entry = getEntry(position);
            holder.flagImage.setImageResource(entry.getValue().flagResId);
            holder.nameText.setText(entry.getValue().languageName);
            holder.codeText.setText(entry.getValue().languageCode);
            holder.positionText.setText(String.valueOf(position));
            // A new listener is set on every bind so it captures this row's position and entry.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the choice in selectedLanguage, which handleBack compares and the
                    // restart dialog saves.
                    selectedLanguage = entry.getValue().languageCode;
                    languageSpinner.setSelection(position);
                    // BaseAdapter's getDropDownView defaults to getView, so these rows serve both
                    // the closed spinner and its popup. A tap opens the popup through performClick
                    // when isOpened reports false, and closes it through detachSpinner otherwise.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!languageSpinner.isOpened())
                                languageSpinner.performClick();
                            else
                                detachSpinner( languageSpinner );
                        }
                    });
                }
            });

            return convertView;
        }

        /**
         * Holds a row's child views so recycled rows skip findViewById.
         */
        class LanguageViewHolder {
            ImageView flagImage;
            TextView nameText;
            TextView codeText;
            TextView positionText;
            LinearLayout rowLayout;
        }
    }

    /**
     * Language option class
     */
    private class LanguageOption {
        /**
         * Drawable resource id of the flag shown in the row.
         */
        int flagResId;
        String languageName;
        /**
         * Code such as en-GB that the restart dialog stores as the language setting.
         */
        String languageCode;
        /**
         * Takes the code before the display name, though the fields list the name first.
         */
        LanguageOption( int flagResId, String languageCode, String languageName ) {
            this.flagResId = flagResId;
            this.languageCode = languageCode;
            this.languageName = languageName;
        }
    }

    /**
     * Interval adapter class
     */
    private class IntervalAdapter extends BaseAdapter {
        /**
         * Same structure as LanguageAdapter: map entries in key order, with positions matching the
         * interval switch in onCreate.
         */
        private ArrayList<Map.Entry<Integer, IntervalOption>> entries;
        private Context context;
        private int layoutResId;

        /**
         * Constructor
         *
         * @param context Sets the context
         * @param layoutResId Sets the layout id
         * @param entries Sets the interval collection
         */
        IntervalAdapter(Context context, int layoutResId, Map<Integer, IntervalOption> entries ) {
            this.context = context;
            this.layoutResId = layoutResId;
            this.entries = new ArrayList<>();
            this.entries.addAll(entries.entrySet());
        }

        /**
         * Detach spinner view
         *
         * @param spinner The spinner view
         */
        private void detachSpinner( final Spinner spinner ) {
            try
            {
                // Same reflective close as in LanguageAdapter; errors are only printed.
                Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
                method.setAccessible(true);
                method.invoke(spinner);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Get interval option
         *
         * @param position The option index
         * @return Map.Entry<Integer, IntervalOption>
         */
        public Map.Entry<Integer, IntervalOption> getEntry( int position ) {
            return entries.get(position);
        }

        /**
         * Clear entries
         */
        void clearItems() {
            entries.clear();
        }

        /**
         * Add new intervals
         *
         * @param entries The option collection
         */
        void addItems( Map<Integer, IntervalOption> entries ) {
            this.entries.addAll(entries.entrySet());
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            IntervalViewHolder holder;
            // New rows are inflated and get a cached holder; recycled rows reuse the holder in
            // their tag.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResId, parent, false);
                holder = new IntervalViewHolder();
                holder.intervalText = convertView.findViewById(R.id.textViewInterval);
                holder.positionText = convertView.findViewById(R.id.textViewIntervalPosition);
                holder.rowLayout = convertView.findViewById(R.id.linearLayoutInterval);
                convertView.setTag(holder);
            } else {
                holder = (IntervalViewHolder) convertView.getTag();
            }

            final Map.Entry<Integer, IntervalOption> entry = getEntry(position);
            holder.intervalText.setText(entry.getValue().label);
            // Row colour is read from the static service flag at bind time, so rows change colour
            // only when the adapter is reloaded, as the service-box listener does.
            if( BlueWayService.disableService == 0 ) {
                holder.intervalText.setTextColor( getResources().getColor( R.color.dark_grey ) );
            } else {
                holder.intervalText.setTextColor( getResources().getColor( R.color.light_grey ) );
            }
            holder.positionText.setText(String.valueOf(position));
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the option's seconds value, e.g. 20 for position 3, into
                    // selectedInterval for handleBack and the restart dialog.
                    selectedInterval = entry.getValue().seconds;
                    intervalSpinner.setSelection(position);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Same open or close toggle as the language rows.
                            if (!intervalSpinner.isOpened())
                                intervalSpinner.performClick();
                            else
                                detachSpinner( intervalSpinner );
                        }
                    });
                }
            });

            return convertView;
        }

        class IntervalViewHolder {
            TextView intervalText;
            TextView positionText;
            LinearLayout rowLayout;
        }
    }

    /**
     * Interval option class
     */
    private class IntervalOption {
        /**
         * Seconds value saved through helper.modifyInterval when the restart is confirmed.
         */
        Integer seconds;
        String label;
        IntervalOption( Integer seconds, String label ) {
            this.seconds = seconds;
            this.label = label;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;
        switch( keyCode )
        {
            // The back key runs the same pending-change check as the Back control, and returning
            // true stops the default back handling.
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                result = true;
                break;
            // The menu key is consumed and does nothing.
            case KeyEvent.KEYCODE_MENU:
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

}
