/*
 * Lists works that have a pending work invitation or pending action invitations and lets the user
 * accept or reject them. The list comes from a CursorLoader over the invitations content URI and
 * is shown in a RecyclerView whose adapter owns the current cursor. Each row looks its work up
 * again by the cursor's first column, collects that work's action invitations, and wires its
 * accept and reject buttons to a confirmation dialog. Confirming updates either the work's
 * invitation flag or each checked action invitation. It then triggers a sync, notifies the
 * application and restarts loader 0 so the list reloads. The start-work preference gates both
 * opening a work and confirming.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.ActionInvitation;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the raw LoaderCallbacks, so results arrive as Object and onLoadFinished casts them to
 * Cursor.
 */
public class WorkAndActionInvitationsActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks {

	private RecyclerView recyclerView;
	private TextView emptyView;
	private InvitationAdapter adapter;

	private SettingsCache preferences;
	private WorkSpecDao workTypeRepository;
	private WorkActionInvitationDao invitationRepository;
	private WorkActionSpecDao workActionSpecDao;
	private WorksDao workRepository;
	private FormDao formDao;

	/**
	 * Both flags are read only in onCreate; onResume restarts the loader but does not reread them,
	 * so they keep their launch-time values while the activity lives.
	 */
	private boolean startWorkMandatory;
	private boolean working;

