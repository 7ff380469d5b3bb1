/*
 * Shows a notification for a work's remarks reminder when an intent with action "reminderStart"
 * arrives. It reads the remarks, spec id, work id and reminder time from the extras and loads the
 * Work from WorksDao. It then checks that the reminder time has passed, that the work is not
 * rejected, and that the current employee is its assignee or appears in its sharing list. A tap
 * opens WorkActivity in view mode for that work. The fields hold per-call state that each
 * onReceive overwrites.
 */
package in.dorsanex.effortplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkSpecDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Work;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RemarksRemindersReceiver extends BroadcastReceiver {

	WorkSpecDao workSpecDao;
	WorksDao workStore;
	SettingsCache preferences;
	String remarks;
	Long workSpecId;
	Long workId;
	Long reminderDate;
	String notificationTitle = "";
	String notificationText = "";
	int notificationTypeId = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		workSpecDao = WorkSpecDao.getInstance(context);
		workStore = WorksDao.getInstance(context);
		preferences = SettingsCache.getInstance(context);
		
		if (TextUtils.equals(action, "reminderStart")) {
			
			if (intent.getExtras() != null) {

				// Extras are read with the keys exactly as written here, and a missing long extra
				// defaults to 0.
				remarks = intent.getExtras().getString("remarks");
				workSpecId =intent.getExtras().getLong("workSpecid",0);
				workId =intent.getExtras().getLong("workId",0);
				reminderDate =intent.getExtras().getLong("remiderDate", 0);
				}


			Work storedWork = workStore.loadWork(workId);

			Long employeeId = preferences.getLongOrNull("employeeId");
			boolean isWorkSharedWith=false;
			if (storedWork!=null && !TextUtils.isEmpty(storedWork.getWorkSharingEmpIds()))
			{
				// The sharing list is split on commas without trimming and compared as strings.
				// For example, "12,57" with employeeId 57 matches, "12, 57" does not, and a null
				// employeeId is compared as "null".
				List<String> workSharedListIds = new ArrayList<String>(Arrays.asList(TextUtils.split(storedWork.getWorkSharingEmpIds(),",")));
				if (workSharedListIds.contains(String.valueOf(employeeId))) {
					isWorkSharedWith=true;
				}
			}

			Long currentTime = System.currentTimeMillis();
			// Fires only when the current time in epoch milliseconds is strictly after the stored
			// reminder time.
			if (currentTime > reminderDate)	{

			if (storedWork!=null && !storedWork.getRejected()&&(AppUtils.areEqual(storedWork.getAssignedTo(), employeeId) || isWorkSharedWith)) {

				notificationTitle = workSpecDao.getName(workSpecId);
				notificationText = remarks;
				notificationTypeId = 18;

				//Intent for work detail activity
				Intent resultIntent = new Intent(context, WorkActivity.class);
				resultIntent.putExtra("editMode", false);
				resultIntent.putExtra("workSpecId", workSpecId);
				resultIntent.putExtra("_id", workId);

				// Using the work id as the request code gives each work its own PendingIntent.
				// FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same code.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), workId.intValue(),
						resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Builder builder;
				int iconId = R.drawable.ic_launcher_transparent;
				if ("flavor_main".equals("flavor_three")) {
					iconId = R.drawable.go_mmt;
				}

				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// From Android O a channel is required. Creating a channel that already exists
					// with this id does not change its importance, so the call can repeat on each
					// reminder.
					String CHANNEL_ID = "118";
					CharSequence name = "remarks_reminder";
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
					mNotificationManager.createNotificationChannel(mChannel);
					builder = new NotificationCompat.Builder(context, CHANNEL_ID);
				} else {
					builder = new NotificationCompat.Builder(context.getApplicationContext());
				}
					final Notification notification = builder.setAutoCancel(true)
						.setDefaults(Notification.DEFAULT_ALL)
						.setContentTitle(notificationTitle)
						.setContentText(notificationText)
						.setTicker(notificationText)
						.setSmallIcon(iconId)
						.setContentIntent(resultPendingIntent).build();

					// The notification id is also the work id, so a later reminder for the same
					// work replaces the earlier notification.
					mNotificationManager.notify(workId.intValue(), notification);
				}
			}
		}
	}
}
