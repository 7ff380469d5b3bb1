package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import in.dorsanex.effortaeoncredit.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Picks several entities of one spec (extra "_id"): "ids" holds the local ids chosen before, the result's "localEntityIds" those chosen now. */
public class EntitiesForMultiListActivity extends EntitiesActivity {
    @Override
    int getLayoutId() {
        return R.layout.activity_entities_for_multi_list;
    }

    ListView list;
    SimpleCursorAdapter adapter;
    private boolean initialChecksApplied;

    @Override
    void showEntities(Cursor cursor) {
        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, cursor,
                new String[]{"title"}, new int[]{android.R.id.text1}, 0);
        list.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        if (initialChecksApplied) return;
        initialChecksApplied = true;
        String[] ids = getIntent().getStringArrayExtra("ids");
        List<String> chosen = ids == null ? Arrays.<String>asList() : Arrays.asList(ids);
        for (int i = 0; i < adapter.getCount(); i++) {
            list.setItemChecked(i, chosen.contains(String.valueOf(adapter.getItemId(i))));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 1) return super.onOptionsItemSelected(item);
        ArrayList<String> ids = new ArrayList<>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (checked.get(i)) ids.add(String.valueOf(adapter.getItemId(i)));
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("localEntityIds", ids));
        finish();
        return true;
    }
}
