/*
 * Prints a byte payload from the launching intent's "content" extra on a Bluetooth printer whose
 * address is read from settings, records the outcome as a print log, and closes. onCreate first
 * activates the printer library. If Bluetooth is already on, it starts a PrintTask straight away.
 * Otherwise it registers BluetoothStateReceiver and asks the user to enable Bluetooth, and the
 * receiver starts the task once the adapter reports STATE_ON. PrintTask shows a progress dialog
 * while printForm runs off the main thread. printForm logs a result through saveResult on success,
 * on a printer error code or on a failed connection, but not when an exception is thrown.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.bluetooth.printer.PrinterConnection;
import com.leopard.api.Printer;
import com.leopard.api.Setup;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.PrintLogDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.PrintLog;

import java.util.Date;

public class EvolutePrintActivity extends Activity {
	/**
	 * Non-null only while waiting for Bluetooth to come on; onStop unregisters it and clears it.
	 */
	private BluetoothStateReceiver bluetoothReceiver;
	class BluetoothStateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if(intent.hasExtra(BluetoothAdapter.EXTRA_STATE)){
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				// Only the final STATE_ON starts a print; intermediate states such as
				// STATE_TURNING_ON are ignored.
				if(state == BluetoothAdapter.STATE_ON){
					new PrintTask().execute();
				}
			}
		}
	}
	
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Activated library handle that printForm passes to Printer, so it must be set before any
	 * PrintTask runs.
	 */
	private Setup setup;

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.onActivityResumed(this);
		EffortApplication.activityResumed();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		EffortApplication.activityPaused(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EffortApplication.setCurrentScreen((String) null);

		//Initialize
		try{
			setup = new Setup();
		// If activation fails or throws, onCreate returns before any Bluetooth work, so no print
		// is attempted and only the toast is shown.
		if(setup.blActivateLibrary(this, R.raw.licence_full)){
			Toast.makeText(getApplicationContext(), "Library Activated", Toast.LENGTH_SHORT).show();
		}
		else{
			Toast.makeText(getApplicationContext(), "Library Not Activated", Toast.LENGTH_SHORT).show();
			return;
		}
		}catch(Exception e){
			Toast.makeText(getApplicationContext(), "Unable to initialize Evolute SDK.", Toast.LENGTH_SHORT).show();
			return;
		}

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if(bluetoothAdapter.isEnabled()){
			//Print
			new PrintTask().execute();	
		}
		else{
			//Hold on for connection
			bluetoothReceiver = new BluetoothStateReceiver();
			registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

			//Request for enabling bluetooth
			Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Request code 0 is matched in onActivityResult, which handles only a refusal; an
			// acceptance is picked up by the receiver when the adapter turns on.
			startActivityForResult(enableBluetoothIntent, 0);
		}


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		EffortApplication.setCurrentScreen((String) null);

		// A refusal ends the screen without printing and without writing a print log.
		if(requestCode == 0 && resultCode != RESULT_OK){
			Toast.makeText(this, "You must enable bluetooth to print.", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.print, menu);
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The receiver is registered only in the Bluetooth-off branch, hence the null check;
		// clearing it stops a second onStop from unregistering twice.
		if(bluetoothReceiver != null){
			unregisterReceiver(bluetoothReceiver);
			bluetoothReceiver = null;
		}
	}
	
	/**
	 * Runs on PrintTask's background thread. Printer is built over PrinterConnection's static
	 * streams, so it is created only after connect() reports a connection.
	 */
	private void printForm(){
		PrinterConnection printer = null;
		try {
			SettingsCache settingsCache = SettingsCache.getInstance(getApplicationContext());
			String address = settingsCache.getString("printerAddress");
			printer = new PrinterConnection(address);
			printer.connect();
			if (printer.isConnected()) {
				//Connected to printer.
				Printer service = new Printer(setup, 
						PrinterConnection.outputStream, 
						PrinterConnection.inputStream);


				byte[] inputXMLContentBuf = getIntent().getByteArrayExtra("content");
				int printoutput=-1;
				// Clears any earlier buffered data so that only this job's content is printed.
				service.iFlushBuf();
				service.iPrinterAddData((byte)3, new String(inputXMLContentBuf));
				printoutput = service.iStartPrinting(1);
				String message;
				// A return of 0 is saved as status 1 with no error code; any other value, for
				// example 2, is saved as status 0 with error code "2".
				if (printoutput == 0) {
					saveResult(address, null, 1);
					message = "Printed successfully.";
				} else {
					saveResult(address, String.valueOf(printoutput), 0);
					message="Failed to print form. Error code: "+printoutput;
				}
				AppUtils.showToast(this, message, Toast.LENGTH_SHORT);
				service.iPaperFeed();
				printer.disconnect();
			}
			else{
				AppUtils.showToast(this, "Unable to connect to printer", Toast.LENGTH_SHORT);
				// A failed connection is logged as status 0 with a null error code, which
				// separates it from a printer error.
				saveResult(address, null, 0);
				return;
			}
		}
		catch (Exception e) {
			Log.e("EvolutePrintActivity", "Failed to print form", e);
			AppUtils.showToast(this, "Failed to print form.", Toast.LENGTH_SHORT);
			// Errors while disconnecting are swallowed so that the activity still reaches
			// finish().
			try {
				if (printer != null && printer.isConnected()) {
					printer.disconnect();
				}
			} catch (Exception ignored) {
			}
		}
		finish();
	}
	
	/**
	 * Status is 1 for success and 0 for failure. localFormId falls back to 0 when the launching
	 * intent has no such extra.
	 */
	private void saveResult(String printerAddress, String errorCode, int status) {
        SettingsCache settingsCache = SettingsCache.getInstance(getApplicationContext());
        PrintLogDao printLogDao = PrintLogDao.getInstance(getApplicationContext());
        PrintLog printLog = new PrintLog();
        printLog.setCreatedBy(settingsCache.getEmployeeId());
        printLog.setCreatedTime(new Date());
        long localFormId = getIntent().getLongExtra("localFormId", 0);
        printLog.setLocalFormId(localFormId);
        printLog.setPrinterMacAddress(printerAddress);
        printLog.setPrinterErrorCode(errorCode);
        printLog.setPrintStatus(status);

        printLogDao.save(printLog, null);

    }

    private class PrintTask extends AsyncTask<Void, Void, Void>{

    	private ProgressDialog progressDialog;

    	public PrintTask(){
    		progressDialog = new ProgressDialog(EvolutePrintActivity.this);
    		// Not cancelable, so the user cannot dismiss the dialog while printing is in progress.
    		progressDialog.setCancelable(false);
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		this.progressDialog.setMessage("Print in progress. Please wait...");
    		this.progressDialog.show();
    	}
    	@Override
    	protected Void doInBackground(Void... params) {
    		printForm();
    		return null;
    	}
    	@Override
    	protected void onPostExecute(Void result) {
    		if(this.progressDialog.isShowing()){
    			progressDialog.dismiss();
    		}
    	}
    }

}
