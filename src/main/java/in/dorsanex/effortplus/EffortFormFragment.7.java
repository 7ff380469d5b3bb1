package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.CustomerFieldConfigDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeConfigRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SharingMappingDao;
import in.dorsanex.effortplus.model.CustomerFieldConfig2;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.MediaAttachment;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.Work;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Fragment that renders a form's fields read-only into LinearLayouts and also serves as date and
 * time picker, permission result, focus and check-in callback.
 */
public class EffortFormFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnFocusChangeListener, CheckInSession {

    LinearLayout.LayoutParams fullWeightLayoutParams;
    LinearLayout.LayoutParams halfWeightLayoutParams;

    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    int spinnerCount = 0;
    public static Long NO_ID = (long) -1;
    int rowIndex = 0;
    private Context context;
    private long formId;

    private Work formStore;
    private CustomerRepository customerStore;

    private EntityStore choiceResolver;
    private LocationsDao locationsDao;
    private FormFileDao mediaStore;
    private CustomEntitySpecDao accountStore;
    private CustomerFieldConfigDao effortValidator;

    private boolean autoRefreshOnLocation;

    private boolean hasDependencies;
    private boolean awaitingResult;

    SharingMappingDao choiceStore;
    private CustomerTypeConfigRepository groupRepo;
    private long currentStart;

    private HashMap<Long, MediaAttachment> attachmentsById = new HashMap<>();
    Context appContext;

    HashMap<String, FilterResult> cachedFilteringResults;
    private String emptyText = "";
    private ArrayList<ViewField> pendingFields = new ArrayList<>();
    private ArrayList<ViewField> changedFields = new ArrayList<>();
    private Long currentEmployeeId = 0L;
    /**
     * Orders ViewFields by getValueTimestamp() ascending. It is a raw Comparator, so anything that
     * is not a ViewField fails with ClassCastException.
     */
    class EffortStartComparator implements Comparator {
        public int compareByTime(ViewField start1, ViewField start2) {
            long startTime1 = start1.getValueTimestamp();
            long startTime2 = start2.getValueTimestamp();

            // Compares rather than subtracts, so distant long values cannot overflow into the
            // wrong sign. Equal timestamps return 0.
            return startTime1 > startTime2 ? 1 : (startTime1 < startTime2 ? -1 : 0);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByTime((ViewField) o1, (ViewField) o2);
        }
    }

