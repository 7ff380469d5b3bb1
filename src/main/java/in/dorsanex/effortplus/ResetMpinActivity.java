/*
 * Lets the user change their MPIN. The save button validates the three fields locally.
 * ResetMpinTask then sends the old and new values to the server off the main thread and stores the
 * new MPIN only if the server answers "success". The entered current MPIN is checked against the
 * "mPin" value in SettingsCache, and that same key is rewritten after success, so the local check
 * and the stored value stay in step. The progress dialog field is shared between onPreExecute and
 * the result handler.
 */
package in.dorsanex.effortplus;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.SettingsCache;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ResetMpinActivity extends ThemedActivity {

	SettingsCache preferences;
	private EditText oldMpinField, newMpinField, confirmMpinField;
	private CheckBox showMpinCheckBox;
	private Button saveMpinButton;
	private Toolbar toolbar;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_mpin);

		preferences = SettingsCache.getInstance(getApplicationContext());

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		oldMpinField = (EditText) findViewById(R.id.oldMpin);
		confirmMpinField = (EditText) findViewById(R.id.confirmMpin);
		newMpinField = (EditText) findViewById(R.id.newMpin);
		showMpinCheckBox = (CheckBox) findViewById(R.id.showMpinCheckBox);
		saveMpinButton = (Button) findViewById(R.id.saveMpin);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		getSupportActionBar().setTitle("Reset MPIN");

		// Only the new-MPIN field switches between visible and masked text; the old and confirm
		// fields keep whatever input type they already have.
		showMpinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == true) {
					newMpinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else
					newMpinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				newMpinField.invalidate();
			}
		});
		saveMpinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldMpin = oldMpinField.getText().toString();
				String confirmMpin = confirmMpinField.getText().toString();
				String newMpin = newMpinField.getText().toString();
				// The checks run in order and stop at the first failure, so only one field shows
				// an error at a time, and the stored-MPIN comparison happens only after the format
				// checks pass.
				if (TextUtils.isEmpty(oldMpin)) {
					oldMpinField.setError("Please enter current Mpin");
					oldMpinField.requestFocus();
					return;
				}
				if (TextUtils.isEmpty(newMpin)) {
					newMpinField.setError("Please enter new Mpin");
					newMpinField.requestFocus();
					return;
				}
				if (TextUtils.isEmpty(confirmMpin)) {
					confirmMpinField.setError("Please confirm current Mpin");
					confirmMpinField.requestFocus();
					return;
				}
				// Only lengths below 4 are rejected, so a 3-character MPIN fails and a 4-character
				// one passes.
				if (newMpin.length() < 4) {
					newMpinField.setError("Mpin must be greater than 4 characters");
					newMpinField.requestFocus();
					return;
				}
				if (newMpin.equals(oldMpin)) {
					newMpinField.setError("New Mpin must be different from the one used currently");
					newMpinField.requestFocus();
					// The new field is cleared so the user retypes it, unlike the empty-field
					// errors, which keep the text.
					newMpinField.setText("");
					return;
				}
				// The current MPIN is verified against the cached value before any network call,
				// and a mismatch clears the old field.
				if (!oldMpin.equals(preferences.getString("mPin"))) {
					oldMpinField.setText("");
					oldMpinField.setError("Wrong Mpin");
					oldMpinField.requestFocus();
					return;
				}
				// Only a matching confirmation starts the request; the task reads the field texts
				// again when it builds the URL.
				if (newMpin.equals(confirmMpin)) {
					new ResetMpinTask().execute();
				} else {
					confirmMpinField.setError("Mpin mismatch");
					confirmMpinField.requestFocus();
				}
			}
		});
	}

	/**
	 * Produces the server base URL plus service/reset/mpin/<employeeId>, adds auth parameters
	 * through AppUtils, then appends oldMpin and newMpin as query parameters read from the fields
	 * at call time.
	 */
	private String buildResetMpinUrl() {
		String serverBaseUrl = getString(R.string.server_base_url);
		Long employeeId = preferences.getLongOrNull("employeeId");
		final String url = "service/reset/mpin/" + employeeId;
		Uri.Builder builder = Uri.parse(serverBaseUrl).buildUpon().appendEncodedPath(url);
		AppUtils.addAuthParams(getApplicationContext(), builder, true);
		builder.appendQueryParameter("oldMpin", oldMpinField.getText().toString()).appendQueryParameter("newMpin", newMpinField.getText().toString());
		return builder.build().toString();
	}

	public class ResetMpinTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ResetMpinActivity.this);
			progressDialog.setMessage("Please wait");
			progressDialog.show();

		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				String url = buildResetMpinUrl();
				ApiResponseStore responseStore = ApiResponseStore.getInstance(getApplicationContext());
				url = AppUtils.resolveUrl(url, "");

				// The URL is saved with its whole query removed, so the stored copy holds neither
				// the auth parameters nor the MPIN values.
				responseStore.saveResponse("key_mpin_reset_url", Uri.parse(url).buildUpon().clearQuery().build().toString());

				Response response = AppUtils.getHttpClient(getBaseContext()).newCall(new Request.Builder().url(url).build()).execute();

				try {
					if (response.code() == 200) {
						String json = response.body().string();
						responseStore.saveResponse("key_mpin_reset_json", json);
						JSONObject jsonObject = new JSONObject(json);
						return jsonObject.getString("response");
					}
				} finally {
					// Closing in finally releases the body for every status, including non-200
					// replies whose body is never read.
					response.body().close();
				}
			} catch (Throwable throwable) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			showResetResult(result);
		}

		protected void showResetResult(String result) {
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
				progressDialog = null;
			}

			// The isEmpty check covers the null returned on failure; only the exact string
			// "success" counts, and anything else shows the connection-failure toast.
			if (!TextUtils.isEmpty(result) && result.equals("success")) {
				// The cached MPIN becomes the new field's text, so the next local check compares
				// against it, and then the activity closes.
				preferences.setString("mPin", newMpinField.getText().toString());
				Toast.makeText(getApplicationContext(), "Mpin updated successfully", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "Mpin update failed. Please check your internet connection", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
