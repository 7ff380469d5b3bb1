/*
 * Lists a fixed set of colour themes as tappable rows. When the user confirms one in a dialog, it
 * saves the choice as the local theme and restarts the app from the splash screen so the new theme
 * takes effect. onCreate builds each row through addThemeItem, and each row's click opens
 * showApplyDialog. The dialog's Ok button writes the "LocalThemeColor" preference, calls the
 * application's applyTheme and then relaunches.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;

public class ThemeSettingsActivity extends ThemedActivity {

    private SettingsCache preferences;
    private LayoutInflater inflater;
    private LinearLayout themeLayout;
    private Toolbar toolbar;
    /**
     * Activity reference used as the dialog builder's context. It is assigned in onCreate, so
     * showApplyDialog must not run before onCreate.
     */
    private ThemeSettingsActivity activity;
    /**
     * Inflates one row, colours its swatch by matching the name case-insensitively, sets its label
     * and appends it to themeLayout. The case-insensitive match is why "Purple" from onCreate
     * meets the "purple" test. A name that matches none of the five tests gets no background
     * colour call and keeps whatever the layout gives the button.
     */
    private void addThemeItem(final String themeName) {
        final View rowView = inflater.inflate(R.layout.theme_item, null);
        ImageButton imageView = (ImageButton) rowView.findViewById(R.id.imageView);
        TextView text = (TextView) rowView.findViewById(R.id.textColor);
        if (themeName.equalsIgnoreCase("BlueGray")) {
            imageView.setBackgroundColor(getResources().getColor(R.color.primary_blueGray));
        } else if (themeName.equalsIgnoreCase("purple")) {
            imageView.setBackgroundColor(getResources().getColor(R.color.primary_purple));
        } else if (themeName.equalsIgnoreCase("Green")) {
            imageView.setBackgroundColor(getResources().getColor(R.color.primary_green));
        } else if (themeName.equalsIgnoreCase("Indigo")) {
            imageView.setBackgroundColor(getResources().getColor(R.color.primary_indigo));
        } else if (themeName.equalsIgnoreCase("Default")) {
            imageView.setBackgroundColor(getResources().getColor(R.color.dorsanex_primary_color));
        }
        text.setText(themeName);
        themeLayout.addView(rowView);
        // The theme name is stored as the row's tag, and the click listener reads it back from the
        // clicked view before opening the confirmation dialog.
        rowView.setTag(themeName);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String theme = (String) v.getTag();
                showApplyDialog(theme);
            }
        });

    }

    /**
     * Asks for confirmation before applying a theme. Only the Ok button changes anything, and the
     * dialog cannot be dismissed by touching outside it.
     */
    private void showApplyDialog(final String theme) {

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Apply Theme?")
                .setMessage("Do you want to confirm this " + theme + " theme?")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        preferences.setString("LocalThemeColor", theme);
                        EffortApplication.getInstance().applyTheme();
                        Intent intent = new Intent(ThemeSettingsActivity.this, SplashActivity.class);
                        // NEW_TASK with CLEAR_TASK removes every existing activity of the task, so
                        // the app starts again from SplashActivity with no older screen left
                        // behind under the previous theme.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        finish();
                        System.gc();
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog; the stored theme and the running screens
                    // stay as they are.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .create();
        // Touches outside the dialog do not close it, so the user must pick a button or press
        // back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_settings);
        activity = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        preferences = SettingsCache.getInstance(getApplicationContext());
        // addThemeItem uses both the inflater and themeLayout, so they must be assigned before the
        // addThemeItem calls below.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        themeLayout = (LinearLayout) findViewById(R.id.themeLayout);
        // Rows appear in call order, and these exact strings become the values saved to
        // "LocalThemeColor" on confirm.
        addThemeItem("BlueGray");
        addThemeItem("Purple");
        addThemeItem("Green");
        addThemeItem("Indigo");
        addThemeItem("Default");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_theme_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {

            // The up arrow acts like back; the item is still passed to super afterwards.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
