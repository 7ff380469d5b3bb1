/*
 * Handles a broadcast whose "message" extra holds a SimChangeMessage. When the theft feature
 * setting is on and the broadcast result code is RESULT_OK, that message is deleted from
 * SimCardChangeStore; any other result code leaves it stored.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.dorsanex.effortplus.dao.SimCardChangeStore;
import in.dorsanex.effortplus.model.SimChangeMessage;
import in.dorsanex.effortplus.provider.EffortProvider;

public class SMSTheftReceiver extends BroadcastReceiver {

	String logTag = "Utils";
	@Override
	public void onReceive(Context context, Intent intent) {
		if(AppUtils.isSettingEnabled(EffortProvider.THEFT_FEATURE, context)&&intent!=null){
			if(getResultCode()==Activity.RESULT_OK&&intent.getExtras().containsKey("message")){
				SimChangeMessage deletedMessage= (SimChangeMessage) intent.getSerializableExtra("message");
				if(deletedMessage!=null){
					SimCardChangeStore.getInstance(context).deleteMessage(deletedMessage);
				}
			}
		}
		
	}
}
