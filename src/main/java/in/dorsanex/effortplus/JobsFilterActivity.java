/*
 * Lets the user choose which jobs to show, by job type, priority, completion status and time.
 * onCreate builds three in-memory FilterOption lists from stored booleans, takes the JobType list
 * from JobTypeStore, and draws one removable chip per selected entry in the matching layout. Each
 * button opens a multi-choice dialog whose listener updates the shared list entry and stores the
 * new value at once; OK then clears the layout and redraws its chips. A chip's close button
 * deselects its entry, removes the chip and stores the result, and the menu action closes the
 * screen with RESULT_OK.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.JobTypeStore;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.FilterOption;
import in.dorsanex.effortplus.model.JobType;

import java.util.ArrayList;
import java.util.List;

public class JobsFilterActivity extends ThemedActivity
{
	private String logTag = "JobsFilterActivity";

	/**
	 * One button per filter group; each opens the dialog for that group and is paired with the
	 * layout of the same group below.
	 */
	private Button typeButton, statusButton, priorityButton, timeButton;

	/**
	 * Chip containers; each holds only chips for currently selected entries and is rebuilt from
	 * scratch after a dialog's OK.
	 */
	private LinearLayout typeLayout, priorityLayout, statusLayout, timeLayout;

	private JobTypeStore jobTypeStore;

	private LayoutInflater inflater;

	/**
	 * Shared by all four dialogs: every show method replaces it with a new builder and every OK
	 * handler sets it back to null.
	 */
	private AlertDialog.Builder dialogBuilder;

	/**
	 * Shared by the type dialog, its listener and the chip code; the listener indexes into this
	 * field directly, so it must keep the order used to build the dialog.
	 */
	private List<JobType> jobTypes;

	/**
	 * Position matters: priorityListener maps index 0, 1 and 2 to fixed preference keys, so the
	 * order of the addFilter calls in onCreate must match that mapping.
	 */
	private ArrayList<FilterOption> priorityFilters;

	private List<FilterOption> statusFilters, timeFilters;

	private SettingsCache prefs;

	private String jobLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jobs_filter);
		// The store may return null or an empty list; both cases are checked further down before
		// the list is read.
		jobTypeStore = JobTypeStore.getInstance(getApplicationContext());
		jobTypes = jobTypeStore.getJobTypes();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionbar = getSupportActionBar();
		AppUtils.styleActionBar(actionbar);
		actionbar.setDisplayHomeAsUpEnabled(true);

		typeButton = (Button) findViewById(R.id.filterByJobTypes);
		applyButtonTextColor(typeButton);
		priorityButton = (Button) findViewById(R.id.filterByPriorityButton);
		statusButton = (Button) findViewById(R.id.filterByStatusButton);
		timeButton = (Button) findViewById(R.id.filterByTimeButton);
		applyButtonTextColor(priorityButton);
		applyButtonTextColor(statusButton);
		applyButtonTextColor(timeButton);

		typeLayout = (LinearLayout) findViewById(R.id.selectedJobsByTypeLayout);
		priorityLayout = (LinearLayout) findViewById(R.id.selectedJobsByPriorityLayout);
		statusLayout = (LinearLayout) findViewById(R.id.selectedJobsByStatusLayout);
		timeLayout = (LinearLayout) findViewById(R.id.selectedJobsByTimeLayout);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		prefs = SettingsCache.getInstance(getApplicationContext());
		// With no stored label the title reads "Job filters".
		jobLabel = prefs.getPlainText("label_job_singular", "Job");
		actionbar.setTitle(jobLabel + " filters");

		// The lists are rebuilt on every creation from stored values, and each key defaults to
		// true, so with nothing stored every priority, status and time chip is shown.
		priorityFilters = new ArrayList<FilterOption>();
		statusFilters = new ArrayList<FilterOption>();
		timeFilters = new ArrayList<FilterOption>();

		// prepare filter lists for priority, status and Time

		addFilter("showHighPriorityJobs", priorityFilters, "priorityTypes", "High",
				prefs.getBoolean("showHighPriorityJobs", true));
		addFilter("showMediumPriorityJobs", priorityFilters, "priorityTypes", "Medium",
				prefs.getBoolean("showMediumPriorityJobs", true));
		addFilter("showLowPriorityJobs", priorityFilters, "priorityTypes", "Low",
				prefs.getBoolean("showLowPriorityJobs", true));

		// Status order: index 0 is completed and index 1 is uncompleted, matching statusListener.
		addFilter("showCompletedJobsForMenu", statusFilters, "statusTypes", "Completed jobs",
				prefs.getBoolean("showCompletedJobsForMenu", true));
		addFilter("showUnCompletedJobsForMenu", statusFilters, "statusTypes", "Uncompleted jobs",
				prefs.getBoolean("showUnCompletedJobsForMenu", true));

		// Time order: index 0 past, 1 current, 2 upcoming, matching timeListener.
		addFilter("showPastJobsForMenu", timeFilters, "timeTypes", "Past", prefs.getBoolean("showPastJobsForMenu", true));
		addFilter("showCurrentJobsForMenu", timeFilters, "timeTypes", "Current",
				prefs.getBoolean("showCurrentJobsForMenu", true));
		addFilter("showUpcomingJobsForMenu", timeFilters, "timeTypes", "Upcoming",
				prefs.getBoolean("showUpcomingJobsForMenu", true));

		// add job types to typelayout of views

		addTypeTags(jobTypes, typeLayout, false);
		typeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTypeDialog(jobTypes, typeLayout);
			}
		});

		// With no job types the type button is hidden, so its dialog cannot be opened; addTypeTags
		// has already drawn nothing in this case.
		if (jobTypes == null || jobTypes.size() <= 0)
		{
			typeButton.setVisibility(View.GONE);
		}

		// add priority tags to priority layout of views

		addPriorityTags(priorityFilters, priorityLayout, false);

		priorityButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppUtils.trackEvent("actionClick", "selectCustomerTypes", "From customer tags", getClass().getSimpleName());
				showPriorityDialog(priorityFilters, priorityLayout);
			}
		});

		// add statusfilter tags to status layout of views

		addStatusTags(statusFilters, statusLayout, false);

		statusButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppUtils.trackEvent("actionClick", "selectCustomerTypes", "From customer tags", getClass().getSimpleName());
				showStatusDialog(statusFilters, statusLayout);
			}
		});

		// add timefilter tags to time layout of views

		addTimeTags(timeFilters, timeLayout, false);

		timeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppUtils.trackEvent("actionClick", "selectCustomerTypes", "From customer tags", getClass().getSimpleName());
				showTimeDialog(timeFilters, timeLayout);
			}
		});
	}

	/**
	 * Inflates one chip showing the option's display name; the close button carries the option,
	 * the chip view and its parent as view tags so the shared handler can find what to remove.
	 */
	private View createPriorityTagView(final FilterOption tag, final LinearLayout parent,
									   boolean alsoAddSaveLastChosenTag)
	{
		LinearLayout tagLayout = (LinearLayout) inflater.inflate(R.layout.selected_tag_view, null);
		TextView tagName = (TextView) tagLayout.findViewById(R.id.selectedTagText);
		ImageButton closeButton = (ImageButton) tagLayout.findViewById(R.id.closeButton);
		String name = tag.getDisplayName();
		tagName.setText(name);
		closeButton.setTag(R.id.selected_tag_item, tag);
		closeButton.setTag(R.id.selected_tag_view, tagLayout);
		closeButton.setTag(R.id.selected_tag_view_parent, parent);

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reads the option back from the button's tags rather than the captured parameter;
				// both refer to the same object.
				FilterOption tagItem = (FilterOption) v.getTag(R.id.selected_tag_item);
				View tagView = (View) v.getTag(R.id.selected_tag_view);
				// After this the option is always unselected, so the stored value is "false"; for
				// example, closing the "High" chip writes "false" under showHighPriorityJobs.
				if (tagItem.isSelected())
					tagItem.setSelected(false);
				parent.removeView(tagView);

				prefs.setString(tagItem.getName(),tagItem.isSelected()+"");
			}
		});

		return tagLayout;
	}

	/**
	 * Same chip layout as the FilterOption chips, but labelled with the job type's name, and
	 * removal is stored through JobTypeStore instead of preferences.
	 */
	private View createTypeTagView(final JobType tag, final LinearLayout parent,
								   boolean alsoAddSaveLastChosenTag)
	{
		LinearLayout tagLayout = (LinearLayout) inflater.inflate(R.layout.selected_tag_view, null);
		TextView tagName = (TextView) tagLayout.findViewById(R.id.selectedTagText);
		ImageButton closeButton = (ImageButton) tagLayout.findViewById(R.id.closeButton);
		String name = tag.getName();
		tagName.setText(name);
		closeButton.setTag(R.id.selected_tag_item, tag);
		closeButton.setTag(R.id.selected_tag_view, tagLayout);
		closeButton.setTag(R.id.selected_tag_view_parent, parent);

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				JobType tagItem = (JobType) v.getTag(R.id.selected_tag_item);
				View tagView = (View) v.getTag(R.id.selected_tag_view);
				if (tagItem.isSelected())
					tagItem.setSelected(false);
				parent.removeView(tagView);

				// Persists by type name, so two types with the same name share one stored flag.
				jobTypeStore.setJobTypeSelected(tagItem.getName(), tagItem.isSelected());
			}
		});

		return tagLayout;
	}

	/**
	 * Creates one FilterOption: name is the preference key, displayName is the visible label, type
	 * names the group, and the stored value decides whether it starts selected.
	 */
	private void addFilter(String nm, List<FilterOption> targetList, String type, String displayname,
						   boolean defaultValue)
	{
		FilterOption tag = new FilterOption();
		tag.setSelected(defaultValue);
		tag.setDisplayName(displayname);
		tag.setType(type);
		tag.setName(nm);
		targetList.add(tag);
	}

	/**
	 * Draws a chip for each non-null selected type, in list order; with the flag set it also
	 * stores every type's current state, selected or not.
	 */
	private void addTypeTags(List<JobType> chosenList, LinearLayout parent, boolean alsoAddSaveLastChosenTag)
	{
		if (chosenList != null && chosenList.size() > 0)
		{
			for (int i = 0; i < chosenList.size(); i++)
			{
				JobType tag = chosenList.get(i);
				if (tag != null && tag.isSelected())
				{
					View view = createTypeTagView(tag, parent, false);
					parent.addView(view);
				}
				if (alsoAddSaveLastChosenTag)
				{
					jobTypeStore.setJobTypeSelected(tag.getName(), tag.isSelected());
				}
			}
		}
	}

	private View createStatusTagView(final FilterOption tag, final LinearLayout parent,
									 boolean alsoAddSaveLastChosenTag)
	{
		LinearLayout tagLayout = (LinearLayout) inflater.inflate(R.layout.selected_tag_view, null);
		TextView tagName = (TextView) tagLayout.findViewById(R.id.selectedTagText);
		ImageButton closeButton = (ImageButton) tagLayout.findViewById(R.id.closeButton);
		String name = tag.getDisplayName();
		tagName.setText(name);
		closeButton.setTag(R.id.selected_tag_item, tag);
		closeButton.setTag(R.id.selected_tag_view, tagLayout);
		closeButton.setTag(R.id.selected_tag_view_parent, parent);

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FilterOption tagItem = (FilterOption) v.getTag(R.id.selected_tag_item);
				View tagView = (View) v.getTag(R.id.selected_tag_view);
				if (tagItem.isSelected())
					tagItem.setSelected(false);
				parent.removeView(tagView);
				prefs.setString(tagItem.getName(),tagItem.isSelected()+"");
			}
		});

		return tagLayout;
	}

	/**
	 * Works on any FilterOption list: draws chips for selected entries and, when the flag is set,
	 * writes each entry's state as "true" or "false" under its own name.
	 */
	private void addPriorityTags(List<FilterOption> chosenList, LinearLayout parent, boolean alsoAddSaveLastChosenTag)
	{
		if (chosenList != null && chosenList.size() > 0)
		{
			for (int i = 0; i < chosenList.size(); i++)
			{
				FilterOption tag = chosenList.get(i);
				if (tag != null && tag.isSelected())
				{
					View view = createPriorityTagView(tag, parent, false);
					parent.addView(view);
				}
				if (alsoAddSaveLastChosenTag)
				{
					prefs.setString(tag.getName(),tag.isSelected()+"");
				}
			}
		}
	}

	private View createTimeTagView(final FilterOption tag, final LinearLayout parent,
								   boolean alsoAddSaveLastChosenTag)
	{
		LinearLayout tagLayout = (LinearLayout) inflater.inflate(R.layout.selected_tag_view, null);
		TextView tagName = (TextView) tagLayout.findViewById(R.id.selectedTagText);
		ImageButton closeButton = (ImageButton) tagLayout.findViewById(R.id.closeButton);
		String name = tag.getDisplayName();
		tagName.setText(name);
		closeButton.setTag(R.id.selected_tag_item, tag);
		closeButton.setTag(R.id.selected_tag_view, tagLayout);
		closeButton.setTag(R.id.selected_tag_view_parent, parent);

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FilterOption tagItem = (FilterOption) v.getTag(R.id.selected_tag_item);
				View tagView = (View) v.getTag(R.id.selected_tag_view);
				if (tagItem.isSelected())
					tagItem.setSelected(false);
				parent.removeView(tagView);
				prefs.setString(tagItem.getName(),tagItem.isSelected()+"");
			}
		});

		return tagLayout;
	}

	private void addStatusTags(List<FilterOption> chosenList, LinearLayout parent, boolean alsoAddSaveLastChosenTag)
	{
		if (chosenList != null && chosenList.size() > 0)
		{
			for (int i = 0; i < chosenList.size(); i++)
			{
				FilterOption tag = chosenList.get(i);
				if (tag != null && tag.isSelected())
				{
					View view = createStatusTagView(tag, parent, false);
					parent.addView(view);
				}
				if (alsoAddSaveLastChosenTag)
				{
					prefs.setString(tag.getName(),tag.isSelected()+"");
				}
			}
		}
	}

	private void addTimeTags(List<FilterOption> chosenList, LinearLayout parent, boolean alsoAddSaveLastChosenTag)
	{
		if (chosenList != null && chosenList.size() > 0)
		{
			for (int i = 0; i < chosenList.size(); i++)
			{
				FilterOption tag = chosenList.get(i);
				if (tag != null && tag.isSelected())
				{
					View view = createTimeTagView(tag, parent, false);
					parent.addView(view);
				}
				if (alsoAddSaveLastChosenTag)
				{
					prefs.setString(tag.getName(),tag.isSelected()+"");
				}
			}
		}
	}

	/**
	 * Runs on every tick in the priority dialog, so the model and stored value change before OK is
	 * pressed; an index above 2 updates only the in-memory option.
	 */
	DialogInterface.OnMultiChoiceClickListener priorityListener = new DialogInterface.OnMultiChoiceClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked)
		{
			// Example: unticking "Medium" gives which 1, so that option becomes unselected and
			// "false" is stored under showMediumPriorityJobs.
			FilterOption filterOption = priorityFilters.get(which);
			filterOption.setSelected(isChecked);
			if(which == 0){
				prefs.setString("showHighPriorityJobs",isChecked+"");
			}else if(which == 1){
				prefs.setString("showMediumPriorityJobs",isChecked+"");
			}else if(which == 2){
				prefs.setString("showLowPriorityJobs",isChecked+"");
			}
		}
	};

	/**
	 * Builds parallel arrays of labels and checked states from the list, so row i of the dialog is
	 * list entry i; an empty or null list shows a toast instead.
	 */
	protected void showPriorityDialog(final List<FilterOption> list, final LinearLayout targetScrollView)
	{
		try
		{
			if (list != null && list.size() > 0)
			{
				dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle("Select priorities");
				String[] optionNames = new String[list.size()];
				boolean[] optionBooleans = new boolean[optionNames.length];
				for (int i = 0; i < list.size(); i++)
				{
					FilterOption option = list.get(i);
					optionNames[i] = option.getDisplayName() + "";
					// Every stored state is copied into the dialog as it stands, so rows open
					// ticked exactly for the chips currently shown.
					optionBooleans[i] = option != null && (option.isSelected());
				}

				// Changes take effect through the listener as each row is ticked; if the dialog
				// closes without OK, those changes stay stored but the chips are not redrawn.
				dialogBuilder.setMultiChoiceItems(optionNames, optionBooleans, priorityListener);

				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						dialogBuilder = null;
						// Clearing first keeps chips from appearing twice, since the add method
						// appends a chip for every selected entry.
						targetScrollView.removeAllViews();
						addPriorityTags(priorityFilters, targetScrollView, true);
					}
				});
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
				// Only a tap outside the dialog is blocked from dismissing it; this is set on the
				// shown dialog rather than on the builder.
				dialog.setCanceledOnTouchOutside(false);
			} else
			{
				Toast.makeText(this, "No types found", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * Maps index 0 to the completed key and 1 to the uncompleted key; any other index only changes
	 * the in-memory option.
	 */
	DialogInterface.OnMultiChoiceClickListener statusListener = new DialogInterface.OnMultiChoiceClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked)
		{
			FilterOption filterStatus = statusFilters.get(which);
			filterStatus.setSelected(isChecked);

			if(which == 0){
				prefs.setString("showCompletedJobsForMenu",isChecked+"");
			}else if(which == 1){
				prefs.setString("showUnCompletedJobsForMenu",isChecked+"");
			}
		}
	};

	/**
	 * Same flow as the priority dialog, over the two status options.
	 */
	protected void showStatusDialog(final List<FilterOption> list, final LinearLayout targetScrollView)
	{
		try
		{
			if (list != null && list.size() > 0)
			{
				dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle("Select status");
				String[] optionNames = new String[list.size()];
				boolean[] optionBooleans = new boolean[optionNames.length];
				for (int i = 0; i < list.size(); i++)
				{
					FilterOption filterStatus = list.get(i);
					optionNames[i] = filterStatus.getDisplayName() + "";
					optionBooleans[i] = filterStatus != null && (filterStatus.isSelected());
				}
				dialogBuilder.setMultiChoiceItems(optionNames, optionBooleans, statusListener);

				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						dialogBuilder = null;
						targetScrollView.removeAllViews();
						addPriorityTags(statusFilters, targetScrollView, true);
					}
				});
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
				dialog.setCanceledOnTouchOutside(false);
			} else
			{
				Toast.makeText(this, "No types found", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * Updates both the in-memory JobType and JobTypeStore per tick; it indexes the jobTypes field,
	 * which matches the dialog rows because showTypeDialog is only called with that same list.
	 */
	DialogInterface.OnMultiChoiceClickListener typeListener = new DialogInterface.OnMultiChoiceClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked)
		{
			JobType jobType = jobTypes.get(which);
			jobType.setSelected(isChecked);
			jobTypeStore.setJobTypeSelected(jobType.getName(), isChecked);

		}
	};

	/**
	 * Labels rows with the job type names; an empty list shows a toast, though the button is
	 * already hidden in that case.
	 */
	protected void showTypeDialog(final List<JobType> list, final LinearLayout targetScrollView)
	{
		try
		{
			if (list != null && list.size() > 0)
			{
				dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle("Select type");
				String[] optionNames = new String[list.size()];
				boolean[] optionBooleans = new boolean[optionNames.length];
				for (int i = 0; i < list.size(); i++)
				{
					JobType jobType = list.get(i);
					optionNames[i] = jobType.getName() + "";
					optionBooleans[i] = jobType != null && (jobType.isSelected());
				}
				dialogBuilder.setMultiChoiceItems(optionNames, optionBooleans, typeListener);

				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						dialogBuilder = null;
						targetScrollView.removeAllViews();
						// Redraws from the field list and stores every type's state again,
						// including those left unticked.
						addTypeTags(jobTypes, targetScrollView, true);
					}
				});
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
				dialog.setCanceledOnTouchOutside(false);
			} else
			{
				Toast.makeText(this, "No types found", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e)
		{
		}
	}


	/**
	 * Maps index 0 to past, 1 to current and 2 to upcoming; any other index only changes the
	 * in-memory option.
	 */
	DialogInterface.OnMultiChoiceClickListener timeListener = new DialogInterface.OnMultiChoiceClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked)
		{
			FilterOption filterTime = timeFilters.get(which);
			filterTime.setSelected(isChecked);

			if(which == 0){
				prefs.setString("showPastJobsForMenu",isChecked+"");
			}else if(which == 1){
				prefs.setString("showCurrentJobsForMenu",isChecked+"");
			}else if(which == 2){
				prefs.setString("showUpcomingJobsForMenu",isChecked+"");
			}

		}
	};

	/**
	 * Same flow as the other dialogs, over the three time options.
	 */
	protected void showTimeDialog(final List<FilterOption> list, final LinearLayout targetScrollView)
	{
		try
		{
			if (list != null && list.size() > 0)
			{
				dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle("Select by time");
				String[] optionNames = new String[list.size()];
				boolean[] optionBooleans = new boolean[optionNames.length];
				for (int i = 0; i < list.size(); i++)
				{
					FilterOption filterTime = list.get(i);
					optionNames[i] = filterTime.getDisplayName() + "";
					optionBooleans[i] = filterTime != null && (filterTime.isSelected());
				}
				dialogBuilder.setMultiChoiceItems(optionNames, optionBooleans, timeListener);

				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						dialogBuilder = null;
						targetScrollView.removeAllViews();
						addPriorityTags(timeFilters, targetScrollView, true);
					}
				});
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
				dialog.setCanceledOnTouchOutside(false);
			} else
			{
				Toast.makeText(this, "No types found", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e)
		{
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the menu holding the action that closes this screen with a result.
		getMenuInflater().inflate(R.menu.job_filter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		switch (id)
		{
			// The result carries no intent, so the chosen filters reach other screens only through
			// the stored preferences and JobTypeStore entries written above.
			case R.id.selectedTagKeys:
				setResult(RESULT_OK,null);
				finish();
                break;

			// The toolbar's up arrow is treated as a normal back press, which leaves without
			// setting RESULT_OK.
			case android.R.id.home:
				onBackPressed();
				break;
		}

		// Handled cases still fall through to the parent, so its return value is what the
		// framework sees.
		return super.onOptionsItemSelected(item);
	}
}
