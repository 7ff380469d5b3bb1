package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of FormSpecsActivity: the visible form templates, or the withdrawn ones, whose title
 * holds the activity's search text. A tap fills a new form of that template, for the activity's
 * customer in FILL_FORM_FOR_CUSTOMER mode.
 */
public class FormSpecsFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String ARG_WITHDRAWN = "withdrawn";
    private final List<FormSpec> specs = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView emptyView;

    public static FormSpecsFragment newInstance(boolean withdrawn) {
        FormSpecsFragment fragment = new FormSpecsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_WITHDRAWN, withdrawn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_specs, container, false);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setEmptyView(emptyView);
        list.setOnItemClickListener(this);
        refreshList();
        return view;
    }

    public void refreshList() {
        FormSpecsActivity activity = (FormSpecsActivity) getActivity();
        if (activity == null || adapter == null) return;
        FormSpecDao dao = FormSpecDao.getInstance(activity.getApplicationContext());
        List<FormSpec> all;
        if (getArguments().getBoolean(ARG_WITHDRAWN)) {
            all = new ArrayList<>();
            Cursor c = activity.getContentResolver().query(EffortProvider.FormSpecStore2.CONTENT_URI,
                    EffortProvider.FormSpecStore2.PROJECTION,
                    "withdrawn = 'true' AND (is_system_defined != 1 OR is_system_defined IS NULL)", null, "UPPER(title)");
            while (c != null && c.moveToNext()) {
                FormSpec spec = new FormSpec();
                spec.loadFromCursor(c);
                all.add(spec);
            }
            if (c != null) c.close();
        } else {
            all = dao.getVisibleFormSpecs(activity.getApplicationContext());
        }
        String query = activity.getSearchQuery();
        specs.clear();
        adapter.clear();
        for (FormSpec spec : all) {
            if (TextUtils.isEmpty(query) || (spec.getTitle() != null
                    && spec.getTitle().toLowerCase().contains(query.toLowerCase()))) {
                specs.add(spec);
                adapter.add(spec.getTitle());
            }
        }
        emptyView.setText("No " + activity.getTemplatesTitle().toLowerCase() + ".");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FormSpecsActivity activity = (FormSpecsActivity) getActivity();
        long formSpecId = specs.get(position).getId();
        Intent intent = activity.isFillFormForCustomer()
                ? AdvancedFormActivity.forcedFormIntent(activity, formSpecId, FormHost.FormSource.FILL_CUSTOMER_FORM,
                activity.getLocalCustomerId(), null, false)
                : AdvancedFormActivity.newFormIntent(activity, formSpecId);
        startActivity(intent);
    }
}
