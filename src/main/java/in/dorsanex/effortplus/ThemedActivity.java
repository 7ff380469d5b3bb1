/*
 * Base activity that applies a color theme chosen by the string EffortApplication.appTheme, and
 * offers helpers that tint views, drawables and text with the same palette. onCreate sets the
 * matching style before super.onCreate, inflates activity_base and keeps the screen on. It then
 * either sends the user to the home screen and finishes, when showRootWarning reports a block, or
 * warns when AppUtils says activities are always being finished. While resumed, it listens for a
 * local sync broadcast and opens SyncInProgressActivity. Theme names match case-insensitively, and
 * the helpers differ in what they do with a name outside BlueGray, purple, Green, Indigo and
 * Default.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;

import java.io.File;

public class ThemedActivity extends AppCompatActivity {

    /**
     * Builds an intent for the launcher home screen, flagged NEW_TASK plus CLEAR_TASK so the home
     * activity starts in its own cleared task; onCreate uses it to leave the app when
     * showRootWarning blocks.
     */
    public static Intent createHomeIntent(){
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }

    /**
     * Built by onCreate when activities are always being finished; because it cannot be cancelled,
     * its single button is the only way out, and that button also tries to open the developer
     * settings screen.
     */
    private void showDontKeepActivitiesAlert() {
        AlertDialog dialog = new AlertDialog.Builder(ThemedActivity.this).setTitle("Alert!")
                .setMessage("Please disable Don't keep activities setting, to use this app")
                .setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Throwable is caught because the developer settings action may have no
                        // matching activity on a device; then the tap only closes the dialog.
                        try {
                            ThemedActivity.this.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
                        } catch (Throwable localThrowable) {
                            // ignore
                        }
                    }
                }).create();
        // Outside touches and the back key are both blocked, so the alert cannot be dismissed
        // that way.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // Shows a toast and returns true when the device is rooted or has dangerous apps and the setting blocks it
    protected boolean showRootWarning() {
        SettingsCache settingsCache=SettingsCache.getInstance(getApplicationContext());
        // The root flag is always read; the dangerous-app flag is read only when one of the two
        // checks is enabled, and stays false otherwise.
        boolean isRooted = settingsCache.getBoolean("key_is_this_device_rooted", false);
        boolean isDangerousAppInstalled = false;
        boolean allowRootedDevicesSettings = false;
        // Either check being enabled also changes the default used for a missing
        // allowRootedDevices key.
        if(AppUtils.isDangerousAppCheckEnabled()||AppUtils.isRootBlockingEnabled()){
            isDangerousAppInstalled = settingsCache.getBoolean("key_dangerous_apps_installed_on_this_device", false);
            // The default is true here and false in the else branch, so a missing key can only
            // block when a check is enabled. Example: checks on, key absent, rooted stored as true
            // gives true && true, so the toast shows and the method returns true.
            allowRootedDevicesSettings = settingsCache.getBoolean("allowRootedDevices", true);
        } else {
            allowRootedDevicesSettings = settingsCache.getBoolean("allowRootedDevices", false);
        }
        if (allowRootedDevicesSettings && (isRooted || isDangerousAppInstalled)) {
            String toastStr;
            // When both flags are set, the rooted message wins.
            if(isRooted) {
                toastStr = "It seems your device is rooted. "
                        + getString(R.string.app_name)
                        + " App doesn't work on rooted devices.";
            } else {
                toastStr = "Potentially dangerous apps found on your device. Uninstall them to access "
                        + getString(R.string.app_name)
                        + " app.";
            }
            // The application context keeps the toast independent of this activity, which onCreate
            // may finish right afterwards.
            Toast.makeText(getApplication(), toastStr, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Any theme name other than the four listed falls back to dorsanex_primary_color. The apply*
     * methods below do not share this fallback: they act only on an exact "Default".
     */
    public int getPrimaryColor()
    {
        // appTheme must not be null, since each comparison calls equalsIgnoreCase on it; "green"
        // and "GREEN" both match here.
        if(EffortApplication.appTheme.equalsIgnoreCase("BlueGray")){
            return ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray);
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("purple")){
            return ContextCompat.getColor(getApplicationContext(), R.color.primary_purple);
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Green")){
            return ContextCompat.getColor(getApplicationContext(), R.color.primary_green);
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Indigo")){
            return ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo);
        }
        else{

            return  ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color);
        }
    }
    /**
     * Theme-independent color that both state helpers below use for disabled text.
     */
    public int getDisabledTextColor()
    {
        return ContextCompat.getColor(getApplicationContext(), R.color.disabled_text);

    }
    public int getBlackTextColor()
    {
        return ContextCompat.getColor(getApplicationContext(), R.color.black_text);

    }

    /**
     * Returns the same color as getPrimaryColor as the decimal text of its packed ARGB int; opaque
     * colors have the top bit set, so opaque black would come out as "-16777216".
     */
    public String getPrimaryColorText()
    {
        if(EffortApplication.appTheme.equalsIgnoreCase("BlueGray")){
           return ""+ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray);
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("purple")){
            return ""+ContextCompat.getColor(getApplicationContext(), R.color.primary_purple);
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Green")){
            return ""+ContextCompat.getColor(getApplicationContext(), R.color.primary_green);
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Indigo")){
            return ""+ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo);
        }
        else{
            return ""+ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color);
        }
    }
    /**
     * Sets a 2-pixel stroke in the theme color and, when isBgRequired is true, the same color as
     * fill; any theme name outside the five listed leaves the drawable unchanged.
     */
    public void applyStrokeColor(GradientDrawable gradientDrawable, boolean isBgRequired)
    {

        if(EffortApplication.appTheme.equalsIgnoreCase("BlueGray")){

            gradientDrawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
            if( isBgRequired) {
                gradientDrawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));

            }
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("purple")){

            gradientDrawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
            if( isBgRequired) {
                gradientDrawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
            }
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Green")){
            gradientDrawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
            if( isBgRequired) {
                gradientDrawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
            }
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Indigo")){

            gradientDrawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
            if( isBgRequired) {
                gradientDrawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
            }
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Default")){

            gradientDrawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));
            if( isBgRequired) {
                gradientDrawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));
            }
        }
    }

    /**
     * First puts the banner image file into imageView and clears the view's background, but only
     * when the path is set, the file exists and it decodes; imageView must then be non-null. The
     * theme branch runs afterwards in every case. For the four named colors, the view gets a flat
     * color. For Default, the banner_bg drawable is set back even when a file was found. Any other
     * name leaves whatever the first step did.
     */
    public void applyBackground(View view,ImageView imageView) {
        if(view == null){
            return;
        }
        // TextUtils.isEmpty treats null and "" alike, so either skips the image step.
        if (!TextUtils.isEmpty(AppUtils.getBannerImagePath())) {
            File file = new File(AppUtils.getBannerImagePath());

            if (file.exists()) {

                view.setBackgroundResource(0);
                // createFromPath returns null when the file cannot be decoded, which leaves the
                // image view as it was.
                Drawable d = Drawable.createFromPath(AppUtils.getBannerImagePath());
                if(d!=null){
                    imageView.setImageDrawable(d);
                }
            }
        }


        if(EffortApplication.appTheme.equalsIgnoreCase("BlueGray")){
            view.setBackgroundResource(0);
            view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("purple")){
            view.setBackgroundResource(0);
            view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Green")){
            view.setBackgroundResource(0);
            view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Indigo")){
            view.setBackgroundResource(0);
            view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Default")){

            view.setBackgroundResource(R.drawable.banner_bg);

        }

    }

    /**
     * Colors the button text with the theme color; a null button or an unlisted theme name changes
     * nothing.
     */
    public void applyButtonTextColor(Button button){
        if(button == null) {
            return;
        }
        if(EffortApplication.appTheme.equalsIgnoreCase("BlueGray")){
            button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("purple")){
            button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Green")){
            button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Indigo")){
            button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Default")){
            button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));

        }
    }

    /**
     * Tints the image view's drawable with the theme color through the support-library wrapper;
     * unlike most helpers here, any unlisted name falls back to dorsanex_primary_color, as
     * getPrimaryColor does.
     */
    public void tintIconColor(ImageView imageView){
        if(imageView == null){
            return;
        }
        Drawable wrappedDrawable = DrawableCompat.wrap(imageView.getDrawable());
        GradientDrawable bgShape = (GradientDrawable) imageView.getBackground();
        if(EffortApplication.appTheme.equalsIgnoreCase("BlueGray")){
            DrawableCompat.setTintList(wrappedDrawable,imageView.getResources().getColorStateList(R.color.primary_blueGray));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("purple")){
            DrawableCompat.setTintList(wrappedDrawable,imageView.getResources().getColorStateList(R.color.primary_purple));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Green")){
            DrawableCompat.setTintList(wrappedDrawable,imageView.getResources().getColorStateList(R.color.primary_green));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Indigo")){
            DrawableCompat.setTintList(wrappedDrawable,imageView.getResources().getColorStateList(R.color.primary_indigo));
        }
        else{
            DrawableCompat.setTintList(wrappedDrawable,imageView.getResources().getColorStateList(R.color.dorsanex_primary_color));
        }

    }
    /**
     * Same two steps as applyBackground, but with the drawer image path, and drawer_bg as the
     * drawable for Default.
     */
    public void applyDrawerBackground(View view,ImageView imageView){
        if(view == null){
            return;
        }
        if (!TextUtils.isEmpty(AppUtils.getDrawerImagePath())) {
            File file = new File(AppUtils.getDrawerImagePath());

            if (file.exists()) {

                view.setBackgroundResource(0);
                Drawable d = Drawable.createFromPath(AppUtils.getDrawerImagePath());
                if(d!=null){
                    imageView.setImageDrawable(d);
                }
            }
        }
        if(EffortApplication.appTheme.equalsIgnoreCase("BlueGray")){
            view.setBackgroundResource(0);
            view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("purple")){
            view.setBackgroundResource(0);
            view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Green")){
            view.setBackgroundResource(0);
            view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Indigo")){
            view.setBackgroundResource(0);
            view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Default")){
            view.setBackgroundResource(R.drawable.drawer_bg);
        }
    }
    /**
     * view.getBackground() must be a GradientDrawable, or this cast throws. The fill is always set
     * to the theme color; applyBgColor only decides whether a 2-pixel stroke in that color is
     * added. Unlisted names change nothing.
     */
    public void applyViewStroke(View view,boolean applyBgColor)
    {
        GradientDrawable gradientDrawable= (GradientDrawable) view.getBackground();
        if(EffortApplication.appTheme.equalsIgnoreCase("BlueGray")){
            gradientDrawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
            if(applyBgColor){
                gradientDrawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));}

        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("purple")){
            gradientDrawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
            if(applyBgColor){
                gradientDrawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));}

        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Green")){
            gradientDrawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
            if(applyBgColor){
                gradientDrawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_green));}

        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Indigo")){
            gradientDrawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
            if(applyBgColor){
                gradientDrawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));}

        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Default")){
            gradientDrawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));
            if(applyBgColor){
                gradientDrawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));}
        }
    }
    /**
     * Sets one text color for every state; an unlisted theme name leaves the current text color.
     */
    public void applyTextColor(TextView textview){
        if(textview == null){
            return;
        }
        if(EffortApplication.appTheme.equalsIgnoreCase("BlueGray")){
            textview.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("purple")){
            textview.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Green")){
            textview.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Indigo")){
            textview.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Default")){
            textview.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));

        }
    }

    /**
     * ColorStateList picks the first entry whose state set matches, and colors pair with states by
     * index. An enabled view takes the primary color; any other view matches the negated
     * -state_enabled entry and gets the disabled color.
     */
    public void applyTextColorStates(TextView textview){
        if(textview == null){
            return;
        }

        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}  // disabled

        };

        int[] colors = new int[] {
                getPrimaryColor(),  // enabled
                getDisabledTextColor()  // disabled

        };

        ColorStateList colorStateList=new ColorStateList(states, colors);
        textview.setTextColor(colorStateList);
    }

    /**
     * Same enabled/disabled pairing as applyTextColorStates, but with black_text when enabled, so
     * the result does not depend on the theme.
     */
    public void applyDisabledTextColorStates(TextView textview){
        if(textview == null){
            return;
        }

        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}  // disabled

        };

        int[] colors = new int[] {
                getBlackTextColor(),  // enabled
                getDisabledTextColor()  // disabled

        };

        ColorStateList colorStateList=new ColorStateList(states, colors);
        textview.setTextColor(colorStateList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setTheme must run before super.onCreate and setContentView, so the chosen style reaches
        // the window and the inflated views; an unlisted name sets nothing and keeps the
        // activity's existing theme.
        if(EffortApplication.appTheme.equalsIgnoreCase("BlueGray")){
            setTheme(R.style.ThemeApp_BlueGray);
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("purple")){
            setTheme(R.style.ThemeApp_Purple);
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Green")){
            setTheme(R.style.ThemeApp_Green);
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Indigo")){
            setTheme(R.style.ThemeApp_Indigo);
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Default")){
            setTheme(R.style.AppTheme);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // When blocked, the user lands on the home screen in a cleared task and this activity
        // finishes, so the alert below is not shown in that case.
        if(showRootWarning()) {
            startActivity(createHomeIntent());
            finish();
        } else {
            if(AppUtils.isAlwaysFinishActivitiesEnabled(this)){
                showDontKeepActivitiesAlert();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so the sync broadcast reaches an
        // activity only while it is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter syncFilter = new IntentFilter();
        // Only broadcasts sent through LocalBroadcastManager with exactly this action string
        // arrive here.
        syncFilter.addAction("in.dorsanex.effortplus.ACTION_HUGE_AMOUNT_OF_SYNC_DATA_PROCESSING");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, syncFilter);
    }

    /**
     * Opens SyncInProgressActivity with false and the sync type extra, which is null when absent.
     * NEW_TASK is set because the Context handed to onReceive need not be an activity. A failure
     * to start is ignored.
     */
    public BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            try {
                Intent i = SyncInProgressActivity.createIntent(c, false,
                        intent.getStringExtra("in.dorsanex.effortplus.EXTRA_SYNC_TYPE"));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(i);
            } catch (Exception ex) {
                // ignore
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Unlike applyBackground, "Default" here also gets a flat dorsanex_primary_color background
     * instead of a drawable.
     */
    public void setCustomTheme(View view){
        // Clearing the resource first drops any drawable background before the flat color goes on;
        // a null view or an unlisted name changes nothing.
        if(view == null){
            return;
        }
        if(EffortApplication.appTheme.equalsIgnoreCase("BlueGray")){
            view.setBackgroundResource(0);
            view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("purple")){
            view.setBackgroundResource(0);
            view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Green")){
            view.setBackgroundResource(0);
            view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Indigo")){
            view.setBackgroundResource(0);
            view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
        }
        else if(EffortApplication.appTheme.equalsIgnoreCase("Default")){
            view.setBackgroundResource(0);
            view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));
        }
    }
}
