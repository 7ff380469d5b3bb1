package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FilteringCriteriaStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.WorkFieldUniqueConfigurationDao;
import in.dorsanex.effortplus.formula.ExprLexer;
import in.dorsanex.effortplus.formula.FormulaEvaluator;
import in.dorsanex.effortplus.formula.FormulaParser;
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.model.CustomerFilterCondition;
import in.dorsanex.effortplus.model.EmployeeCondition;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.WorkFieldsUniqueConfiguration;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

public class EffortFormFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnFocusChangeListener, CheckInSession {

	public static Long NO_ID = -1L;

	private ArrayList<ViewField> fields;

	private long currentStart;
	private Long currentId;

	private EntityStore choiceResolver;
	private CustomerRepository customerStore;
	private CustomEntityDao accountRepository;
	private EmployeeRepository calculationRepository;
	private CustomerTypeDao customerTypeLookup;
	private TerritoryDao decimalParser;
	private FormDao formStore;
	private WorkFieldUniqueConfigurationDao linkStore;

	private TextView pendingWorkField;
	private TextView pendingSyncView;
	private boolean editMode;
	private Context context;
	
	private View headerView;
	private boolean awaitingResult;
	private Integer playAction = 1, deleteAction = 2, captureAction = 3;
	private int dependencyMode = -1;
	private HashMap<String, Object> pendingValues = new HashMap<>();
	private boolean dirty;
	Context appContext;
	HashMap<String, FilterResult> cachedFilteringResults;
	AlertDialog dialog;
	int counter = 0;
	private HashMap<String, ViewField> effortByLocalId = new HashMap<>();
	

