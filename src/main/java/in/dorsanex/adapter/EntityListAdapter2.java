/*
 * Renders entity rows from a cursor using a text layout spec: each line becomes a horizontal row
 * and each "|"-separated cell becomes a TextView holding a template. buildRows parses the spec
 * once per holder, storing each cell's template and its "<...>" selectors as view tags. On each
 * bind, bindRowValues replaces every selector with a value from resolveTemplateValue and can hide
 * rows whose cells are all empty. The mode string decides what taps do: "view" opens the entity
 * screen from the card, other modes return the picked entity id to the calling activity, and the
 * add button opens the entity or offers forms through showFormPicker.
 */
package in.dorsanex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.EntityActivity;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.EntityFieldSpecStore;
import in.dorsanex.effortplus.dao.EntityFieldStore;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.AttachmentValue;
import in.dorsanex.effortplus.model.FormSpec;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EntityListAdapter2 extends CursorRecyclerAdapter{
    private final SimpleDateFormat dateFormat;
    private Context context;
    public OnItemClickListener listener;
    private String mode;
    private SettingsCache settings;
    private EntityStore entityHelper;
    /**
     * Raw row template text: lines are rows and "|" separates cells, with selectors such as "<F2>"
     * or "<-200>" inside cells.
     */
    private String layoutSpec;
    /**
     * Number of spec lines, written by buildRows in each new holder and read by bindRowValues;
     * every holder parses the same spec, so each write sets the same value.
     */
    private int rowCount;
    private boolean hideEmptyRows;

    public class EntityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView titleView;
        public ImageButton addButton;
        private final CardView card;
        private final LinearLayout rootLayout;

        public EntityViewHolder(View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.entityItem);
            titleView = (TextView) itemView.findViewById(R.id.titleTextView);
            addButton = (ImageButton) itemView.findViewById(R.id.addButton);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.rootLayout);
            card.setOnClickListener(this);

            buildRows(rootLayout);
        }

        private LinearLayout.LayoutParams applyMargins(LinearLayout.LayoutParams rlp) {
            rlp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
            rlp.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
            rlp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
            rlp.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
            return rlp;
        }

        // extract selectors enclosed in<>
        private ArrayList<String> extractTags(String text) {
            // Returns null when the text has no "<". Otherwise each "<" is paired with the first
            // ">" after it, so "a<1>b<F2>" gives "<1>" and "<F2>". The first pass searches from
            // index 0 and later passes start one past the previous "<", so no "<" is matched twice.
            // The loop ends once no further "<" is found.
            if (text.contains("<")) {
                int startPos = 0;
                int endPos = 0;
                boolean first = true;
                ArrayList<String> selectors = new ArrayList<String>();
                while (true) {
                    startPos = text.indexOf("<", startPos + (first ? 0 : 1));
                    endPos = text.indexOf(">", startPos + 1);
                    // A "<" with no ">" after it adds nothing, and the search still moves past it,
                    // so "a<b" yields an empty list rather than null.
                    if (startPos > -1 && endPos > -1) {
                        selectors.add(text.substring(startPos, endPos + 1));
                    }
                    first = false;
                    if (startPos <= -1) {
                        break;
                    }
                }
                return selectors;
            } else {
                return null;
            }
        }
        private void buildRows(LinearLayout rootLayout) {
            try {
                LinearLayout rowsLayout = new LinearLayout(context);
                rowsLayout.setOrientation(LinearLayout.VERTICAL);
                rowsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rowsLayout.setId(R.id.rows_layout_id);
            // The Java literal here is the four characters backslash, r, backslash, n, so escaped
            // line breaks stored as text become real newlines before the spec is split into lines.
            String value = layoutSpec.replace("\\r\\n","\n");

            BufferedReader bufReader = new BufferedReader(new StringReader(value));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            List<String> lines = new ArrayList<String>();
            String line = null;
            while ((line = bufReader.readLine()) != null) {
                    lines.add(line.trim());
            }
            rowCount = lines == null ? 0 : lines.size();
                int rowNum;
            for(rowNum =0; rowNum< rowCount; rowNum++){
                    // find # of columns in each row
                    String rowText = lines.get(rowNum);

                    LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    LinearLayout row = new LinearLayout(context);
                    // Row ids are offsets from a resource id, so bindRowValues can find row N
                    // again with the same formula; the rows layout gets its own fixed id for the
                    // same reason.
                    row.setId(R.id.entities_main_card_layout + rowNum + 190);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    rparams = applyMargins(rparams);
                    row.setLayoutParams(rparams);
                    // split drops trailing empty strings, so "a|b|" gives two cells, "" (a blank
                    // line) gives one empty cell, and a line of only "|" gives no cells at all.
                    String[] arr = rowText.split("\\|");
                    int colCount = arr.length;

                    int inc = 0;
                    // The weight sum equals the column count and each cell gets weight 1, so cells
                    // share the row width equally.
                    final float weight = (float) arr.length;
                    row.setWeightSum(weight);
                    row.setTag(new Integer(colCount));
                    for (inc = 0; inc< colCount; inc++) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.WRAP_CONTENT,1);
                    params.setMargins(1, 1, 12, 0);
                    String itemValue = arr[inc];
                    if (!TextUtils.isEmpty(itemValue)) {
                        // Double quotes are stripped from the cell text, so "\"Name: <F1>\""
                        // becomes "Name: <F1>".
                        itemValue = itemValue.replace("\"", "").trim();
                    }
                    TextView itemView = new TextView(context);
                    // Cell ids are base + row + column, so ids repeat across rows (row 0 column 1
                    // and row 1 column 0 both get base + 1); bindRowValues looks cells up through
                    // their own row view, which keeps each lookup inside one row.
                    itemView.setId(R.id.entity_adapter_itembase_id + rowNum + inc);
                    itemView.setTag(itemValue);
                    itemView.setTag(R.id.item_selectors_id, extractTags(itemValue));
                    itemView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    row.addView(itemView, params);
                    }
                    rowsLayout.addView(row);
                }
                // The rows layout is attached only after every row is built; if anything above
                // throws, the exception is swallowed and nothing is attached, so bindRowValues
                // later finds no rows layout and returns early.
                rootLayout.addView(rowsLayout);
            }catch (Exception npe){
            }
        }

    @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public EntityListAdapter2(Context ctx, Cursor c, String mode, String layoutSpec, boolean hideEmptyRows) {
        super(ctx,c);
        dateFormat = AppUtils.getDateFormat(ctx);
        this.context = ctx;
        this.mode = mode;
        this.settings = SettingsCache.getInstance(ctx);
        this.entityHelper = EntityStore.getInstance(ctx);
        this.layoutSpec = layoutSpec;
        this.hideEmptyRows = hideEmptyRows;
    }

    /**
     * For each row built by buildRows, starts from each cell's template tag, replaces each
     * selector with the value from resolveTemplateValue, then sets the text and updates the row's
     * visibility.
     */
    private void bindRowValues(Cursor cursor, EntityViewHolder viewHolder) {
        LinearLayout rowsLayout = (LinearLayout) viewHolder.rootLayout.findViewById(R.id.rows_layout_id);
        Long localEntityId = cursor.getLong(0);
        viewHolder.card.setTag(R.id.entiy_item_id, localEntityId);
        if (rowsLayout == null) {
            return;
        }
        String localEntityData = null;
        int rowc;
        for(rowc = 0; rowc< rowCount; rowc++){
            LinearLayout row = (LinearLayout) rowsLayout.findViewById(R.id.entities_main_card_layout + rowc + 190);
        int colCount = ((Integer) row.getTag()).intValue();
        int notEmps = 0;
            for (int j = 0; j < colCount; j++) {
                TextView item = (TextView) row.findViewById(R.id.entity_adapter_itembase_id + rowc + j);
                String tagValue = (String) item.getTag();
                ArrayList<String> selectors = (ArrayList<String>) item.getTag(R.id.item_selectors_id);
                if (selectors != null && selectors.size() > 0) {
                    for (String selector : selectors) {
                        // A null result leaves the selector text in place, while an empty string
                        // removes it from the cell.
                        localEntityData = resolveTemplateValue(localEntityId, selector);
                        if (localEntityData != null) {
                            tagValue = tagValue.replace(selector, localEntityData);
                            localEntityData = null;
                        }
                    }
                }

                // Empty cells are counted only when hideEmptyRows is set, so with it off the count
                // stays 0 and every row with at least one column stays visible.
                if (TextUtils.isEmpty(tagValue) && hideEmptyRows) {
                    notEmps++;
                }
                if (item != null) {
                    item.setText(tagValue);
                }
            }
            // For example with hideEmptyRows on, a row "<F1>|<F2>" whose two fields both resolve
            // to "" has notEmps 2 equal to colCount 2 and is hidden; a row with zero columns is
            // hidden whatever the flag, since 0 equals 0.
            if (notEmps == colCount) {
                if (row != null) {
                    row.setVisibility(View.GONE);
                }
            } else {
                if (row != null) {
                    row.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public EntityViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.entities_list_adapter, parent, false);
        Log.i("TAG", "onBindViewHolder");
        return new EntityViewHolder(view);
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }
    /**
     * Takes the text between the first "<" and first ">" of the selector. A part containing "-200"
     * yields the entity's external id, or "" when there is none. Otherwise, if the selector
     * contains "F", the part is looked up as a field of the entity's spec and its stored value is
     * formatted by field type. An empty selector, any other selector, or a field with no id or no
     * stored value gives "".
     */
    public String resolveTemplateValue(Long _localId, String selector) {
        String checkfield = selector;
        String data = "";
        if (!TextUtils.isEmpty(checkfield)) {
            String part = checkfield.substring(checkfield.indexOf("<", 0) + 1, checkfield.indexOf(">", 0));
            if (part.contains("-200")) {
                String externalId = entityHelper.getExternalId(_localId);
                return (externalId == null ? "" : externalId);
            } else {
                if (checkfield.contains("F")) {
                    Long specId = EntityStore.getInstance(context).getEntitySpecId(_localId);
                    Long _formeleid = EntityFieldStore.getInstance(context).getFieldIdBySelector(specId, part);
                    if (_formeleid != null) {
                        int feldType = EntityFieldSpecStore.getInstance(context).getFieldType(_formeleid);
                        AttachmentValue _attvalu = EntityFieldStore.getInstance(context).loadField(_localId, _formeleid);
                        if (_attvalu != null) {
                            data = EntityStore.formatValue(context,_attvalu.getValue(), _attvalu.getSecondaryValue(), feldType);
                        }
                    }
                }
            }
        }
        return data;
    }

	@Override
	public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		bindEntity((EntityViewHolder) holder, cursor);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

    public void bindEntity(EntityViewHolder holder, Cursor cursor) {
        Log.i("TAG", "onBindViewHolder");
        bindRowValues(cursor, holder);

        long localEntityId = cursor.getLong(0);
        final String entityIdString = cursor.getString(0);
        holder.card.setTag(R.id.entiy_item_id, localEntityId);
        // The card carries the id twice: as a Long under entiy_item_id for the pick path and as a
        // String plain tag parsed in view mode.
        holder.card.setTag(entityIdString);

        if (mode.equalsIgnoreCase("view")) {
            holder.addButton.setImageDrawable(context.getResources().getDrawable(R.drawable.add_icon));
        }
        holder.addButton.setTag(entityIdString);
        // Setting this listener replaces the one the holder set on the card, so card taps run this
        // handler rather than going to the adapter's OnItemClickListener.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.trackEvent("actionClick", "entityView", "From entities", getClass().getSimpleName());

                if (mode.equalsIgnoreCase("view")) {
                    Intent intent = new Intent(context, EntityActivity.class);
                    intent.putExtra("_id", Long.parseLong(v.getTag().toString()));

                    context.startActivity(intent);
                } else {
                    Long _entityId = (Long) v.getTag(R.id.entiy_item_id);
                    if (_entityId != 0) {
                        Intent intent = new Intent();
                        intent.putExtra("localEntityId", _entityId);
                        // The picked id is returned only when the context is an Activity; that
                        // activity's result is set to RESULT_OK and it is finished.
                        if (context instanceof Activity) {
                            ((Activity) context).setResult(Activity.RESULT_OK, intent);
                            ((Activity) context).finish();
                        }
                    }
                }
            }
        });

        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In "pick" mode the add button opens the entity screen, while in every other
                // mode, including "view", it offers forms for the entity's spec.
                if (mode.equalsIgnoreCase("pick")) {

                    AppUtils.trackEvent("actionClick", "entityView", "From entities", getClass().getSimpleName());

                    Intent intent = new Intent(context, EntityActivity.class);
                    intent.putExtra("_id", Long.parseLong(v.getTag().toString()));

                    context.startActivity(intent);
                } else {
                    showFormPicker(Long.valueOf(entityIdString), Long.valueOf(entityHelper.getEntitySpecId(Long.valueOf(entityIdString))));
                }
            }
        });
    }

    /**
     * Offers the visible form specs tied to the entity's spec id: none shows a toast, exactly one
     * is opened directly, and several are listed in a dialog. A form opens only when the new form
     * engine is enabled; otherwise a toast is shown.
     */
    public void showFormPicker(final Long entityId, final Long entityFormSpecId) {
        final String[] choices;
        FormSpecDao specRepo = FormSpecDao.getInstance(this.context.getApplicationContext());
        final SettingsCache settingsHelper = SettingsCache.getInstance(this.context.getApplicationContext());
        final List<FormSpec> forms = specRepo.getVisibleFormSpecsByTypeExtra(this.context.getApplicationContext(), entityFormSpecId);

        if (forms.isEmpty()) {
            Toast.makeText(context, "no form spec form this entity", Toast.LENGTH_SHORT).show();
            return;
        }
        {
            // Titles are stored in the list's order, so a dialog index maps straight back to
            // forms.get(which).
            choices = new String[forms.size()];
            int i = 0;
            for (FormSpec formSpec : forms) {
                choices[i++] = formSpec.getTitle();
            }
        }

        if (forms != null && forms.size() == 1) {
            long formSpecId = forms.get(0).getId();
            if (settingsHelper.usesNewFormEngine()) {
                Intent intent = AdvancedFormActivity.entityFillIntent(context, formSpecId, Long.valueOf(entityId).longValue(), entityFormSpecId);
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "Adding form from entities is not supported in old forms engine", Toast.LENGTH_SHORT).show();
            }

        } else if (forms.size() > 1) {
            AlertDialog dlg = new AlertDialog.Builder(context).setItems(choices, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (settingsHelper.usesNewFormEngine()) {
                        Intent intent = AdvancedFormActivity.entityFillIntent(context, forms.get(which).getId(), Long.valueOf(entityId).longValue(), entityFormSpecId);
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, "Adding form from entities is not supported in old forms engine", Toast.LENGTH_SHORT).show();
                    }
                }
            }).create();
            dlg.show();
        }
    }

}
