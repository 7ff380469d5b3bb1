/*
 * Binds entity rows from a cursor, using column 0 as the id and column 1 as the title, and behaves
 * according to a mode string compared case-insensitively. In "view" mode, a row tap opens
 * EntityActivity and the side button starts filling a form for the entity. In any other mode, a
 * row tap hands a nonzero id back to the calling Activity as its result; the side button opens
 * EntityActivity in "pick" mode and starts a form otherwise. Form filling looks up the entity's
 * spec id and the visible form specs for it. It then launches AdvancedFormActivity directly for
 * one spec, or after a chooser dialog for several.
 */
package in.dorsanex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EntityActivity;
import in.dorsanex.effortplus.dao.EntityStore;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.FormSpec;

import java.text.SimpleDateFormat;
import java.util.List;

public class EntityListAdapter extends CursorRecyclerAdapter {
    private Context context;
    private String mode;
    /**
     * Resolves an entity's spec id when the side button starts a form.
     */
    private EntityStore entityRepository;
    public OnEntityClickListener itemClickListener;
    private final SimpleDateFormat dateFormat;

    public EntityListAdapter(Context context, Cursor cursor, String mode) {
        super(context, cursor);
        dateFormat = AppUtils.getDateFormat(context);
        this.context = context;
        this.mode = mode;
        entityRepository = EntityStore.getInstance(context.getApplicationContext());
    }

    public EntityViewHolder createEntityViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_entity, parent, false);
        return new EntityViewHolder(view);
    }
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        EntityViewHolder entityViewHolder = (EntityViewHolder) holder;
        bindEntity(entityViewHolder, cursor);
    }

    public void setItemClickListener(OnEntityClickListener listener) {
        this.itemClickListener = listener;
    }
    public void bindEntity(final EntityListAdapter.EntityViewHolder holder, Cursor cursor){

        // Column 0 is read both as text and as a long; the text form goes into the untagged view
        // tags and is parsed back later.
        final String entityIdText = cursor.getString(0);
        long entityId = cursor.getLong(0);
        holder.itemLayout.setTag(R.id.entiy_item_id, entityId);
        holder.titleText.setText(cursor.getString(1));
        holder.viewButton.setTag(entityIdText);
        // itemLayout carries both a keyed long tag and this plain string tag. The "view" branch
        // parses the plain one and the pick branch reads the keyed one.
        holder.itemLayout.setTag(entityIdText);

        // Only "view" mode swaps in the add icon; other modes keep the image set by the layout.
        if(mode.equalsIgnoreCase("view")){
            holder.viewButton.setImageDrawable(context.getResources().getDrawable(R.drawable.add_icon));
        }

        // Replaces the listener the view holder set on itemLayout in its constructor, so
        // itemClickListener is not reached from row taps once a row is bound.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.trackEvent("actionClick", "entityView", "From entities", getClass().getSimpleName());

                if(mode.equalsIgnoreCase("view")){
                    Intent intent = new Intent(context, EntityActivity.class);
                    intent.putExtra("_id", Long.parseLong(v.getTag().toString()));
                    context.startActivity(intent);
                } else {
                    Long localEntityId = (Long) v.getTag(R.id.entiy_item_id);
                    // A zero id is ignored. Otherwise the id goes back in the result extra
                    // localEntityId and the activity finishes, but only when the context is an
                    // Activity.
                    if (localEntityId != 0) {
                        Intent intent = new Intent();
                        intent.putExtra("localEntityId", localEntityId);
                        if (context instanceof Activity) {
                            ((Activity) context).setResult(Activity.RESULT_OK, intent);
                            ((Activity) context).finish();
                        }
                    }
                }

            }
        });

        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The side button's role is the reverse of the row's: in "pick" mode it shows the
                // entity, and in every other mode it starts a form.
                if(mode.equalsIgnoreCase("pick")){
                    AppUtils.trackEvent("actionClick", "entityView", "From entities", getClass().getSimpleName());
                    Intent intent = new Intent(context, EntityActivity.class);
                    intent.putExtra("_id", Long.parseLong(v.getTag().toString()));
                    context.startActivity(intent);
                } else {

                    // The entity's spec id becomes the type id that openFormForEntity uses to find
                    // form specs.
                    final Long entityLongId = Long.valueOf(entityIdText);
                    long formSpecId = entityRepository.getEntitySpecId(entityLongId);
                    openFormForEntity(entityLongId, formSpecId);

                }
            }
        });
    }

    /**
     * No visible spec shows a toast and returns, and exactly one spec skips the dialog. Example:
     * with two specs titled A and B, a list dialog appears; picking B (which = 1) builds the fill
     * intent with B's id, the entity id and typeId.
     */
    public void openFormForEntity(final Long entityId, final Long typeId) {
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        final SettingsCache settingsCache = SettingsCache.getInstance(context.getApplicationContext());
        final List<FormSpec> formSpecs = formSpecDao.getVisibleFormSpecsByTypeExtra(context.getApplicationContext(), typeId);
        if (formSpecs.isEmpty()) {
            Toast.makeText(context, "no form spec form this entity", Toast.LENGTH_SHORT).show();
            return;
        }
        // Titles are collected in spec order, so the dialog index which points at the same entry
        // in formSpecs.
        String[] formNames = new String[formSpecs.size()];

        for (int i = 0; i < formSpecs.size(); i++) {
            formNames[i] = formSpecs.get(i).getTitle();
        }

        if (formSpecs != null && formSpecs.size() == 1) {
            long formSpecId = formSpecs.get(0).getId();

                // The engine setting is checked only at launch time; when it is off, a toast
                // explains that entity forms are not supported.
                if (settingsCache.usesNewFormEngine()) {
                    Intent intent = AdvancedFormActivity.entityFillIntent(context,
                            formSpecId, Long.valueOf(entityId), typeId);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context,"Adding form from entities is not supported in old forms engine",Toast.LENGTH_SHORT).show();
                }

        } else if (formSpecs.size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setItems(formNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // The setting is checked after the choice, so on the old engine the dialog
                    // still appears and the toast follows the pick.
                    if (settingsCache.usesNewFormEngine()) {
                        Intent intent = AdvancedFormActivity.entityFillIntent(context,
                                formSpecs.get(which).getId(), Long.valueOf(entityId), typeId);
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context,"Adding form from entities is not supported in old forms engine",Toast.LENGTH_SHORT).show();
                    }
                }
            }).show();
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEntityViewHolder(parent, viewType);
    }
    public interface OnEntityClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Forwards taps on itemLayout to itemClickListener until bindEntity installs its own listener
     * on that layout.
     */
    public class EntityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final LinearLayout itemLayout;
        public TextView titleText;
        public ImageButton viewButton;

        public EntityViewHolder(View view) {
            super(view);
            itemLayout=(LinearLayout)view.findViewById(R.id.entityItem);
            titleText = (TextView) view.findViewById(R.id.titleTextView);
            viewButton = (ImageButton) view.findViewById(R.id.viewButton);

            itemLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
