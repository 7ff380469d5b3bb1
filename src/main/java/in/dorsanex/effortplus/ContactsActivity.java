/*
 * Lets the user tick phone contacts in a list and sends the ticked ones on to CustomerActivity. A
 * CursorLoader queries phone-number rows sorted by display name, and onLoadFinished passes the
 * cursor to showContacts. showContacts rebuilds selectedContacts through pickChecked and hands the
 * cursor to the adapter, which shows one row per contact id by hiding a row whose previous row has
 * the same id. Ticks are kept in the static checkedStates map, keyed by contact id and seeded from
 * the "ids" extra or from saved state. Each tap rebuilds selectedContacts and refreshes the menu,
 * which hides the done item while nothing is picked.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.adapter.CursorRecyclerAdapter;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.model.Details;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ContactsActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks,
        CompoundButton.OnCheckedChangeListener ,Serializable {

    private ContactsAdapter adapter;
    private Menu menu;
    public MenuItem doneItem;
    private Context context;
    private RecyclerView contactList;
    private TextView emptyView;
    /**
     * Filled only by pickChecked, which clears it first, and sent as the "selectedContact" extra
     * when done is pressed.
     */
    public static ArrayList<Details> selectedContacts;
    private ArrayList<Details> pendingContacts;
    String[] preselectedIds = null;
    private Toolbar toolbar;
    /**
     * Maps a contact id to its tick state, and an absent id counts as unticked. Being static, it
     * is shared by every instance and replaced in each onCreate.
     */
    public static HashMap<String,Boolean> checkedStates;
    public static ContactsActivity newInstance() {
        return new ContactsActivity();
    }

    /**
     * Returns true only for 11 or more contacts, so exactly 10 is still allowed.
     */
    private boolean exceedsLimit(ArrayList<Details> selectedContacts) {
        if (selectedContacts.size()>10)
            return true;
        else
        return false;
    }


    /**
     * Binds phone rows from the loader cursor. Adapter positions are cursor rows, so a hidden
     * duplicate row still takes up a position with its container set to GONE.
     */
    public class ContactsAdapter extends CursorRecyclerAdapter {

        private final Context context;
        ContactsActivity activity;
        public ContactsAdapter(Context context, Cursor cursor) {
            super(context, cursor);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }
        public ContactViewHolder inflateViewHolder(ViewGroup parent, int viewType){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_contacts, parent, false);
            return new ContactViewHolder(v);
        }


        @Override
        public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
            bindContact((ContactViewHolder)viewHolder,cursor);
        }
        public void bindContact(final ContactViewHolder holder, Cursor cursor) {
         activity = ContactsActivity.newInstance();
            // A row whose previous row has the same contact id is collapsed, so a contact with
            // three adjacent numbers shows only its first.
            if(isSameContact(cursor)){
                holder.container.setVisibility(View.GONE);
            }
            else{
            holder.container.setVisibility(View.VISIBLE);
            String name = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String number = cursor.getString(cursor.
                    getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String contactId = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            // The tag carries the contact id so the listener knows which map entry to update.
            holder.checkBox.setTag(""+contactId);
            Boolean isChecked = checkedStates.get(""+contactId);
            // The state is set before the new listener is attached, so a recycled view's old
            // listener may fire here, and its isPressed check ignores that.
            if(isChecked!=null&&isChecked==true)
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only user taps count, because programmatic setChecked calls during binding
                    // leave isPressed false.
                    if (buttonView.isPressed()) {
                        checkedStates.put((String)buttonView.getTag(), isChecked);
                        // Rebuilding from the whole cursor keeps selectedContacts in step with the
                        // map, and invalidateOptionsMenu reruns onCreateOptionsMenu to show or
                        // hide done.
                        pickChecked(getCursor());
                        invalidateOptionsMenu();
                    }
                }
            });

            holder.nameView.setText(name);
            holder.numberView.setText(number);
        }}
        /**
         * Compares the current row's contact id with the previous row's. Row 0 and rows with an
         * empty id never match.
         */
        public boolean isSameContact(Cursor cursor){
            int position = cursor.getPosition();
            if(position<=0)
                return false;
            String firstContactId = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            cursor.moveToPrevious();
            String secondContactId = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            // Restores the caller's position, which both bindContact and the pickChecked loop
            // depend on.
            cursor.moveToPosition(position);
            if (!TextUtils.isEmpty(firstContactId)&&!TextUtils.isEmpty(secondContactId))
                return firstContactId.equalsIgnoreCase(secondContactId);//true if the previous row belongs to the same contact
            else
                return false;
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder {

            private final TextView nameView;
            private final TextView numberView;
            private LinearLayout container;
            public CheckBox checkBox;
            public ContactViewHolder(View v) {
                super(v);
                nameView = (TextView) v.findViewById(R.id.contactNameTextView);
                numberView = (TextView) v.findViewById(R.id.contactNoTextView);
                checkBox = (CheckBox) v.findViewById(R.id.pickContactsCheck);
                container = (LinearLayout)v.findViewById(R.id.itemView);
            }

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps ticks across recreation, and onCreate then reads them back instead of the intent's
        // ids.
        outState.putSerializable("checkedMap",checkedStates);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        context = this;
        toolbar = (Toolbar)findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        AppUtils.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Import from Contacts");
        actionBar.setSubtitle("Contacts");


        if( savedInstanceState != null){
            checkedStates = (HashMap<String, Boolean>)savedInstanceState.getSerializable("checkedMap");
        }
        else{
            // Each id is stored with an empty-string prefix, giving the same string keys that
            // binding and pickChecked look up.
            preselectedIds = getIntent().getStringArrayExtra("ids");
            checkedStates = new HashMap<>();
            if(preselectedIds != null){
                for(String preselectedId : preselectedIds){
                    checkedStates.put(""+preselectedId, true);
                }
            }
        }
        pendingContacts = new ArrayList<>();
        selectedContacts = new ArrayList<>();
        emptyView = (TextView)findViewById(R.id.empty_view);
        contactList = (RecyclerView)findViewById(R.id.contactRecyclerView);
        contactList.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        contactList.setLayoutManager(mLayoutManager);

        // Starts with no cursor, and showContacts supplies one once the loader finishes.
        adapter = new ContactsAdapter(context,null);
        contactList.setAdapter(adapter);
        getSupportLoaderManager().initLoader(0, null, this);
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isPressed()) {
            checkedStates.put((String) buttonView.getTag(), isChecked);
            buttonView.setChecked(isChecked);
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With no projection or selection, every phone row of every contact is returned. The name
        // sort decides adjacency, so a contact's rows are merged only where they fall next to each
        // other.
        return new CursorLoader(getApplication(),
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME +" ASC ");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact, menu);
        this.menu = menu;
        doneItem = menu.findItem(R.id.done);
        // Done is visible only when at least one contact is picked.
        if(selectedContacts.size() ==  0)doneItem.setVisible(false);
        else doneItem.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showContacts(loader,(Cursor)data);
    }


    public void showContacts(Loader<Cursor> loader,Cursor cursor) {
        if( cursor != null ){
            // The selection is rebuilt before the adapter gets the cursor, so preselected ids make
            // done visible right after loading.
            pickChecked(cursor);
            invalidateOptionsMenu();
        }

        // A null or empty cursor shows the empty view instead of the list.
        if( cursor == null || cursor.getCount() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            contactList.setVisibility(View.GONE);
        }else{
            emptyView.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
        }
        adapter.changeCursor(cursor);
    }

    /** Rebuilds the picked list from the ticked states so it matches the shown checkboxes. */
    private void pickChecked(Cursor cursor) {
        selectedContacts.clear();
        if( cursor.moveToFirst() ){
            do{
                String contactId = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                Boolean isChecked = checkedStates.get(""+contactId);
                // Skips a contact's continuation rows, so each ticked contact adds one Details
                // holding its first number: id in first, name in second, number in third.
                if(isChecked!=null&&isChecked==true&&!adapter.isSameContact(cursor)){
                    Details details = Details.create();
                    details.setSecond(cursor.getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                    details.setThird(cursor.getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    details.setFirst(contactId);
                    selectedContacts.add(details);
                }
            }while(cursor.moveToNext());
        }
        // Resets to before the first row so later reads start from a known position.
        cursor.moveToPosition(-1);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor the loader is about to release, leaving the list empty.
        adapter.swapCursor(null);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up acts the same as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        if(item.getItemId() == R.id.done){
            // With more than 10 picks, or with none, the screen stays open and a toast explains
            // why.
            if(exceedsLimit(selectedContacts)){
                String msg = "Maximum 10 contacts can be selected";
            Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
            } else {
                if (!(selectedContacts.size() == 0)) {
                    finish();
                    // The picked list travels as a serializable extra under action "pick",
                    // together with the fromContact flag.
                    Intent i = new Intent(ContactsActivity.this, CustomerActivity.class);
                    i.setAction("pick");
                    i.putExtra("fromContact", true);
                    i.putExtra("selectedContact", selectedContacts);
                    startActivity(i);
                } else {
                    String msg = "No Contact selected";
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
