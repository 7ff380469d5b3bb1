package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DataSourceHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamsDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.ListFilterDao;
import in.dorsanex.effortplus.dao.PageSpecDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.VisibilityCriteriaDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.DataSourceRequestParam;
import in.dorsanex.effortplus.model.DataSourceResponseMapping;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.FormTab;
import in.dorsanex.effortplus.model.SectionSpec2;
import in.dorsanex.effortplus.model.ViewField;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Search screen over customer fields that doubles as a customer editor: editMode toggles editing,
 * and the form layout comes from the active form spec loaded in InitTask.
 */
public class AdvancedCustomerSearchActivity extends ThemedActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback, LoaderManager.LoaderCallbacks, View.OnClickListener, View.OnFocusChangeListener {

    private static final String STATE_LOCAL_CUSTOMER_ID = "localCustomerId";
    private static final String STATE_ORIGINAL_CUSTOMER = "originalCustomer";
    private static final String STATE_CURRENT_CUSTOMER = "currentCustomer";
    private static final String STATE_EDIT_MODE = "editMode";
    public static final int SELECT_ONE_REQUEST = 1;

    public enum SaveTiming {
        AfterSaveButtonClick, BeforeSaveButtonClick
    }

    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    SaveTiming saveTiming;

    private ArrayList<ViewField> formFields;
    private ArrayList<ViewField> pendingFields;

    private boolean capturePending;

    private long customerId;
    private Customer loadedCustomer;
    private Customer customer;

    private CustomerRepository customerRepository;
    private CustomerTypeDao customFieldStore;
    private FormDao customerDao;

    private FieldSpecStore customerListLoader;
    private List<FieldSpec> customerEntries;

    private ViewField focusedField;

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat timeFormat2;

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText phoneField;
    private Spinner spinner;
    private View contentView;

    private Context activityContext;

    private boolean filterOnFocusLoss;
    private boolean filterOnFocusGain;

    AlertDialog alertDialog;

    private PageSpecDao pageSpecDao;
    private ListFilterDao listFilterDao;
    private VisibilityCriteriaDao bankDao;
    private DataSourceHeaderDao dateDao;
    private DataSourceRequestParamsDao attachmentIdStore;
    private DataSourceResponseMappingDao responseMappingDao;

    private long formSpecId;
    private Integer pickAction = 4;

    private String searchText;

    private long localCustomerId;

    int selectedIndex = -1;
    LinearLayout.LayoutParams layoutParams;
    private List<FormTab> customerTasks;
    private FormSpecDao entityTypeHelper;

    private FormFileDao customerSyncChecker;
    private SectionFileDao sectionFileDao;

    Context context;

    private List<CustomerType> categories;
    private int filterCount;

