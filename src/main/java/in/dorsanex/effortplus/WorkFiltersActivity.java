/*
 * Lets the user choose whether only actionable works are shown for one work spec. The choice is
 * persisted through WorkSpecDao.setShowOnlyActionable, keyed by the workSpecId extra. The switch
 * starts on when the incoming showOnlyActionable extra is true or the spec cleans up
 * non-actionable works. In that second case the switch is disabled and the setting forced on.
 * Flipping the switch saves at once, returns RESULT_OK with the new value and finishes the
 * activity.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkSpecDao;

public class WorkFiltersActivity extends ThemedActivity implements CompoundButton.OnCheckedChangeListener {
	private TextView showActionableText;

	private WorkSpecDao workTypeRepository;

	/**
	 * Taken from the launching intent, which defaults to false; workSpecId defaults to 0.
	 */
	private Boolean showOnlyActionable;
	private Long workSpecId;
	private SettingsCache preferences;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Intent intent=new Intent();
		// The result carries the value under "showOnlyActionable", while the search menu item
		// returns it under "isFilter", so callers must read the key of the path that finished.
		intent.putExtra("showOnlyActionable", isChecked);
		workTypeRepository.setShowOnlyActionable(isChecked, workSpecId);
		setResult(RESULT_OK, intent);
		finish();
	}

	private SwitchCompat showActionableSwitch;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_filters);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		preferences = SettingsCache.getInstance(getApplicationContext());


		workTypeRepository = WorkSpecDao.getInstance(getApplicationContext());
		if (toolbar != null)
			setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
		getSupportActionBar().setHomeButtonEnabled(true);

		getSupportActionBar().setTitle("Work Filter");
		showActionableSwitch = (SwitchCompat) findViewById(R.id.showActionableWorks);
		showActionableText = (TextView) findViewById(R.id.showText);
		showOnlyActionable = getIntent().getBooleanExtra("showOnlyActionable", false);
		workSpecId = getIntent().getLongExtra("workSpecId", 0l);

		String workPlural = preferences.getPlainText("label_work_plural", "Works");
		boolean cleanUpNotActionable = workTypeRepository.isCleanUpNotActionable(workSpecId);

		// The initial state is set before the listener is attached below, so setChecked here does
		// not trigger onCheckedChanged, which would save and finish the activity.
		if(showOnlyActionable || cleanUpNotActionable){
			showActionableSwitch.setChecked(true);
		} else {
			showActionableSwitch.setChecked(false);
		}
		showActionableText.setText("Show actionable " + workPlural);
		if (cleanUpNotActionable){
			showActionableSwitch.setEnabled(false);
			// Forcing the stored flag keeps it on for specs that clean up non-actionable works,
			// since the disabled switch cannot change it.
			workTypeRepository.setShowOnlyActionable(true, workSpecId);
		}
		showActionableSwitch.setOnCheckedChangeListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.job_work_search, menu);
		menu.findItem(R.id.action_search).setIcon(R.drawable.send_enable);
		menu.findItem(R.id.action_cancel).setIcon(R.drawable.cancel_small_white);
		// Both items are inflated and given icons but hidden, so the toolbar shows only the up
		// arrow.
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.action_cancel).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_search:
				Intent intent=new Intent();
				// The search item saves the switch state and returns it as "isFilter" with
				// RESULT_OK; the cancel item returns RESULT_CANCELED without saving anything.
				if(showActionableSwitch.isChecked())
				{workTypeRepository.setShowOnlyActionable(true, workSpecId);
					intent.putExtra("isFilter",true);}
				else{
					intent.putExtra("isFilter",false);

					workTypeRepository.setShowOnlyActionable(false, workSpecId);
				}
					setResult(RESULT_OK,intent);
				finish();
				return true;

			case R.id.action_cancel:
				setResult(RESULT_CANCELED,new Intent());
				finish();
				return true;

			case android.R.id.home:
				onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