    /**
     * All three callbacks are empty, so attaching this watcher has no effect unless a subclass
     * overrides one of them.
     */
    class EmptyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Appends the view or views for one field to parent, chosen by field type, then finishes the
     * layout via completeFieldLayout. The attachment is dereferenced without a check for types 12,
     * 13, 33, 27 and 22, so it must be non-null for them. It is not read for other types. The
     * value is shown for types 15, 28 and the default case. List and account types read the
     * field's local value instead.
     */
    public void addFieldView(ViewField viewField, final LinearLayout parent, final MediaAttachment attachment, String value) {
        TextView label = null;

        ViewField pendingViewField = viewField;

        // Section headers (type 29) have no separate label
        if(pendingViewField.getType() != 29) {
            label = createLabelView(context, pendingViewField, parent, false);
        }

        switch (pendingViewField.getType()) {
            case 15:
                TextView dateView = new TextView(context);
                dateView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                dateView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                String dateBackgroundColor = pendingViewField.getBackgroundColor();
                pendingViewField.setViewMode (dateView);
                View dateViewMode = pendingViewField.getViewMode ();
                if (dateBackgroundColor != null) {
                    // Background colours are stored without the leading '#', so "FF8800" becomes
                    // "#FF8800". Color.parseColor throws IllegalArgumentException on any string it
                    // cannot parse, and that aborts rendering of the whole field.
                    dateView.setBackgroundColor (Color.parseColor ("#" + dateBackgroundColor));
                    dateViewMode.setBackgroundColor (Color.parseColor ("#" + dateBackgroundColor));
                }
                boolean isDateFiltered = false;
                // The value is replaced by emptyText only when all three hold: dependencies exist,
                // the field has a skeleton spec id, and emptyText holds text. In that case no link
                // is bound to the date view.
                if(hasDependencies && pendingViewField.getSkeletonFormFieldSpecId() != null && !TextUtils.isEmpty(emptyText)) {
                    value = emptyText;
                    isDateFiltered = true;
                }
                if(!isDateFiltered) {
                    bindFieldLink(context, pendingViewField, label, dateView);
                }
                dateView.setText(value);
                parent.addView(dateView, fullWeightLayoutParams);
                break;

            case 17:
                String localValue = pendingViewField.getLocalValue();
                LinearLayout internalLayout1 = new LinearLayout(context);
                internalLayout1.setOrientation(LinearLayout.VERTICAL);
                if (!TextUtils.isEmpty(localValue)) {
                    // The local value is a comma separated list of ids, e.g. "12, 7" gives the ids
                    // 12 and 7, each shown as its own row. An empty piece, as in "12,,7", or any
                    // non-numeric piece makes Long.parseLong throw NumberFormatException.
                    String[] phoneValues1 = localValue.split(",");
                    String[] tempStringArray1 = new String[phoneValues1.length];
                    for(int ii = 0; ii < phoneValues1.length; ++ii) {
                        // Values are comma separated ids; drop the surrounding spaces
                        phoneValues1[ii] = phoneValues1[ii].trim();
                        tempStringArray1[ii] = choiceResolver.getListIdentifier(Long.parseLong(phoneValues1[ii]));
                        TextView phoneNoView = new TextView(context);
                        phoneNoView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                        phoneNoView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                        phoneNoView.setText(tempStringArray1[ii]);
                        // The tag keeps the raw id, while the visible text is the resolved
                        // identifier.
                        phoneNoView.setTag(phoneValues1[ii]);
                        String phoneBackgroundColor = pendingViewField.getBackgroundColor ();
                        // View mode is reassigned for each item here, but it is replaced by the
                        // whole container after the loop.
                        pendingViewField.setViewMode (phoneNoView);
                        View phoneViewMode = pendingViewField.getViewMode ();
                        if (phoneBackgroundColor != null) {
                            phoneNoView.setBackgroundColor(Color.parseColor("#" + phoneBackgroundColor));
                            phoneViewMode.setBackgroundColor(Color.parseColor("#" + phoneBackgroundColor));
                        }
                        bindFieldLink(context, pendingViewField, label, phoneNoView);
                        // setTextIsSelectable exists only from API 11, so older devices get plain
                        // text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            phoneNoView.setTextIsSelectable(true);
                        }
                        internalLayout1.addView(phoneNoView, fullWeightLayoutParams);

                    }
                    parent.addView(internalLayout1, fullWeightLayoutParams);
                    // After the loop, the field's view mode is the container holding every row,
                    // not any single row.
                    pendingViewField.setViewMode(internalLayout1);
                } else {
                    // An empty value adds a "No Data" placeholder, and the field's view mode is
                    // left as it was.
                    TextView emailView1 = new TextView(context);
                    emailView1.setText("No Data");
                    emailView1.setTextSize(16);
                    parent.addView(emailView1, fullWeightLayoutParams);
                }
                break;

            case 12:
            case 13:
                // The thumbnail is added only when a local path is set. Unlike types 33, 27 and
                // 22, this case does not check whether the file exists before building it.
                if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setAdjustViewBounds(true);
                    Bitmap thumbnailBitmap = AppUtils.getThumbnail(attachment.getLocalPath(), context);
                    imageView.setImageBitmap (thumbnailBitmap);
                    imageView.setOnClickListener (new View.OnClickListener () {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "viewImage", "From form fragment", getClass().getSimpleName());
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            File file = new File (attachment.getLocalPath());
                            Uri imageUri;
                            if (android.os.Build.VERSION.SDK_INT >= 24) {
                                // The authority must match a provider declared in the manifest,
                                // and the file must lie under one of that provider's configured
                                // paths. Otherwise getUriForFile throws IllegalArgumentException.
                                imageUri = FileProvider.getUriForFile(EffortFormFragment.this.context, "in.dorsanex.effortaeoncredit.fileprovider", file);
                                // Without these grants, the receiving viewer cannot open the
                                // content URI.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } else {
                                imageUri = Uri.fromFile(file);
                            }
                            intent.setDataAndType(imageUri, attachment.getMimeType());
                            EffortFormFragment.this.startActivity(intent);
                        }
                    });
                    parent.addView (imageView, fullWeightLayoutParams);
                }
                String buttonText = attachment.getActionText (context);
                // The retry button appears only when the action text is not "Tap to view" and the
                // attachment carries an error. Both conditions must hold.
                if (!"Tap to view".equals (buttonText)) {
                    if (attachment.getError() != null) {
                        Button button = new Button (context);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            button.setAllCaps (true);
                        }
                        // Removing the default background drawable makes the button render as flat
                        // text.
                        button.setBackgroundResource (0);
                        button.setText (buttonText);
                        button.setOnClickListener (new View.OnClickListener () {
                            @Override
                            public void onClick(View v) {
                                // Rechecked on click because the error may already have been
                                // cleared by an earlier tap.
                                if (attachment.getError() != null) {
                                    attachment.setError (null);
                                    AppUtils.requestMediaSync (context.getApplicationContext ());
                                    // This flips the request flag, treating null as false: null
                                    // gives true, false gives true, and true gives false.
                                    attachment.setDownloadRequested (attachment.getDownloadRequested () == null || !attachment.getDownloadRequested ());
                                    // The cleared error and new flag are persisted before the
                                    // transfer starts, so the transfer sees the updated
                                    // attachment.
                                    mediaStore.update (attachment);
                                    startFileTransfer();
                                    // Among the media cases, only this one records the retried
                                    // attachment by id. If an entry already exists for the id, it
                                    // is kept and not replaced.
                                    if (!attachmentsById.containsKey (attachment.getId ())) {
                                        attachmentsById.put (attachment.getId (), attachment);
                                    }
                                }
                            }
                        });
                        parent.addView (button, fullWeightLayoutParams);
                    }
                }
                break;

            case 33:
                // The view button is added only when the path is set and the file is present on
                // disk. The retry button below is decided separately, so both, one or neither may
                // appear.
                if (!TextUtils.isEmpty(attachment.getLocalPath()) && AppUtils.isFilePresent(attachment.getLocalPath())) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    String buttonBackgroundColor = pendingViewField.getBackgroundColor ();
                    pendingViewField.setViewMode (button);
                    View buttonViewMode = pendingViewField.getViewMode ();
                    if (buttonBackgroundColor != null) {
                        button.setBackgroundColor(Color.parseColor("#" + buttonBackgroundColor));
                        buttonViewMode.setBackgroundColor(Color.parseColor("#" + buttonBackgroundColor));
                    }
                    button.setText(context.getResources().getString(R.string.view));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The path is checked again at click time because the attachment can
                            // change after the button was built.
                            if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                File file = new File (attachment.getLocalPath());
                                Uri fileUri;
                                if (Build.VERSION.SDK_INT >= 24) {
                                    fileUri = FileProvider.getUriForFile(EffortFormFragment.this.context, "in.dorsanex.effortaeoncredit.fileprovider", file);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    fileUri = Uri.fromFile(file);
                                }
                                intent.setDataAndType(fileUri, attachment.getMimeType());
                                EffortFormFragment.this.startActivity(intent);
                            }
                        }
                    });
                    parent.addView(button, fullWeightLayoutParams);
                }
                String linkLabel = attachment.getActionText (context);
                if (!"Tap to view".equals (linkLabel)) {
                    if (attachment.getError() != null) {
                        Button button = new Button (context);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            button.setAllCaps (true);
                        }
                        button.setBackgroundResource (0);
                        button.setText (linkLabel);
                        button.setOnClickListener (new View.OnClickListener () {
                            @Override
                            public void onClick(View v) {
                                if (attachment.getError() != null) {
                                    attachment.setError (null);
                                    AppUtils.requestMediaSync (context.getApplicationContext ());
                                    attachment.setDownloadRequested (attachment.getDownloadRequested () == null || !attachment.getDownloadRequested ());
                                    mediaStore.update (attachment);
                                    startFileTransfer();
                                }
                            }
                        });
                        parent.addView (button, fullWeightLayoutParams);
                    }
                }
                break;

            case 27:
                // Same pattern as type 33, but with a play video label and a tracked click.
                if (!TextUtils.isEmpty(attachment.getLocalPath()) && AppUtils.isFilePresent(attachment.getLocalPath())) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    String buttonBackgroundColor = pendingViewField.getBackgroundColor ();
                    pendingViewField.setViewMode (button);
                    View buttonViewMode = pendingViewField.getViewMode ();
                    if (buttonBackgroundColor != null) {
                        button.setBackgroundColor(Color.parseColor("#" + buttonBackgroundColor));
                        buttonViewMode.setBackgroundColor(Color.parseColor("#" + buttonBackgroundColor));
                    }
                    button.setText(context.getResources().getString(R.string.play_video_form));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "videoPlay", "From form fragment", getClass().getSimpleName());
                            if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                File file = new File(attachment.getLocalPath());
                                Uri fileUri;
                                if (Build.VERSION.SDK_INT >= 24) {
                                    fileUri = FileProvider.getUriForFile(EffortFormFragment.this.context, "in.dorsanex.effortaeoncredit.fileprovider", file);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    fileUri = Uri.fromFile(file);
                                }
                                intent.setDataAndType(fileUri, attachment.getMimeType());
                                EffortFormFragment.this.startActivity(intent);
                            }
                        }
                    });
                    parent.addView (button, fullWeightLayoutParams);
                }
                String videoLabel = attachment.getActionText (context);
                if (!"Tap to view".equals (videoLabel)) {
                    if (attachment.getError() != null) {
                        Button button = new Button (context);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            button.setAllCaps (true);
                        }
                        button.setBackgroundResource (0);
                        button.setText (videoLabel);
                        button.setOnClickListener (new View.OnClickListener () {
                            @Override
                            public void onClick(View v) {
                                if (attachment.getError() != null) {
                                    attachment.setError (null);
                                    AppUtils.requestMediaSync (context.getApplicationContext ());
                                    attachment.setDownloadRequested (attachment.getDownloadRequested () == null || !attachment.getDownloadRequested ());
                                    mediaStore.update (attachment);
                                    startFileTransfer();
                                }
                            }
                        });
                        parent.addView (button, fullWeightLayoutParams);
                    }
                }
                break;

            case 22:
                // Same pattern as type 33, but with a play audio label and a tracked click.
                if (!TextUtils.isEmpty(attachment.getLocalPath()) && AppUtils.isFilePresent(attachment.getLocalPath())) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    String buttonBackgroundColor = pendingViewField.getBackgroundColor ();
                    pendingViewField.setViewMode (button);
                    View buttonViewMode = pendingViewField.getViewMode ();
                    if (buttonBackgroundColor != null) {
                        button.setBackgroundColor(Color.parseColor("#" + buttonBackgroundColor));
                        buttonViewMode.setBackgroundColor(Color.parseColor("#" + buttonBackgroundColor));
                    }
                    button.setText(context.getResources().getString(R.string.play_audio_form));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "audioPlay", "From form fragment", getClass().getSimpleName());
                            if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                File file = new File(attachment.getLocalPath());
                                Uri fileUri;
                                if (Build.VERSION.SDK_INT >= 24) {
                                    fileUri = FileProvider.getUriForFile(EffortFormFragment.this.context, "in.dorsanex.effortaeoncredit.fileprovider", file);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    fileUri = Uri.fromFile(file);
                                }
                                intent.setDataAndType(fileUri, attachment.getMimeType());
                                EffortFormFragment.this.startActivity(intent);
                            }
                        }
                    });
                    parent.addView (button, fullWeightLayoutParams);
                }
                String audioLabel = attachment.getActionText (context);
                if (!"Tap to view".equals (audioLabel)) {
                    if (attachment.getError() != null) {
                        Button button = new Button (context);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            button.setAllCaps (true);
                        }
                        button.setBackgroundResource (0);
                        button.setText (audioLabel);
                        button.setOnClickListener (new View.OnClickListener () {
                            @Override
                            public void onClick(View v) {
                                if (attachment.getError() != null) {
                                    attachment.setError (null);
                                    AppUtils.requestMediaSync (context.getApplicationContext ());
                                    attachment.setDownloadRequested (attachment.getDownloadRequested () == null || !attachment.getDownloadRequested ());
                                    mediaStore.update (attachment);
                                    startFileTransfer();
                                }
                            }
                        });
                        parent.addView (button, fullWeightLayoutParams);
                    }
                }
                break;

            case 28:
                // Type 28 shows the value in the label colour. It binds no link and sets no view
                // mode.
                TextView labelView = new TextView(context);
                labelView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                labelView.setTextColor(context.getResources().getColor(R.color.form_view_label_color));
                labelView.setText(value);
                parent.addView(labelView, fullWeightLayoutParams);
                break;

            case 29:
                TextView headerView = new TextView(context);
                headerView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                headerView.setTextColor(Color.BLACK);
                headerView.setTypeface(Typeface.DEFAULT_BOLD);
                // This cast requires the hosting context to be a ThemedActivity. Any other context
                // throws ClassCastException.
                headerView.setBackgroundColor(((ThemedActivity) context).getPrimaryColor ());
                headerView.setText(pendingViewField.getLabel());
                // Section headers use their own layout params instead of fullWeightLayoutParams.
                parent.addView(headerView, getSectionHeaderLayoutParams());
                break;

            case 30:
                String accountLocalValue = pendingViewField.getLocalValue();
                if (!TextUtils.isEmpty(accountLocalValue)) {
                    // Same id list format as type 17, here resolved to customer names. The same
                    // NumberFormatException rule applies to empty or non-numeric pieces.
                    String[] accountValues = accountLocalValue.split(",");
                    String[] tempAccountValues = new String[accountValues.length];
                    for(int iii = 0; iii < accountValues.length; iii++) {
                        // Values are comma separated ids; drop the surrounding spaces
                        accountValues[iii] = accountValues[iii].trim();
                        tempAccountValues[iii] = customerStore.getCustomerNameById (Long.parseLong (accountValues[iii]));
                        TextView accountsValueView = new TextView(context);
                        accountsValueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                        accountsValueView.setTextColor(getResources().getColor(R.color.form_view_value_color));
                        accountsValueView.setText(tempAccountValues[iii]);
                        accountsValueView.setTag(accountValues[iii]);
                        String mapFieldBackgroundColor = pendingViewField.getBackgroundColor ();
                        // View mode is reassigned for every account, so it ends up pointing at the
                        // last account's view.
                        pendingViewField.setViewMode (accountsValueView);
                        View mapFieldViewMode = pendingViewField.getViewMode ();
                        if (mapFieldBackgroundColor != null) {
                            accountsValueView.setBackgroundColor(Color.parseColor("#" + mapFieldBackgroundColor));
                            mapFieldViewMode.setBackgroundColor(Color.parseColor("#" + mapFieldBackgroundColor));
                        }
                        bindFieldLink(context, pendingViewField, label, accountsValueView);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            accountsValueView.setTextIsSelectable(true);
                        }
                        // Accounts are added directly to parent, one row each, with no wrapping
                        // container as in type 17.
                        parent.addView(accountsValueView, fullWeightLayoutParams);
                    }
                } else {
                    TextView accountValueView1 = new TextView(context);
                    accountValueView1.setText("No Data");
                    accountValueView1.setTextSize(16);
                    parent.addView(accountValueView1, fullWeightLayoutParams);
                }
                break;

            default:
                TextView valueView = new TextView(context);
                valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                valueView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                String backgroundColor = pendingViewField.getBackgroundColor ();
                pendingViewField.setViewMode (valueView);
                View valueViewMode = pendingViewField.getViewMode ();
                if (backgroundColor != null) {
                    valueView.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                    valueViewMode.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                }
                bindFieldLink(context, pendingViewField, label, valueView);
                // For type 19, a non-empty value is parsed by DateUtils2 and reformatted with the
                // app's date-time format before display.
                if (pendingViewField.getType() == 19) {
                    if (!TextUtils.isEmpty(value)) {
                        Date date = DateUtils2.parseDate(value);
                        value = (AppUtils.getDateTimeFormat(context.getApplicationContext())).format(date);
                        valueView.setText(value);
                    } else {
                        // Empty values in the default case show a grey "No Data" in 16sp instead
                        // of an empty row.
                        valueView.setText("No Data");
                        valueView.setTextColor(Color.GRAY);
                        valueView.setTextSize(16);
                    }
                } else {
                    if (!TextUtils.isEmpty(value)) {
                        valueView.setText(value);
                    } else {
                        valueView.setText("No Data");
                        valueView.setTextColor(Color.GRAY);
                        valueView.setTextSize(16);
                    }
                }
                // The background is applied again after the text and colour changes above, so the
                // field colour is what remains.
                if (backgroundColor != null) {
                    valueView.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                    valueViewMode.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    valueView.setTextIsSelectable(true);
                }
                parent.addView(valueView, fullWeightLayoutParams);
                break;
        }
        // Runs for every type, including the "No Data" and no-attachment paths.
        AppUtils.completeFieldLayout(context, pendingViewField, parent);
    }


    /**
     * Sets the field's label from the config. It queues the field in pendingFields only when it
     * has a non-zero visibility order for the current employee. The returned Long is unboxed, so
     * it must not be null.
     */
    public void addOrdered(ViewField viewField, CustomerFieldConfig2 formField) {
        Long startTime = groupRepo.getVisibilityOrderByField(formField.getCustomerFieldId(), currentEmployeeId);
        viewField.setLabel (formField.getFieldLabel());
        // A zero order keeps the field out of pendingFields. Any other value becomes its sort
        // timestamp.
        if(startTime != 0) {
            viewField.setValueTimestamp (startTime);
            pendingFields.add (viewField);
            // The list is re-sorted after every insert, so it stays in ascending order. For
            // example, adding orders 5 then 2 gives [2, 5]. Collections.sort is stable, so equal
            // orders keep their insertion order.
            Collections.sort (pendingFields, new EffortStartComparator());
        }
        // This check is separate from the order check above. When the employee has no visible
        // configs, the field goes into changedFields whether or not it was also queued in
        // pendingFields.
        if (!groupRepo.hasVisibleConfigs (currentEmployeeId)) {
            changedFields.add (viewField);
        }

    }


}