	// Shows a pending-sync message when the linked customer form or dependent form is not yet synced.
	private void updatePendingStatus(ViewField f) {
		if(f instanceof SectionViewField) {
			showPendingStatus((SectionViewField) f);
		}else {
			// The selected id must be numeric; the customer's entity id decides whether its form
			// is still unsynced.
			if (f.getType() == 7 && f.getSelectedId() != null) {
				Long id = Long.parseLong(f.getSelectedId());
				Long entityid = customerStore.getCustomer(id).getEntityId();
				pendingWorkField = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
				pendingSyncView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);
				
				if(entityid != null && formStore.isNotSynced(entityid)) {

					// The sync message is swapped for this one only while the sync view is
					// showing.
					if (pendingSyncView != null && (pendingSyncView.getVisibility() == View.VISIBLE)) {
						pendingSyncView.setVisibility(View.GONE);
						pendingWorkField.setVisibility(View.VISIBLE);
						pendingWorkField.setText("");
						pendingWorkField.setText(". Form cannot be synced as form belonged to customer is not yet synced\n");
					}
				}
			}else if(f.getType() == 25 && f.getSelectedId() != null) {
				Long depformid = Long.parseLong(f.getSelectedId());
				pendingWorkField = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
				pendingSyncView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);
				if(depformid != null && formStore.isNotSynced(depformid) && pendingSyncView.getVisibility() == View.VISIBLE) {
					pendingSyncView.setVisibility(View.GONE);
					pendingWorkField.setVisibility(View.VISIBLE);
					pendingWorkField.setText("");
					pendingWorkField.setText(". Dependant form has not yet synced");
				}
			}
		}
	}

	/**
	 * Full width, content height, margins in pixels from dimension resources.
	 */
	private LinearLayout.LayoutParams buildEditParams() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
		lp.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
		lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
		lp.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
		return lp;
	}
	/**
	 * When the criteria has no fixed value it takes the current value of the field with the
	 * criteria's tag. The returned object is changed in place; null when no criteria exists for
	 * the spec id.
	 */
	private CustomerFilterCondition getLinkedTemplate(ViewField viewField) {
		CustomerFilterCondition templateCriteria = CustomerFilteringCriteriaDao.getInstance(context).getCriteria(viewField.getSpecId());
		if (templateCriteria != null && TextUtils.isEmpty(templateCriteria.getValue())) {
			ViewField criteriaViewField = findFieldByTag(templateCriteria.getFieldTag());
			if (criteriaViewField != null) {
				templateCriteria.setValue(criteriaViewField.getValue());
			}
		}
		return templateCriteria;
	}

	/**
	 * Zero width with weight 50 lets the weight set the width, so two such views split the row
	 * evenly.
	 */
	private LinearLayout.LayoutParams buildWeightedParams2() {
		return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
	}

	/**
	 * Same rule as the template criteria: an empty criteria value is filled from the field with
	 * the matching tag.
	 */
	private EmployeeCondition getLinkedContact(ViewField viewField) {
		EmployeeCondition contactCriteria = FilteringCriteriaStore.getInstance(context).getCriteria(viewField.getSpecId().longValue());
		if (contactCriteria != null && TextUtils.isEmpty(contactCriteria.getValue())) {
			ViewField criteriaViewField = findFieldByTag(contactCriteria.getFieldTag());
			if (criteriaViewField != null) {
				contactCriteria.setValue(criteriaViewField.getValue());
			}
		}
		return contactCriteria;
	}


	private void resetState() {
		// The map is rebuilt from scratch, so an entry survives only if this pass puts it back.
		pendingValues.clear();
		for (ViewField field : fields) {
			if (field instanceof SectionViewField)
				 continue;
			normalizeValue(field);
			// This runs before the active check, so these formula fields are computed even when
			// inactive.
			if (field.getFormula() != null && field.getFormula().contains("E1009") && ((field.getComputed() != null && field.getComputed()) || (field.getDefaultComputed() != null && field.getDefaultComputed())))
				FormulaUtils.computeFormulaValues(fields, field, -1, pendingValues, context);
			if (field.getActive() != null && !field.getActive())
				continue;
			boolean calculated = field.getComputed() == null ? false : field.getComputed();
			// Editable fields that are not calculated go in as text only while visible and
			// non-empty.
			if (isEditableType(field) && !calculated) {
				if (!TextUtils.isEmpty(field.getValue()) && field.isVisible()) {

						pendingValues.put(field.getFieldTag(), field.getValue());

				} else {
					pendingValues.remove(field.getFieldTag());
				}
			}
			if (field.getType() == 11 && !calculated && field.isVisible()) {
				if (TextUtils.isEmpty(field.getValue()) || !field.isVisible()) {
					pendingValues.remove(field.getFieldTag());
				} else {
					// Stored as a double rather than text so formulas see a number.
					double decimalValue = AppUtils.parseDecimal(field.getValue());
					pendingValues.put(field.getFieldTag(), decimalValue);
				}
			} else if (field.getType() == 14 && !calculated && field.isVisible()) {

				FormulaUtils.propagateLinkedValues(-1, field, pendingValues, context, false);
			} else if (field.getType() == 17 && !calculated && field.isVisible()) {
				FormulaUtils.putFieldValue(-1, field, pendingValues, context);
			} else if (field.getType() == 30 && !calculated && field.isVisible()) {
				FormulaUtils.putRawValue(-1, field, pendingValues, context);
			} else if (field.getType() == 24 && !calculated && field.isVisible()) {

				FormulaUtils.putSecondaryValue(-1, field, pendingValues, context);
			} else if (field.getType() == 31 && !calculated && field.isVisible()) {
				FormulaUtils.putAlternateValue(-1, field, pendingValues, context);
			} else if (field.getType() == 7 && !calculated && field.isVisible()) {
				FormulaUtils.loadCalculatedValues(field, -1, pendingValues, context);
			} else if (field.getType() == 15 && !calculated && field.isVisible()) {
				FormulaUtils.loadLinkedValues(field, -1, pendingValues, context);
			} else if (field.getType() == 13 || field.getType() == 12 || field.getType() == 22 || field.getType() == 27 || field.getType() == 5 || field.getType() == 6 || field.getType() == 25) {

			} else {
				// Any other type stores its raw text, and only while visible and non-empty.
				if (!TextUtils.isEmpty(field.getValue() ) && field.isVisible()) {
					pendingValues.put(field.getFieldTag(), field.getValue() );
				} else {
					pendingValues.remove(field.getFieldTag());
				}
			}
		}
		// Views are refreshed only after the map holds every field's value, so formulas see the
		// whole form.
		refreshFieldViews();
	}
	/**
	 * Evaluates the formula of each editable field that is computed, or default-computed with data
	 * found, and writes the result into the field and its view. The evaluator reads the same map
	 * that fillMappedValue updates during this loop.
	 */
	private void refreshFieldViews() {
		FormulaEvaluator formulaEvaluator = new FormulaEvaluator(pendingValues, 0);
		for (ViewField field : fields) {
			if (field instanceof SectionViewField)
				continue;
			boolean calculated = field.getComputed() == null ? false : field.getComputed().booleanValue();
			fillMappedValue(field, pendingValues);
			if (isEditableType(field)) {
				if (calculated) {
				} else if(field.getDefaultComputed()) {
					boolean foundData = updateFormulaValues(field);
					if(!foundData)
						continue;
				} else {
					continue;
				}

				StringReader codeReader = new StringReader(field.getFormula());

				// Formulas containing this marker are not parsed as written. With more than one
				// referenced name the field reads the variable named by its tag plus "_X";
				// otherwise it reads its tag plus the part after the first underscore, so tag "F1"
				// with formula "E1009_A" reads "F1_A". In the single-name case the formula must
				// contain an underscore, or the split throws.
				if (field.getFormula() != null && field.getFormula().contains("E1009")) {
					if (FormulaUtils.getReferencedNames(field.getFormula()).size() > 1)
						codeReader = new StringReader(field.getFieldTag() + "_X");
					else
						codeReader = new StringReader(field.getFieldTag() + "_" + field.getFormula().split("_")[1]);
				}

				ANTLRInputStream inputStream = null;
				try {
					// A field whose formula cannot be read is reported and skipped; the rest still
					// compute.
					inputStream = new ANTLRInputStream(codeReader);
				} catch (IOException e) {
					Toast.makeText(context, "Could not compute " + field.getLabel(), Toast.LENGTH_LONG).show();
					continue;
				}
				ExprLexer lexer = new ExprLexer(inputStream);
				CommonTokenStream tokens = new CommonTokenStream(lexer);
				FormulaParser.ExpressionContext expressionResult = new FormulaParser(tokens).expression();
				Object value = null;

				// Any evaluation error is swallowed and value stays null, which clears the field
				// below instead of keeping its old value.
				try {
					value = formulaEvaluator.visit(expressionResult);
				} catch (Exception e) {
				}

				String stringValue = null;
				// A null result is stored as an empty string.
				if (field.getType() == 26) {
					stringValue = AppUtils.formatDecimal(value == null ? null : Double.valueOf(value.toString()));
					if (TextUtils.isEmpty(stringValue))
						stringValue = "";
					field.setValue(stringValue);
				} else if (field.getType() == 2 || field.getType() == 16) {
					stringValue = "";
					if (field.getType() == 2) {
						if(value != null) {
							// The result is truncated to a whole number when no format type is
							// set, so 12.7 becomes "12".
							long miliSeconds = (long) Double.parseDouble(value.toString());
							if (value == null) {
								stringValue = "";
							} else if (field.getFormatType() <= 0) {
								stringValue = "" + miliSeconds;
							} else {
								stringValue = AppUtils.formatNumber(field, field.getFormatType(), value.toString());
							}
						}
					} else {
						if (value == null) {
							stringValue = "";
						} else if (field.getFormatType() <= 0) {
							stringValue = value.toString();
						} else {
							stringValue = AppUtils.formatNumber(field, field.getFormatType(), value.toString());
						}
					}
					field.setValue(stringValue);
				} else if (field.getType() == 14 || field.getType() == 7 || field.getType() == 32 || field.getType() == 15 || field.getType() == 17 || field.getType() == 30) {
					field.setSelectedId(value == null ? "" : value.toString());
				} else if (field.getType() == 3 || field.getType() == 11 || field.getType() == 19) {
					// "now" and "today" formulas leave the stored value untouched.
					if ("now".equals(field.getFormula()) || "today".equals(field.getFormula())) {
					} else {
						if(field.getType() == 11) {
							stringValue = AppUtils.formatDecimal(value == null ? null : Double.valueOf(value.toString()));
							if (TextUtils.isEmpty(stringValue)) stringValue = "";
						} else {
							stringValue = value == null ? "" : value.toString();
						}

						field.setValue(stringValue);
					}
				} else {
					stringValue = value == null ? "" : value.toString();
					field.setValue(stringValue);
				}

				View view = field.getView();
				if (view instanceof EditText) {
					EditText v = (EditText) field.getView();
					if (v != null) {
						String text = v.getText().toString();
						if (field.getType() == 26 || field.getType() == 11) {
							stringValue = AppUtils.formatDecimal(value == null ? null : Double.valueOf(value.toString()));
							// The text is set only when it differs, because setText moves the
							// cursor and fires text watchers.
							if (stringValue != null && !stringValue.equals(text)) {
								v.setText(stringValue);
							} else if (stringValue == null) {
								v.setText((String) null);
							}
						} else if (field.getType() == 2 || field.getType() == 16) {
							stringValue = "";
							if (field.getType() == 2) {
								if(value != null) {
									long miliSeconds = (long) Double.parseDouble(value.toString());
									if (value == null) {
										stringValue = "";
									} else if (field.getFormatType() <= 0) {
										stringValue = "" + miliSeconds;
									} else {
										stringValue = AppUtils.formatNumber(field, field.getFormatType(), value.toString());
									}
								}
							} else {
								int formatType = field.getFormatType();
								if (value == null) {
									stringValue = "";
								} else {
									stringValue = AppUtils.formatNumber(field, formatType, value.toString());
								}
							}
							if (stringValue != null && !stringValue.equals(text)) {
								v.setText(stringValue);
							} else if (stringValue == null) {
								v.setText((String) null);
							}
						} else {
							if (value != null && !value.toString().equals(text)) {
								stringValue = value.toString();
								v.setText(stringValue);
							} else if (value == null) {
								v.setText((String) null);
							}
						}

						v.bringToFront();
					} else {
						field.setCalculatedValues((HashMap) null);
					}
				} else if (view instanceof Button) {
					if (field.getType() == 15) {
						String alias = null;
						// Only the employee button shows a hint when empty; the other buttons keep
						// their previous text.
						if (TextUtils.isEmpty(field.getSelectedId())) {
							alias = employeeHint();
						} else {
							alias = calculationRepository.getEmployeeName(Long.valueOf(Long.parseLong(field.getSelectedId())));
						}
						((Button) view).setText(alias);
					} else if (field.getType() == 14) {
						String choiceName = "";
						if (TextUtils.isEmpty(field.getSelectedId())) {
							continue;
						} else {
							choiceName = choiceResolver.getEntityName(Long.parseLong(field.getSelectedId()));
						}
						((Button) view).setText(choiceName);
					} else if (field.getType() == 7) {
						String name = "";
						if (TextUtils.isEmpty(field.getSelectedId())) {
							continue;
						} else {
							name = customerStore.getCustomerName(Long.parseLong(field.getSelectedId()));
						}
						((Button) view).setText(name);
					} else if (field.getType() == 32) {
						String name = "";
						if (TextUtils.isEmpty(field.getSelectedId())) {
							continue;
						} else {
							name = accountRepository.getName(Long.valueOf(Long.parseLong(field.getSelectedId())));
						}
						((Button) view).setText(name);
					} else if (field.getType() == 24) {
						String name = "";
						if (TextUtils.isEmpty(field.getValue())) {
							continue;
						} else {
							// Customer type ids are parsed as int, territory ids below as long; a
							// non-numeric value throws.
							name = customerTypeLookup.getCustomerTypeName(Integer.parseInt(field.getValue()));
						}
						((Button) view).setText(name);
					} else if (field.getType() == 31) {
						String name = "";
						if (TextUtils.isEmpty(field.getValue())) {
							continue;
						} else {
							name = decimalParser.getTerritoryName(Long.valueOf(Long.parseLong(field.getValue())));
						}
						((Button) view).setText(name);
					} else if (field.getType() == 3 || field.getType() == 11) {
						String text = null;
						if (TextUtils.isEmpty(field.getValue())) {
							continue;
						} else {
							text = field.getValue();
						}
						((Button) view).setText(text);
					}
				} else if (view instanceof LinearLayout) {
					// Composite views are rebuilt from the formatted value at the field's
					// position.
					if (field.getType() == 19) {
						String str = formatFieldValue(field);
						bindDateTimeButtons(field, field.getPosition(), str);
					} else if (field.getType() == 17) {
						String str = formatFieldValue(field);
						populateTagList(field, field.getPosition(), str, 1, dependencyMode);
					} else if (field.getType() == 30) {
						String str = formatFieldValue(field);
						refreshEntityList(field, field.getPosition(), str, 1, dependencyMode);
					} else if (field.getType() == 18) {

						updateLocationField(field, field.getPosition(), field.getValue(), true);

					}
				} else if (view instanceof Spinner) {
					if (field.getType() == 24) {
						String str = formatFieldValue(field);
						bindCustomerTypeField(field, field.getPosition(), str, 1, true);
					} else if (field.getType() == 31) {
						String str = formatFieldValue(field);
						updateTerritorySpinner(field, field.getPosition(), str, 1, true);
					} else if (field.getType() == 20) {
						String str = formatFieldValue(field);
						updateCountrySpinner(field, field.getPosition(), str, 1, true);
					} else if (field.getType() == 4) {
						String str = formatFieldValue(field);
						bindYesNoField(field, field.getPosition(), str, true);
					}
				}
			}
		}
	}


	/**
	 * Returns the current hour and minute on the epoch date in the default time zone, with seconds
	 * and milliseconds zero. At 14:35 it gives 1 Jan 1970 14:35.
	 */
	private static Date currentTime() {
		Calendar now = Calendar.getInstance();
		int hours = now.get(Calendar.HOUR_OF_DAY);
		int minutes = now.get(Calendar.MINUTE);
		now.clear();
		now.set(Calendar.HOUR_OF_DAY, hours);
		now.set(Calendar.MINUTE, minutes);
		return now.getTime();
	}


	/**
	 * Exceptions from dismiss are ignored, and the reference is cleared so repeated calls do
	 * nothing.
	 */
	private void updateViews() {
		try {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The package is set so only that scanner app can answer; when it is not installed the user is
	 * asked to get it. The result comes back with request code 6.
	 */
	private void launchBarcodeScanner() {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.setPackage("com.google.zxing.client.android");
		if (context.getPackageManager().resolveActivity(intent, 0) != null) {
			startActivityForResult(intent, 6);
		} else {
			showMarketDownloadDialog("Need to Install Barcode Scanner", "To use the barcode scanner on " + context.getResources().getString(R.string.app_name) + " " + "App a barcode scanner app has to be installed on your device, please click on \"Download Now\" to Install Barcode Scanner app from \"Play Store\"");
		}
	}

	/**
	 * Limited to phone entries by the MIME type; the result comes back with request code 20.
	 */
	private void launchContactPicker() {

		Intent i = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
		i.setType("vnd.android.cursor.dir/phone_v2");
		startActivityForResult(i, 20);
	}

	/**
	 * Builds a key from the configured unique fields in configuration order, stripping all
	 * whitespace and skipping empty values. Tags A and B with values "12 3" and "x" give
	 * "A-123-B-x"; no values give "".
	 */
	private String buildFormValueKey() {
		StringBuilder uniqueString = new StringBuilder();
		ArrayList<WorkFieldsUniqueConfiguration> uniqueConfigs = linkStore.getConfigurations(currentId);
		int higlightedCount = 0;
		for (int i = 0; i < uniqueConfigs.size(); i++) {
			WorkFieldsUniqueConfiguration uniqueConfig = uniqueConfigs.get(i);
			String valueString;
			valueString = displayValue(effortByLocalId.get(uniqueConfig.getFieldTag()));
			if (!TextUtils.isEmpty(valueString)) {
				valueString = valueString.replaceAll("\\s", "");
				if (!TextUtils.isEmpty(valueString)) {
					if (higlightedCount > 0) {
						uniqueString.append("-");
					}
					uniqueString.append(uniqueConfig.getFieldTag());
					uniqueString.append("-");
					uniqueString.append(valueString);
					higlightedCount++;
				}
			}
		}

		return uniqueString.toString();
	}
	/**
	 * Weight 1 lets the view take the remaining space in both directions.
	 */
	private LinearLayout.LayoutParams buildFullWeightParams() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
		return lp;
	}

	/**
	 * Adds a label to parent and registers it on the field. The asterisk shows only when highlight
	 * is set and the field is required and not calculated. In edit mode the label is parsed as
	 * HTML and uses the field's colour.
	 */
	public TextView createLabelView(Context context, ViewField field, LinearLayout parent, boolean highlight) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left);
		params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
		params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_top);
		params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);

		TextView label = new TextView(context);
		label.setTextAppearance(context, android.R.style.TextAppearance_Small);
		boolean calculated = field.getComputed() == null ? false : field.getComputed();



			int color = 0;
			field.setLabelView(label);
			if (editMode) {
				label.setText(Html.fromHtml("<b>" + field.getLabel() + (highlight && field.getRequired() && !calculated ? "*" : "") + "</b>"));

				color = field.getLabelColor();
			} else {
				label.setText(field.getLabel() + (highlight && field.getRequired() && !calculated ? "*" : ""));
				color = context.getResources().getColor(R.color.form_view_label_color);
			}
			label.setTextColor(color);
			// Every label gets this same id.
			label.setId(R.id.label_for_view);
			parent.addView(label, params);

		return label;
	}

	/**
	 * The tag may hold a different instance, so the field is re-resolved by tag from the fields
	 * list.
	 */
	ViewField getFieldForView(View view) {
		ViewField field = (ViewField) view.getTag();
		if(field != null) {
			field = findFieldByTag(field.getFieldTag());
		}
		return field;
	}
	/**
	 * Returns the first field with a matching id, or null; fields with a null id never match.
	 */
	ViewField findFieldById(Long fieldId) {
		for (ViewField other : fields) {
			if (other.getFieldId() != null && other.getFieldId().equals(fieldId)) {
				return other;
			}
		}
		return null;
	}

	/**
	 * startSession loads without alternate values; startSessionWithFlags passes the flag through.
	 */
	@Override
	public Long startSession(DatabaseWrapper instance, boolean isLoadFilters) {
		return  getEntityCount(isLoadFilters,false);
	}

	@Override
	public Long startSessionWithFlags(DatabaseWrapper instance, boolean isLoadFilters, boolean isLoadWithAlternateValue) {
		return getEntityCount(isLoadFilters,isLoadWithAlternateValue);
	}

}
