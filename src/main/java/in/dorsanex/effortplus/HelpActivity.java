/*
 * Sets up the help screen: a toolbar with an up arrow, a title taken from the launching intent,
 * and a button that opens QuickTourActivity. The up arrow closes the screen.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import in.dorsanex.effortaeoncredit.R;

/** Shows the help text (HelpFragment) and replays the quick tour. */
public class HelpActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        // An absent or empty "title" extra falls back to "Help".
        getSupportActionBar().setTitle(TextUtils.isEmpty(title) ? "Help" : title);
        findViewById(R.id.quickTourButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HelpActivity.this, QuickTourActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity rather than navigating to a parent, so the user
        // returns to whichever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
