/*
 * Shows a static legal-notices screen: onCreate hides the progress spinner, styles the action bar
 * with an up arrow and fills the text view with a fixed message. The help menu is inflated, and
 * Home finishes the activity. Pause and resume are reported to the application and AppUtils like
 * the other screens.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;

@SuppressLint("SetJavaScriptEnabled")
public class LegalNoticesActivity extends ThemedActivity {
    private Toolbar toolbar;
    private ProgressBar progressSpinner;
    private TextView legalNoticesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_notices);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        EffortApplication.setCurrentScreen(null);

        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        legalNoticesText = (TextView) findViewById(R.id.legalNoticesTextView);
        // The text is fixed, so the screen does no loading and the spinner stays hidden.
        legalNoticesText.setText("Please see license information at Settings > Google > Open Source");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.help, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen instead of going through the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();
    }

}
