package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;
import in.dorsanex.effortplus.dao.AutoFillConfigDao;
import in.dorsanex.effortplus.dao.CustomEntitySpecDao;
import in.dorsanex.effortplus.dao.FieldSpecStore;
import in.dorsanex.effortplus.dao.FollowUpMappingStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFieldColorDependencyDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.FormFilterDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.ListFilterDao;
import in.dorsanex.effortplus.dao.VisibilityCriteriaDao;
import in.dorsanex.effortplus.dao.WorkFieldUniqueConfigurationDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FollowUpWorkFormFieldMappingDto;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EffortFormFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback, View.OnFocusChangeListener, CheckInSession {

    public static Long NO_ID = -1L;
    private String effortName;
    private WorksDao effortDao;
    private ArrayList<ViewField> allEfforts;
    private List<FieldSpec> fieldRows;
    private FieldSpecStore columnRepo;
    private FormFieldColorDependencyDao fieldRepo;
    private Context context;
    private Handler uiHandler;
    private Integer deleteAction = 2;
    private boolean editable;
    private long formId;
    private boolean editMode;
    private ArrayList<ViewField> fields;
    private FormDao effortStore;
    private FormSpecDao formIdMapper;
    private VisibilityCriteriaDao customEntityStore;
    private boolean autoRefreshOnLocation;
    private FormFileDao mediaStore;
    private WorkFieldUniqueConfigurationDao linkStore;
    private boolean hasParentLink;
    private boolean focusOnPhotoFields;
    private AutoFillConfigDao formDataFileStore;
    private ListFilterDao dataStore;
    private FormFilterDao attachmentStore2;
    private boolean autoRefreshOnLocationAll;
    private boolean hasFlag;
    Context appContext;
    HashMap<String, FilterResult> cachedFilteringResults;
    CustomEntitySpecDao accountStore;
    private Long maxId;
    private Long currentId;
    private long currentStart;
    private FollowUpMappingStore imageRepository;
    ArrayList<FollowUpWorkFormFieldMappingDto> employeeLookup;
    private Long minId;
    ArrayList<WorkToSubTaskAutoFillConfiguration> fieldPages;
    private Long dependentId;
    private boolean dirty;
    private long recordId;
    private long parentId2;
    int startIndex = 0;
    int endIndex = 0;
    private Long defaultCustomerId = 0L;
    private Long currentWorkId = 0L;


    /**
     * Orders fields by value timestamp, earliest first; equal timestamps compare as 0.
     */
    class EffortStartComparator implements Comparator {

        public int compareByTime(ViewField left, ViewField right) {
            long l = left.getValueTimestamp();
            long r = right.getValueTimestamp();
            // Compares explicitly instead of returning l - r, which would need a narrowing cast
            // from long to int and could overflow.
            if (l > r)
                return 1;
            else if (l < r)
                return -1;
            else
                return 0;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // Raw Comparator, so both arguments must be ViewField or this throws
            // ClassCastException.
            return compareByTime((ViewField) lhs, (ViewField) rhs);
        }
    }

    /**
     * Loads form spec data in the background, then renders on the UI thread in onPostExecute.
     */
    class LoadDataTask extends AsyncTask<Void,Void,Void>
    {
        Boolean forceReload = false;
        LoadDataTask() {

        }

        /**
         * With force true, both field lists are rebuilt even when already built.
         */
        LoadDataTask(boolean force) {
            forceReload = force;
        }

        @SuppressLint("UseSparseArrays")

        @Override
        protected Void doInBackground(Void... params) {
            // A parentId2 of 0 means there is no local form yet.
            if (parentId2 == 0) {
                // No form yet: create a temporary one for the latest spec version
                editMode = true;
                // A null result keeps the given recordId as the spec id.
                Long maxVersion =  formIdMapper.findLatestVersionId(recordId);

                if (maxVersion != null) {
                    recordId = maxVersion;
                }
                final Form effort = new Form();
                effort.setFormSpecId(recordId);
                effort.setTemporary(true);
                effort.setDraft((Boolean) null);
                effort.setDirty(true);
                Date now = new Date();
                effort.setCreationTime(now);
                effort.setModificationTime(now);
                effort.setLocalCreationTime(now);
                effort.setLocalModificationTime(now);
                effortStore.saveForm(effort, false, null);
                // Later steps such as setCached and the pending media check use this local id, so
                // it must be set before the task finishes.
                parentId2 = effort.getLocalId();
            } else {
                
                final Form effort = effortStore.getFormForLocalId(parentId2);
                final String message = effortName + " cannot be viewed/modified, as it no longer exists locally.";
                if (effort == null) {
                    // The toast must be shown on the UI thread. The Thread object is only used as
                    // a Runnable here and is never started.
                    uiHandler.post(new Thread(new Runnable() {
                        
                        public void run() {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }));
                }
            }
            // A formId of 0, or an empty spec unique id, skips loading the follow-up mappings and
            // leaves employeeLookup unchanged.
            if (formId != 0) {
                String uuid = effortStore.getFormSpecUniqueId(formId);
                if (!TextUtils.isEmpty(uuid)) {
                    employeeLookup = imageRepository.getMappings(uuid);
                }
            }


            // defaultCustomerId defaults to 0, which skips the auto-fill configs entirely.
            if (defaultCustomerId != 0)
            {
                minId = effortDao.getFormId(defaultCustomerId);
                maxId = effortDao.getWorkSpecIdOf(defaultCustomerId);
                currentId = effortDao.getWorkSpecIdOf(currentWorkId);
                String uuid = effortStore.getFormSpecUniqueId(minId);
                if (!TextUtils.isEmpty(uuid)) {
                    fieldPages = formDataFileStore.getAutoFillConfigs(maxId, currentId);
                }


            }


            // A null or non-positive dependentId leaves hasParentLink and currentId unchanged.
            if (dependentId != null && dependentId > 0) {
                currentId = effortDao.getWorkSpecIdOf(dependentId);
                hasParentLink = linkStore.hasUniqueCheckForWorkSpec(currentId);
            }
            // These lookups use recordId, which may have been swapped for the latest version
            // above, so they must run after that step.
            autoRefreshOnLocation = customEntityStore.existsForForm(recordId);
            autoRefreshOnLocationAll = dataStore.hasCriteriaForForm(recordId);
            hasFlag = fieldRepo.hasCriteriaForForm(recordId);
            focusOnPhotoFields = attachmentStore2.hasFilterCriteriaForForm(recordId);
            fieldRows = columnRepo.getFilteredFormSpecs(recordId, false, false);
            // The lists are kept across runs unless forceReload is set. allEfforts is built with
            // true and fields with false.
            if (allEfforts == null || forceReload) {
                allEfforts = buildEffortList(fieldRows, true);
            }

            if (fields == null || forceReload) {
                fields = buildEffortList(fieldRows, false);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            renderForm(false, true, RefreshSource.FromNormal);

            // Only an existing form starts a file transfer. The new-form branch above always sets
            // editMode to true.
            if (editMode == false)
            {
                startFileTransfer();
            }

            effortStore.setCached(parentId2, false);
            updateViews();
        }
    }


    /**
     * Does nothing on any text change.
     */
    class EmptyTextWatcher implements TextWatcher
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

   

    private enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    // Re-renders the form every second while media of this form is still pending.
    private class RefreshThread extends Thread {
    	public void run()
    	{
    		// Each pass renders, then checks for pending media. If none is left, it renders once
    		// more and exits.
    		while (!isInterrupted())
    		{
    			// Rendering is skipped while context is null. A non-null context must be an
    			// Activity.
    			if (context != null)
    				((Activity)context).runOnUiThread(new Runnable()
    			{

					public void run() {
						renderForm(false, true, RefreshSource.FromNormal);						
					}
    				
    			});
        		// Cellular permission is read on every pass, so a setting change applies on the
        		// next tick.
        		boolean enableForCellular = AppUtils.isCellularDataAllowed(appContext);
        		boolean hasFiles = mediaStore.hasPendingMedia(appContext, parentId2, enableForCellular);
        		if (!hasFiles)
        		{
        			if(context != null)
        			((Activity)context).runOnUiThread(new Runnable()
        	        {

    					public void run() {
    						renderForm(false, true, RefreshSource.FromNormal);
    						
    					}
        				
        	        });
        			return;
        		}
    			try
    			{
    				sleep(1000);
    			}
    			catch (InterruptedException ex)
    			{
    				// An interrupt during the sleep still gets a final render before the thread
    				// exits.
    				if(context != null)
    	    			((Activity)context).runOnUiThread(new Runnable()
    	    	        {

    						public void run() {
    							renderForm(false, true, RefreshSource.FromNormal);
    							
    						}
    	    				
    	    	        });
    				return;
    			}
    		}
    		// Reached only when the interrupt flag is seen at the top of the loop.
    		if (context != null)
				((Activity)context).runOnUiThread(new Runnable()
			{

				public void run() {
					renderForm(false, true, RefreshSource.FromNormal);						
				}
				
			});
    	}
    }

}