	private Toolbar toolbar;
	/**
	 * Shared between the checkbox listeners and the OK handler of the dialog; showActionDialog
	 * replaces it with a new list whenever the dialog has invitations, so it holds the selection
	 * of the latest such dialog only.
	 */
	List<Long> selectedInvitationIds;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_and_action_invitations);

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		if(toolbar !=null)
			setSupportActionBar(toolbar);

		getSupportActionBar().setTitle("Work and action invitations");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		workTypeRepository = WorkSpecDao.getInstance(getApplicationContext());
		formDao= FormDao.getInstance(getApplicationContext());
		invitationRepository = WorkActionInvitationDao.getInstance(getApplicationContext());
		workActionSpecDao = WorkActionSpecDao.getInstance(getApplicationContext());
		workRepository = WorksDao.getInstance(getApplicationContext());
		preferences = SettingsCache.getInstance(getApplicationContext());

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		emptyView = (TextView) findViewById(R.id.noInvitation);
		adapter = new InvitationAdapter();
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);

		startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
		working = preferences.getBoolean("working", false);
		// Loader id 0 is the one restarted in onResume and after a dialog is confirmed.
		getSupportLoaderManager().initLoader(0, null, this);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves exactly like the back key; the call still falls through to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		String selection = "";

		// SQL AND binds tighter than OR, so a row matches when it is an unaccepted work invitation
		// in state 1, or when it has fewer accepted than active action invitations and is flagged
		// to show and not completed. Boolean columns are compared as the text 'true' and 'false'.
		selection = "(invitation_state = 1" +
					" AND is_invitation = 'true' AND invitation_accepted = 0)" +
					" OR (accepted_action_invitations < active_action_invitations) " +
					"AND is_actionable_to_show_work_invitation = 'true' AND completed = 'false'";

		// Publishes the selection through a static field of WorksFragment, which is state shared
		// outside this activity.
		WorksFragment.activeFilterLabel = selection;
		// The projection is WorksContract.ALL_COLUMNS even though the URI is the invitations one;
		// bind reads columns 0, 1, 2, 11 and 13 by index, so their order in that array must not
		// change.
		CursorLoader cursorLoader = new CursorLoader(
			getApplicationContext(),
			EffortProvider.InvitationsContract.CONTENT_URI,
			EffortProvider.WorksContract.ALL_COLUMNS,
			selection,
			null,
			null);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		updateList(loader, (Cursor) data);
	}

	/**
	 * Nothing is released here; the adapter keeps the last cursor until swapCursor replaces and
	 * closes it.
	 */
	@Override
	public void onLoaderReset(Loader loader) {

	}

	/**
	 * Shows the empty view instead of the list when the cursor has no rows, then hands the cursor
	 * to the adapter, which closes the one it held before.
	 */
	public void updateList(Loader<Cursor> loader, Cursor c) {
		if(c.getCount() == 0){
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}

		if(adapter != null)
			adapter.swapCursor(c);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-runs the query every time the activity returns to the foreground, including after
		// WorkActivity closes, so rows reflect changes made elsewhere.
		getSupportLoaderManager().restartLoader(0, null, this);
	}


	private class InvitationViewHolder extends RecyclerView.ViewHolder {
		private View cardView;
		private TextView nameView;
		private TextView specView;
		private TextView durationView;
		private Button acceptButton;
		private Button rejectButton;
		private TextView elapsedView;

		public InvitationViewHolder(View itemView) {
			super(itemView);
			cardView = itemView.findViewById(R.id.card_view);
			nameView = (TextView) itemView.findViewById(R.id.workNameTextView);
			specView = (TextView) itemView.findViewById(R.id.workSpecTextView);
			durationView = (TextView) itemView.findViewById(R.id.durationTextView);
			elapsedView = (TextView) itemView.findViewById(R.id.elapsedTimeTextView);
			acceptButton = (Button) itemView.findViewById(R.id.accept_button);
			rejectButton = (Button) itemView.findViewById(R.id.reject_button);
			applyButtonTextColor(rejectButton);
			applyButtonTextColor(acceptButton);
		}

		/**
		 * Expects the adapter to have already moved the cursor to this row's position.
		 */
		public void bind(Cursor cursor) {
			if (cursor != null) {
				// swapCursor closes the previous cursor, so a bind that reaches a closed one
				// returns without touching the views.
				if(cursor.isClosed()){
					return;
				}


				// Column 0 is the local work id; when no stored work has that id, the card is
				// hidden instead of the row being removed.
				final Long id = cursor.getLong(0);
				final Work work = workRepository.loadWork(id);
				if(workRepository.loadWork(id) == null){
					cardView.setVisibility(View.GONE);
					return;
				}

				cardView.setVisibility(View.VISIBLE);
				cardView.setTag(id);
				cardView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.trackEvent("actionClick", "viewWork", "From works", getClass().getSimpleName());

						// This reduces to not mandatory or already working; the else branch is the
						// only remaining case.
						if (!startWorkMandatory || (startWorkMandatory && working)) {
							// Reloads the work at click time through getLocalIdAlias because it
							// may have been removed after the row was bound.
							Work storedWork = workRepository.loadWork(work.getLocalIdAlias());
							if(storedWork!=null) {
								Intent workIntent = new Intent(WorkAndActionInvitationsActivity.this, WorkActivity.class);
								workIntent.putExtra("editMode", false);
								workIntent.putExtra("workSpecId", work.getWorkSpecId());
								workIntent.putExtra("_id", id);
								startActivity(workIntent);
							}else {
								Toast.makeText(getApplicationContext(),"Some one rejected or accepted the work So you can't perform", Toast.LENGTH_SHORT).show();
							}
						} else if (startWorkMandatory && !working) {
							Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
						}
					}
				});

				if(nameView!=null) {
					String value=null;
					// Column 1 is passed to getFormLabel; an empty label leaves nameView with
					// whatever text the recycled view already had.
					value=formDao.getFormLabel(cursor.getLong(1), true, false);
					if (!TextUtils.isEmpty(value)) {
						nameView.setText(value);
					}
				}

				if(specView != null) {
					// Column 2 is the work spec id looked up for the spec name.
					specView.setText(workTypeRepository.getById(cursor.getLong(2)).getName());
				}

				if(durationView != null) {
					// Columns 11 and 13 hold the start and end strings, each parsed by
					// DateUtils2.parseDate only when non-empty.
					String startTimeString = cursor.getString(11);
					String  endTimeString= cursor.getString(13);

					Date endTime =  null;
					if(!TextUtils.isEmpty(endTimeString)){
						endTime = DateUtils2.parseDate(endTimeString);
					}

					Date startTime = null;
					if(!TextUtils.isEmpty(startTimeString)){
						startTime=DateUtils2.parseDate(startTimeString);
					}

					SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

					if(!TextUtils.isEmpty(startTimeString)) {
						if (!TextUtils.isEmpty(endTimeString)) {
							durationView.setVisibility(View.VISIBLE);
							// 86400000 ms is 24 hours. A span up to and including that shows one
							// date and two times, for example "yyyy-MM-dd 09:00 - 17:30". A longer
							// span shows the full date and time at both ends.
							if((endTime.getTime() - startTime.getTime())<=86400000) {
								String startDateString = null;
								if(startTime!=null) {
									startDateString = dateFormatter.format(startTime);
								}
								String startTimeOfDay = null;
								if(startTime!=null) {
									startTimeOfDay = timeFormatter.format(startTime);
								}
								String endTimeOfDay = null;
								if(endTime!=null) {
									endTimeOfDay = timeFormatter.format(endTime);
								}

								durationView.setText(startDateString + " " + startTimeOfDay + " - " + endTimeOfDay);
							}else if((endTime.getTime() - startTime.getTime())>86400000) {
								String startDateTimeString = null;
								if(startTime!=null) {
									startDateTimeString=dateTimeFormatter.format(startTime);
								}

								String endDateTimeString =null;
								if(endTime!=null) {
									endDateTimeString=dateTimeFormatter.format(endTime);
								}
								durationView.setText(startDateTimeString + " - " + endDateTimeString);
							}
						} else {
							durationView.setVisibility(View.GONE);
							durationView.setText("");
						}
					}else{
						durationView.setVisibility(View.GONE);
					}

				}

				// Appends the pending not-actionable invitations and then the pending ones for the
				// spec ids returned by AppUtils.getPendingActionSpecIds, without removing
				// duplicates; the second query runs only when that id string is non-empty.
				List<ActionInvitation> actionInvitations = invitationRepository.getPendingNotActionable(id);

				Long workSpecId = workRepository.getWorkSpecIdOf(id);
				String pendingSpecs = AppUtils.getPendingActionSpecIds(getApplicationContext(), id,workSpecId);

				List<ActionInvitation> openActionInvitations = null;
				if(!TextUtils.isEmpty(pendingSpecs)){
					openActionInvitations = invitationRepository.findPendingBySpecIds(id, pendingSpecs);
				}

				final List<ActionInvitation> allInvitations = new ArrayList<>();
				if(actionInvitations!=null && actionInvitations.size()>0){
					allInvitations.addAll(actionInvitations);
				}

				if(openActionInvitations!=null && openActionInvitations.size()>0){
					allInvitations.addAll(openActionInvitations);
				}

				// Because && binds tighter than ||, this is true when the work is in invitation
				// state 1, or when the combined invitation list is empty.
				final boolean isWorkInvitation =work!=null && (work.getInvitationState()!=null && work.getInvitationState()==1) || (allInvitations==null || allInvitations.size()<=0);

				// The waiting time counts from the work's creation for a work invitation;
				// otherwise it counts from the first combined action invitation.
				if(elapsedView !=null){
					Date createdDate = null;
					if(isWorkInvitation){
						createdDate = work.getCreatedTime();
					}else if(allInvitations!=null && allInvitations.size()>0){
						createdDate = allInvitations.get(0).getCreatedTime();
					}

					if(createdDate!=null){
						SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm");
						String showTime = formatter.format(createdDate);
						if(!TextUtils.isEmpty(showTime)){
							// Today's start comes from DateUtils2.formatDayStart(0) parsed back
							// into a Date. Items created before it show "Waiting since" with the
							// formatted date and time.
							Date today = DateUtils2.parseDate(DateUtils2.formatDayStart(0));
							if(createdDate.after(today)){
								// Example: a difference of 5,400,000 ms gives hrs 1 and minutes
								// (5,400,000 % 3,600,000) / 60,000 = 30, so the text is "Waiting
								// for 1 hrs 30 mins". At 60,000 ms or less both values are null,
								// the text stays empty and elapsedView is not updated.
								Long difference = System.currentTimeMillis() - createdDate.getTime();
								Long hrs = difference >=3600000? difference/3600000:null;
								Long minutes = null;
								if(difference>60000){
									minutes = difference>60000?(difference%3600000)/60000:difference/60000;
								}
								showTime = "";
								showTime = (hrs==null?"":hrs+ " hrs ")+(minutes==null?"":minutes+ " mins");
								if(!TextUtils.isEmpty(showTime)) {
									showTime = "Waiting for " + showTime;
									elapsedView.setText(showTime);
								}
							}else {
								showTime = "Waiting since " + showTime;
								elapsedView.setText(showTime);
							}
						}
					}
				}

				// The action title becomes plural only when more than one invitation was combined.
				final String title = isWorkInvitation ?
						"Are you sure you want to accept this Invitation?" :
						"Are you sure you want to accept the following action" + ((allInvitations!=null && allInvitations.size()>1)?" Invitations?" :" Invitation?");

				final String rTitle = isWorkInvitation ?
						"Are you sure you want to reject this Invitation?" :
						"Are you sure you want to reject the following action" + ((allInvitations!=null && allInvitations.size()>1)?" Invitations?" :" Invitation?");

				// Listeners are attached again on every bind, replacing those left on a recycled
				// view. Each click checks again that the work still exists before opening the
				// dialog.
				acceptButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Work storedWork = workRepository.loadWork(work.getLocalIdAlias());
						if(storedWork!=null) {
							showActionDialog(work, allInvitations, title, true);
						}else {
							Toast.makeText(getApplicationContext(),"Some one rejected or accepted the work So you can't perform", Toast.LENGTH_LONG).show();
						}
					}
				});

				rejectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Work storedWork = workRepository.loadWork(work.getLocalIdAlias());
						if(storedWork!=null) {
							showActionDialog(work, allInvitations, rTitle, false);
						}else {
							Toast.makeText(getApplicationContext(),"Some one rejected or accepted the work So you can't perform", Toast.LENGTH_LONG).show();
						}
					}
				});

				// The reject button is hidden only when getCanRejectInvitation is explicitly
				// false; a null value shows it.
				if(work.getCanRejectInvitation()!=null && !work.getCanRejectInvitation()){
					rejectButton.setVisibility(View.GONE);
				}else {
					rejectButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Opens a confirmation dialog with one checkbox per action invitation, all checked at first.
	 * Its OK button applies the accept or reject chosen by the accept argument.
	 */
	private void showActionDialog(final Work work, final List<ActionInvitation> allInvitations, String title, final boolean accept){
		// Uses the same start-work gate as the card click, so no dialog appears until work has
		// started.
		if (startWorkMandatory && !working) {
			Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
			return;
		}

		final AlertDialog dialog = new AlertDialog.Builder(this).create();

		final ScrollView view = (ScrollView) LayoutInflater.from(this).inflate(R.layout.custom_dialog_for_work_invitations, null);
		TextView dialogTitle = (TextView) view.findViewById(R.id.dialogTitle);
		dialogTitle.setText(title);
		Button okButton = (Button) view.findViewById(R.id.okButton);

		if(allInvitations!=null && allInvitations.size()>0){
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.action_invitations_layout);

			// Every id is added up front because each checkbox starts checked; the listener then
			// keeps the list matching the boxes.
			selectedInvitationIds = new ArrayList<Long>();

			for (ActionInvitation invitation : allInvitations) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(10,0,0,0);
				final CheckBox checkBox = new CheckBox(this);
				checkBox.setText(workActionSpecDao.getWorkActionSpec(invitation.getWorkActionSpecId()).getName());
				checkBox.setChecked(true);

				selectedInvitationIds.add(invitation.getId());
				// The tag maps a checkbox back to its invitation. Removing a Long calls
				// remove(Object), so it deletes by value, not by index.
				checkBox.setTag(invitation.getId());

				checkBox.setLayoutParams(params);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Long invitationId = (Long) ((CheckBox) buttonView).getTag();
						if(isChecked){
							selectedInvitationIds.add(invitationId);
						}else{
							selectedInvitationIds.remove(invitationId);
						}
					}
				});
				layout.addView(checkBox);
			}
		}


		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(accept) {
					// The work-invitation branch takes priority. Accepting stores 1 and rejecting
					// stores -1, and the work is marked dirty so the sync sends it.
					if(work!=null && (work.getInvitationState()!=null && work.getInvitationState()==1)) {
						work.setInvitationAccepted(1);
						work.setInvitationEventTime(new Date());
						work.setDirty(true);
						workRepository.save(work, null, false);

					}else if(allInvitations!=null && allInvitations.size()>0 && (selectedInvitationIds!=null && selectedInvitationIds.size()>0)) {
						for (Long invitationId : selectedInvitationIds) {
							ActionInvitation invitation = invitationRepository.findById(invitationId);
							if (invitation != null) {
								// The employee id comes from preferences and is 0 when it is
								// absent.
								invitation.setEmployeeId(preferences.getLong("employeeId", 0));
								invitation.setAccepted(true);
								invitation.setEventTime(new Date());
								invitation.setDirty(true);
								invitationRepository.saveInvitation(invitation, null);

								// The work's actionable set is recomputed and written back after
								// each saved invitation, inside the loop.
								List<ActionInvitation> actionable = invitationRepository.getActionableInvitations(work);
								invitationRepository.updateActionableFlag(actionable, work.getLocalIdAlias());
							} else {
								Toast.makeText(getApplicationContext(), "Invitation not available", Toast.LENGTH_SHORT).show();
							}
						}


					}
				} else {
					if(work!=null && (work.getInvitationState()!=null && work.getInvitationState()==1)) {
						work.setInvitationAccepted(-1);
						work.setInvitationEventTime(new Date());
						work.setDirty(true);
						workRepository.save(work, null, false);

					}
					else if(allInvitations!=null && allInvitations.size()>0 && (selectedInvitationIds!=null && selectedInvitationIds.size()>0)) {
						for (Long invitationId : selectedInvitationIds) {
							ActionInvitation invitation = invitationRepository.findById(invitationId);
							if (invitation != null) {
								invitation.setEmployeeId(preferences.getLong("employeeId", 0));
								invitation.setRejected(true);
								// A rejected invitation is also marked not actionable before it is
								// saved.
								invitation.setActionable(false);
								invitation.setEventTime(new Date());
								invitation.setDirty(true);
								invitationRepository.saveInvitation(invitation, null);

								List<ActionInvitation> actionable = invitationRepository.getActionableInvitations(work);
								invitationRepository.updateActionableFlag(actionable, work.getLocalIdAlias());

							} else {
								Toast.makeText(getApplicationContext(), "Invitation not available", Toast.LENGTH_SHORT).show();
							}
						}


					}
				}

				// These steps run after every confirmation, whichever branch was taken.
				AppUtils.triggerSync(WorkAndActionInvitationsActivity.this);
				EffortApplication.notifyWorkInvitations();
				getSupportLoaderManager().restartLoader(0, null, WorkAndActionInvitationsActivity.this);

				dialog.dismiss();
			}
		});

		dialog.setView(view);
		// Taps outside the dialog no longer dismiss it; the back key still cancels it under the
		// default cancelable setting.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}


	/**
	 * Owns the loader's current cursor; rows are bound by moving that cursor to each position.
	 */
	private class InvitationAdapter extends RecyclerView.Adapter {

		private Cursor cursor;

		public InvitationAdapter() {
		}

		public InvitationViewHolder createHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(WorkAndActionInvitationsActivity.this).inflate(R.layout.list_item_work_invitation, parent, false);
			InvitationViewHolder holder = new InvitationViewHolder(v);
			return holder;
		}


		/**
		 * The new cursor is installed and observers notified before the old one is closed. Any
		 * error while closing is swallowed.
		 */
		public void swapCursor(Cursor c) {
			Cursor old = cursor;
			cursor = c;
			notifyDataSetChanged();
			if (old != null) {
				try{
					old.close();
				}catch(Throwable t) {
				}
			}
		}

		/**
		 * Skips binding when there is no cursor, when it is closed, or when moveToPosition fails.
		 */
		public void bindItem(InvitationViewHolder holder, int position) {
			if(cursor == null){
				return;
			}
			if(!cursor.isClosed()){
				if(cursor.moveToPosition(position)){
					holder.bind(cursor);
				}
			}
		}

		@Override
		public int getItemCount() {
			// With no cursor yet, the list reports zero rows.
			if(cursor == null){
				return 0;
			}
			return cursor.getCount();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((InvitationViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

	}

}
