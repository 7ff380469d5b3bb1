/*
 * Loads one invitation by its "_id" extra, marks it read and lists its title and description.
 * While the invitation is not accepted, it adds Accept and Reject buttons. Each button acts on the
 * same id through InvitationDao and then closes the screen. When getById finds nothing for the id,
 * the screen closes at once without marking anything.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.InvitationDao;
import in.dorsanex.effortplus.model.AgendaItem;

/** One job invitation (extra "_id"): its details, accepted (stored dirty for sync) or rejected (removed). */
public class InvitationActivity extends ThemedActivity {
    private InvitationDao invitationDao;
    private AgendaItem invitation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Invitation");
        invitationDao = InvitationDao.getInstance(getApplicationContext());
        // The id is final so that both click listeners can use it. Without the extra it is 0, and
        // the lookup below decides whether that finds a row.
        final long id = getIntent().getLongExtra("_id", 0L);
        invitation = invitationDao.getById(id);
        if (invitation == null) {
            finish();
            return;
        }
        // The invitation is marked read only after the row is known to exist.
        invitationDao.updateRead(id, true);
        LinearLayout details = (LinearLayout) findViewById(R.id.jobDetailsLayout);
        addRow(details, invitation.getTitle());
        addRow(details, invitation.getDescription());
        LinearLayout actions = (LinearLayout) findViewById(R.id.jobActionsLayout);
        // A null accepted flag counts as not accepted, so the buttons show for it as well as for
        // false.
        if (!Boolean.TRUE.equals(invitation.getAccepted())) {
            Button accept = new Button(this), reject = new Button(this);
            accept.setText(R.string.accept_invitation);
            reject.setText(R.string.reject_invitation);
            applyButtonTextColor(accept);
            applyButtonTextColor(reject);
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invitationDao.markAccepted(id);
                    finish();
                }
            });
            // Reject deletes the row by id and closes. There is no confirmation step before either
            // button acts.
            reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invitationDao.delete(id);
                    finish();
                }
            });
            actions.addView(accept);
            actions.addView(reject);
        }
    }

    private void addRow(LinearLayout parent, String text) {
        // Null text adds no row, so a missing title or description leaves no blank line.
        if (text == null) return;
        TextView view = new TextView(this);
        // setPadding takes raw pixels, so these 8s are pixels, not dp.
        view.setPadding(0, 8, 0, 8);
        view.setText(text);
        parent.addView(view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