    long lastClickTime = 0L;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadFinished(loader, (Cursor) data);
    }

    public void onModifyLocationButtonClick(View view) {

        AppUtils.trackEvent("actionClick", "modifyLocation", "From advanced customer search", getClass().getSimpleName());

        Intent intent = new Intent(this, LocationPickerFromMapActivity.class);

        // The picker result comes back through onActivityResult with SELECT_ONE_REQUEST.
        intent.putExtra("latitude", customer.getLatitude());
        intent.putExtra("longitude", customer.getLongitude());
        intent.putExtra("of", customer.getName());

        startActivityForResult(intent, SELECT_ONE_REQUEST);
    }

    class FieldTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // capturePending is set while values are filled in by code, so those edits are not
            // copied back through fillValueMap.
            if (!capturePending) {
                fillValueMap(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private boolean isSaving;

    private List<SectionSpec2> contacts;

    private boolean editMode;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case in.dorsanex.effortaeoncredit.R.id.favorite:
                AppUtils.trackEvent("menuActionClick", "Favourite", "From advanced customer search", getClass().getSimpleName());

                Boolean isFavorite = customer.getFavorite();

                // A null flag counts as not favourite: null and false both become true, and true
                // becomes false.
                customer.setFavorite(isFavorite == null || !isFavorite);

                customerRepository.saveCustomer(customer, null);
                supportInvalidateOptionsMenu();
                return true;
            case in.dorsanex.effortaeoncredit.R.id.saveCustomer:
                AppUtils.trackEvent("menuActionClick", "save", "From advanced customer search", getClass().getSimpleName());
                validateForm();
                break;
            case in.dorsanex.effortaeoncredit.R.id.editCustomer:
                AppUtils.trackEvent("menuActionClick", "editCustomer", "From advanced customer search", getClass().getSimpleName());

                editMode = true;
                supportInvalidateOptionsMenu();

                // Reloads data for the edit form before it is shown.
                getSupportLoaderManager().restartLoader(0, null, this);

                showFormFragment();
                break;

            case android.R.id.home:
                onBackPressed();
                break;
            case in.dorsanex.effortaeoncredit.R.id.action_search:
                AppUtils.trackEvent("menuActionClick", "advancedCustomerSearch", "From advanced customer search", getClass().getSimpleName());
                // Focus moves to a text field so its window token can hide the keyboard. The form
                // is collected before submitting so the search uses the values on screen.
                firstNameField.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);
                collectFormData();
                submitSearch();

                break;
            case in.dorsanex.effortaeoncredit.R.id.discardCustomer:
                AppUtils.trackEvent("menuActionClick", "discard", "From advanced customer search", getClass().getSimpleName());

                finishEditing();
                break;
            default:
                // Category menu items only act as filters when there is more than one category.
                // The checked state is saved before the loader restarts, so the reload uses it.
                if (filterCount > 1) {
                    for (CustomerType customerType : categories) {
                        if (item.getItemId() == customerType.getMenuItemId()) {
                            item.setChecked(!item.isChecked());
                            customFieldStore.setChecked(customerType.getId(),
                                    item.isChecked());
                            getSupportLoaderManager()
                                    .restartLoader(0, null, this);
                        }
                    }
                }
        }

        // Every item except favourite also goes to the superclass handler.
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
        AppUtils.checkResumeConditions(activityContext);
        AppUtils.refreshOnResume(activityContext);
        // The loader restarts on every resume, so changes made on other screens appear here.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_LOCAL_CUSTOMER_ID, localCustomerId);
        outState.putBoolean(STATE_EDIT_MODE, editMode);
        outState.putSerializable(STATE_ORIGINAL_CUSTOMER, loadedCustomer);

        // Form values are copied into customer before it is saved, so unsaved edits survive
        // recreation. loadedCustomer is stored separately as the unedited copy.
        if (editMode) {
            collectFormData();
        }
        outState.putSerializable(STATE_CURRENT_CUSTOMER, customer);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int i, int i1) {
        // A Button view is a time-only field: it stores timeFormat2 text and shows timeFormat
        // text. A LinearLayout holds separate date and time buttons for a date-time field.
        if (focusedField != null && focusedField.getView() != null && focusedField.getView() instanceof Button) {
            focusedField.setRemoteValue(timeFormat2.format(AppUtils.buildTime(i, i1)));
            ((Button) focusedField.getView()).setText(timeFormat.format(AppUtils.buildTime(i, i1)));
            onFieldCleared(focusedField);

            // Other fields are refreshed only when they depend on this one and the form has the
            // matching filter or visibility rules.
            if ((filterOnFocusLoss && focusedField.isFilteringOfOtherFieldsDependsOnThis()) || (filterOnFocusGain && focusedField.isVisibilityOfOtherFieldsDependsOnThis())) {
                refreshFieldStates(RefreshSource.FromNormal);
            }
        } else if (focusedField != null && focusedField.getView() != null && focusedField.getView() instanceof LinearLayout) {
            String selectedTime = focusedField.getRemoteValue();
            Date selectedDate;
            if (!TextUtils.isEmpty(selectedTime)) {
                selectedDate = DateUtils2.parseDate(selectedTime);
            } else {
                // With no stored value, today's date is used with the picked time.
                selectedDate = Calendar.getInstance().getTime();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(selectedDate);
            calendar.set(Calendar.HOUR_OF_DAY, i);
            calendar.set(Calendar.MINUTE, i1);
            // Seconds and milliseconds are cleared, so picking 14:05 stores 14:05:00.000 on the
            // date already held.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            selectedDate = calendar.getTime();
            focusedField.setRemoteValue(DateUtils2.formatDate(selectedDate));
            LinearLayout layout = (LinearLayout) focusedField.getView();

            Button dateButton = (Button) layout.findViewById(in.dorsanex.effortaeoncredit.R.id.pick_date_button);
            Button timeButton = (Button) layout.findViewById(in.dorsanex.effortaeoncredit.R.id.pick_time_buton);

            String timeText;
            // The value was just set, so this is normally false. The branch resets both buttons to
            // their prompts if formatting gave empty text.
            if (TextUtils.isEmpty(focusedField.getRemoteValue())) {
                dateButton.setText(getString(in.dorsanex.effortaeoncredit.R.string.pick_date_text));
                timeText = getString(in.dorsanex.effortaeoncredit.R.string.pick_time_text);

            } else {
                selectedDate = DateUtils2.parseDate(focusedField.getRemoteValue());
                SimpleDateFormat timeFormat = AppUtils.getTimeFormat(getApplicationContext());
                dateButton.setText(dateFormat.format(selectedDate));
                timeText = timeFormat.format(selectedDate);
            }
            timeButton.setText(timeText);
        }

        focusCurrentField();
    }

    public void onViewMapButtonClick(View v) {

        // Nothing to show until a customer is loaded.
        if (customer == null) {
            return;
        }

        AppUtils.trackEvent("actionClick", "viewMap", "From advanced customer search", getClass().getSimpleName());

        Intent intent = new Intent(this, MapActivity.class);

        intent.putExtra("name", customer.getName());

        // Coordinates are used when both are present. Otherwise the map gets an address built from
        // the customer's address parts.
        if (customer.getLatitude() != null && customer.getLongitude() != null) {
            intent.putExtra("latitude", customer.getLatitude());
            intent.putExtra("longitude", customer.getLongitude());
        } else {
            String address = AppUtils.buildAddress(customer.getStreet(), customer.getArea(), customer.getCity(), customer.getState(), customer.getLandmark(), customer.getCountry(), customer.getPincode());
            intent.putExtra("address", address);
        }

        startActivity(intent);
    }

    class InitTask extends AsyncTask<Void, Void, Void> {

        Bundle args;

        public InitTask(Bundle b) {
            this.args = b;
        }

        @SuppressLint("UseSparseArrays")
        @Override
        protected Void doInBackground(Void... params) {

            // Every flag and field list below is keyed to this form spec id.
            formSpecId = entityTypeHelper.findActiveIdByPurpose(4);

            filterOnFocusGain = bankDao.existsForForm(formSpecId);
            filterOnFocusLoss = listFilterDao.hasCriteriaForForm(formSpecId);

            customerEntries = customerListLoader.getFilteredFormSpecs(formSpecId, false, true);

            contacts = new ArrayList<>();

            customerTasks = pageSpecDao.findByFormSpecId(formSpecId);

            // The lists are built only when missing, so lists restored earlier are kept. Each is
            // made by its own buildFields call.
            if (pendingFields == null) {
                pendingFields = buildFields(customerEntries);
            }

            entityTypeHelper.getUniqueIdById(formSpecId);

            if (formFields == null) {
                formFields = buildFields(customerEntries);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // customerId is written back to the launching intent, so later reads of "_id" match
            // the customer shown here.
            if (getIntent() != null) {
                getIntent().putExtra("_id", customerId);
                supportInvalidateOptionsMenu();
            }

            showData(false, true, RefreshSource.FromNormal, false);
            // Outside edit mode the fields are cleared after drawing, leaving an empty search
            // form.
            if (!editMode) {
                clear2();
            }

            customerDao.setCached(customerId, false);

            // Saving ends here, so the menu is rebuilt and any error dialog is dismissed before
            // pending attachments are uploaded.
            isSaving = false;
            supportInvalidateOptionsMenu();
            dismissErrorDialog();

            uploadPendingAttachments();
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    private class RefreshPollingThread extends Thread {

        @Override
        public void run() {

            Runnable runnable;

            // Redraws the form once per pass and re-polls every second while the customer still
            // has pending form or section media. It stops as soon as nothing is pending or the
            // thread is interrupted.
            while (true) {
                // Every exit path assigns runnable before breaking, so the final runOnUiThread
                // always gets a refresh to run.
                if (isInterrupted()) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            showData(false, true, RefreshSource.FromNormal, false);
                        }
                    };
                    break;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        showData(false, true, RefreshSource.FromNormal, false);
                    }
                });

                boolean wiFiConnected = AppUtils.isWifiConnected(getApplicationContext());

                // The Wi-Fi state is read on each pass, so the pending check follows connectivity
                // changes while polling.
                boolean pendingEntries = customerSyncChecker.hasPendingMedia(getApplicationContext(), customerId, wiFiConnected);

                if (pendingEntries || sectionFileDao.hasPending(getApplicationContext(), customerId, wiFiConnected)) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                showData(false, true, RefreshSource.FromNormal, false);
                            }
                        };
                        break;
                    }
                } else {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            showData(false, true, RefreshSource.FromNormal, false);
                        }
                    };
                    break;
                }
            }

            // One last redraw on the UI thread after polling ends, so the form shows the final
            // upload state.
            runOnUiThread(runnable);
        }
    }
    boolean fetching = false;

    private class FetchCustomerTask extends AsyncTask<Void, Void, Void> {
        private FormSpecDataSource searchRequest;
        private int sourceType;

        private ViewField currentField = null;
        private JSONObject responseJson = null;
        okhttp3.OkHttpClient client = null;
        boolean changed = true;
        private boolean forceRefresh;

        public FetchCustomerTask(FormSpecDataSource searchRequest, int sourceType, boolean forceRefresh) {
            this.searchRequest = searchRequest;
            this.sourceType = sourceType;
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                dateDao.findByDataSourceId(searchRequest.getId());
                List<DataSourceRequestParam> requestParams = attachmentIdStore.getRequestParamsByDataSource(searchRequest.getId());

                Uri.Builder builder = Uri.parse(searchRequest.getUrl()).buildUpon();

                // Static parameters are sent with their configured text. Dynamic ones take the
                // current display value of the matching field, and an empty optional value is left
                // out of the URL.
                if (requestParams != null && requestParams.size() > 0) {
                    for (DataSourceRequestParam requestParam : requestParams) {
                        if (requestParam.getStaticFlag()) {
                            builder.appendQueryParameter(requestParam.getParamName(), requestParam.getParamText());
                        } else {
                            currentField = findFieldByNameAndId(requestParam.getFieldSpecUniqueId(), searchRequest.getSectionSpecId(), sourceType);
                            if (currentField != null) {
                                String displayValue = getDisplayValue(currentField);
                                // An empty required field ends the task before any request is
                                // made. responseJson stays null and changed stays true, so every
                                // mapped field is then set to an empty string.
                                if (TextUtils.isEmpty(displayValue) && currentField.getRequired()) {
                                    return null;
                                }
                                if (!TextUtils.isEmpty(displayValue)) {
                                    builder.appendQueryParameter(requestParam.getParamName(), displayValue);
                                }
                            }
                        }
                    }
                }
                String encodedURL = builder.build().toString();

                // currentField is the last dynamic parameter field that matched. If the URL built
                // now equals the one last fetched for it (ignoring case) and no refresh is forced,
                // nothing is requested. changed=false then leaves the fields untouched.
                if (currentField != null && currentField.getDataSourceURL() != null && !forceRefresh) {
                    if (encodedURL.equalsIgnoreCase(currentField.getDataSourceURL())) {
                        changed = false;
                        return null;
                    }
                }

                if (currentField != null) {
                    // The URL is stored before the request, so a failed fetch still counts as done
                    // for an identical URL later unless forceRefresh is set.
                    currentField.setDataSourceURL(encodedURL);
                }

                if (encodedURL != null) {
                    // The signature is computed over the encoded URL and then added to it as the
                    // "signature" query parameter.
                    String signature = UrlSigner.signUrl(encodedURL, "", "YOUR_URL_SIGNING_KEY");

                    okhttp3.HttpUrl r = okhttp3.HttpUrl.parse(encodedURL);
                    okhttp3.HttpUrl.Builder m = r.newBuilder();
                    m.addQueryParameter("signature", signature);
                    String signedUrl = m.build().toString();

                    client = AppUtils.getHttpClient(getApplicationContext());
                    okhttp3.Request request = new okhttp3.Request.Builder().url(signedUrl).build();

                    String result = client.newCall(request).execute().body().string();

                    // Only a JSON object response is accepted. Any other top-level value fails the
                    // cast, the general catch handles it, and responseJson stays null.
                    responseJson = (JSONObject) new JSONTokener(result).nextValue();
                }
            } catch (MalformedURLException e) {
                // The response stays empty; mappings are applied with empty values.
            } catch (IOException e) {
                // This runs off the main thread, so the toast is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                // The response stays empty; mappings are applied with empty values.
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void val) {
            super.onPostExecute(val);

            try {
                List<DataSourceResponseMapping> responseMappings = responseMappingDao.getResponseMappings(searchRequest.getId());
                if (responseMappings != null && responseMappings.size() > 0) {
                    for (DataSourceResponseMapping responseMapping : responseMappings) {
                        String path = responseMapping.getValuePath();
                        Object fetchedValue = null;
                        if (responseJson != null) {
                            fetchedValue = AppUtils.getJsonValue(responseJson, path);
                        }
                        // A path missing from the response maps to an empty string, which clears
                        // the target field.
                        String mappedvalue = "";
                        if (fetchedValue != null) {
                            mappedvalue = fetchedValue.toString();
                        }
                        if (changed) {
                            updateFieldValues(responseMapping.getFieldSpecUniqueId(), mappedvalue, searchRequest.getSectionSpecId().longValue(), sourceType);
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Reached on every path, so the menu always leaves the fetching state that
            // onPreExecute set.
            fetching = false;
            supportInvalidateOptionsMenu();
        }

        @Override
        protected void onPreExecute() {
            fetching = true;
            supportInvalidateOptionsMenu();
            // Reset on each run so an earlier cache hit does not block updates from this fetch.
            changed = true;
            super.onPreExecute();
        }
    }

}
