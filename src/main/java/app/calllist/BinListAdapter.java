/*
 * Backs a list of call recordings with selectable rows, a text filter and row details that are
 * filled in lazily. The full list items and the shown list visibleItems start as one object. A
 * filter result swaps in a separate shown list, and add and remove keep both lists in step.
 * checkedPositions holds checked indices into the shown list and is remapped through
 * CallListAdapter.keepSelection whenever the shown list's order changes. getView fills in a
 * record's missing name, number, icon and date the first time it is bound and caches them on the
 * record, while contact photos load on a background task that checks the row was not recycled
 * before applying its result.
 */
package app.calllist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import app.callrecords.RecordDatabase;
import calllog.NoteDialogs;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.calnera.callrecorderNew.AppHelper;
import com.calnera.callrecorderNew.DeleteRecordingsActivity;
import com.calnera.callrecorderNew.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class BinListAdapter
        extends ArrayAdapter implements Filterable {

    /**
     * Full list of records; the filter searches this list, not the shown one.
     */
    private ArrayList<CallRecord> items = null;
    /**
     * Records currently shown. Every position in this adapter indexes this list. It starts as the
     * same object as items until a filter result replaces it with a separate list; add and remove
     * change both.
     */
    private List<CallRecord> visibleItems = null;
    private Context context;
    private RecordingFilter filter;
    private ColorGenerator colorGenerator;
    /**
     * Keys are indices into visibleItems. Only true entries are stored, so size() equals the
     * number of checked rows. Keys move with their records when a record is removed or the list
     * is refiltered.
     */
    private SparseBooleanArray checkedPositions;
    /**
     * The check icon is drawn over a row's picture while that row is checked; the two call icons
     * mark the number by call direction.
     */
    private Drawable incomingIcon, outgoingIcon, checkedIcon;
    private AppHelper utils;
    /**
     * Queried on every bind to decide whether the note icon is shown.
     */
    private RecordDatabase noteStore;

    public BinListAdapter(Context context, int resourceId,
                          ArrayList<CallRecord> items) {


        // The superclass receives items, but getCount, getItem and getView are overridden to read
        // visibleItems instead.
        super(context, resourceId, items);
        filter = new RecordingFilter();
        this.context = context;
        this.items = items;
        this.visibleItems = items;
        this.checkedPositions = new SparseBooleanArray();
        utils = new AppHelper();
        incomingIcon = context.getResources().getDrawable(R.drawable.action_incoming);
        outgoingIcon = context.getResources().getDrawable(R.drawable.action_outgoing);
        checkedIcon = ContextCompat.getDrawable(context, R.drawable.ic_check_circle_white_48dp);
        // Wrapping, then tinting a mutate()d drawable keeps the accent tint and the alpha of 200
        // (out of 255) from reaching other users of the same resource drawable.
        checkedIcon = DrawableCompat.wrap(checkedIcon);
        DrawableCompat.setTint(checkedIcon.mutate(),resolveAttrColor(context,R.attr.colorAccent));
        checkedIcon.setAlpha(200);
        colorGenerator = ColorGenerator.DEFAULT;
        noteStore = new RecordDatabase(context);

    }

    /**
     * Resolves a theme attribute with references followed and returns the raw data word, which for
     * a color attribute such as colorAccent is the ARGB color.
     */
    public static int resolveAttrColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    public CallRecord getRecording(int position) {
        return visibleItems.get(position);
    }

    /**
     * A fresh array rather than clear(), so a caller still holding the array from getCheckedItems
     * keeps the old selection.
     */
    public void clearSelection(){
        checkedPositions = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Unchecking deletes the key instead of storing false, which keeps size() equal to the number
     * of checked rows.
     */
    public void setItemChecked(int position, boolean checked) {
        if (checked)
            checkedPositions.put(position, true);
        else
            checkedPositions.delete(position);
        notifyDataSetChanged();
    }

    /**
     * With no filter applied, visibleItems is items, so one add covers both; after filtering, the
     * record is appended to both lists even if it does not match the current constraint.
     */
    public void addRecording(CallRecord item) {
        visibleItems.add(item);
        if (visibleItems != items)
            items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Starts from an empty array, so selectAll(true) checks positions 0 to size-1 and
     * selectAll(false) leaves nothing checked; each pass of the loop notifies the view.
     */
    public void selectAll(boolean checked) {
        checkedPositions.clear();
        for (int i = 0; i < visibleItems.size(); i++) {
            if (checked)
                checkedPositions.put(i, true);
            else
                checkedPositions.delete(i);
            notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void add(Object item) {
        addRecording((CallRecord) item);
    }

    /**
     * Only true entries are ever stored, so the array size is the number of checked rows in the
     * shown list.
     */
    public int getSelectedCount() {
        return checkedPositions.size();
    }

    /**
     * get returns false for an absent key, so an unchecked row becomes checked and a checked one
     * is deleted.
     */
    public void toggleItem(int position) {
        setItemChecked(position,!checkedPositions.get(position));
    }

    public void removeRecording(CallRecord item) {
        // Copy of the shown order before removal, passed along with the updated list so that
        // checked indices can follow their records.
        List<CallRecord> shown = new ArrayList<>(visibleItems);
        // With no filter applied, both names refer to one list and a single remove covers both;
        // otherwise the record is removed from each list.
        visibleItems.remove(item);
        if (visibleItems != items)
            items.remove(item);
        checkedPositions = CallListAdapter.keepSelection(checkedPositions, shown, visibleItems);
        notifyDataSetChanged();
    }

    /**
     * Returns the live array, not a copy, so later toggles change what the caller sees until
     * clearSelection replaces it.
     */
    @SuppressWarnings("unused")
    public SparseBooleanArray getCheckedItems() {
        return checkedPositions;
    }

    public int getCount() {

        return visibleItems.size();
    }

    public Filter getFilter() {
        return filter;
    }

    public Object getItem(int pos) {
        return getRecording(pos);
    }

    /**
     * The id is the position, so it does not follow a record when the shown list is filtered or
     * changed.
     */
    public long getItemId(int pos) {
        return pos;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View view, ViewGroup parent) {

        // Any exception during binding is printed, and the view is returned in whatever state
        // binding reached.
        try {
            ViewHolder holder;
            // A recycled row reuses its holder; the listeners created at inflation read
            // holder.position and the note icon's tag, both refreshed below for the new position.
            if (view != null) {
                holder = (ViewHolder) view.getTag();
                holder.picture.setTag(visibleItems.get(position));
            } else {
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.bin_list_item, null);

                holder = new ViewHolder();
                final ViewHolder holder1 = holder;
                int themeColor = resolveAttrColor(context,R.attr.colorAccent);
                holder1.picture = (ImageView) view.findViewById(R.id.picture);
                // The listener captures the holder, not a position, so a recycled row reports the
                // position it was last bound to.
                holder1.picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeleteRecordingsActivity.toggleItem(holder1.position);
                    }
                });
                holder1.contactName = (TextView) view.findViewById(R.id.contactName);
                holder1.phoneNumber = (TextView) view.findViewById(R.id.phone_number);
                holder1.callDate = (TextView) view.findViewById(R.id.call_dated);
                holder1.callDuration = (TextView) view.findViewById(R.id.call_duration);
                holder1.fileSize = (TextView)view.findViewById(R.id.file_size);
                holder1.noteIcon = (ImageView)view.findViewById(R.id.note);
                // The note icon is tinted with the theme accent once per inflated row.
                Drawable icon = DrawableCompat.wrap(holder1.noteIcon.getDrawable());
                DrawableCompat.setTint(icon.mutate(),themeColor);
                holder1.noteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CallRecord record = (CallRecord)holder1.noteIcon.getTag();
                        NoteDialogs dialogs = new NoteDialogs();
                        dialogs.showEditNoteDialog((Activity) context,record);
                    }
                });

                view.setTag(holder);
                holder1.picture.setTag(visibleItems.get(position));
            }
            // The note icon's tag identifies the bound record, both for the note dialog and for
            // the photo callback's recycling check.
            holder.noteIcon.setTag(visibleItems.get(position));
            holder.position = position;
            // A missing file name, contact name, number, icon or date is derived once and stored
            // back on the record, so later binds and the filter reuse it; the file name is the
            // last segment of the path.
            String fileName = visibleItems.get(position).getFileName();
            if(fileName == null) {
                fileName = new File(visibleItems.get(position).getFilePath()).getName();
                visibleItems.get(position).setFileName(fileName);
            }

            String contactName = visibleItems.get(position).getDisplayName();
            if(contactName == null) {
                // The number parsed from the file name is shown unless a contact lookup returns a
                // non-empty name; an empty lookup result counts as no name.
                contactName = AppHelper.extractPhoneNumber(fileName);
                String name = AppHelper.lookupContactName(context,contactName);
                if((name != null)&&(!name.equalsIgnoreCase("")))
                    contactName = name;
                visibleItems.get(position).setDisplayName(contactName);
            }
            holder.contactName.setText(contactName);

            String phoneNumber = visibleItems.get(position).getPhoneNumber();
            if(phoneNumber == null) {
                phoneNumber = AppHelper.extractPhoneNumber(fileName);
                visibleItems.get(position).setPhoneNumber(phoneNumber);
            }
            holder.phoneNumber.setText(phoneNumber);

            Drawable icon = (Drawable)visibleItems.get(position).getIcon();
            if(icon == null) {
                // Direction comes only from the file name: a name containing "Incoming" in any
                // case gets the incoming icon, and every other name gets the outgoing one.
                if (fileName.toUpperCase().contains("INCOMING"))
                    icon = incomingIcon;
                else
                    icon = outgoingIcon;
                visibleItems.get(position).setIcon(icon);
            }
            holder.phoneNumber.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);


            Drawable photo = ((Drawable)visibleItems.get(position).getPhoto());
            if(photo == null) {
                // The placeholder is shown at once, so a recycled row does not keep the previous
                // contact's photo while the load runs.
                holder.picture.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_contact_picture));
                ViewHolder holder1 = holder;
                // From Honeycomb on, the task runs on the thread pool so photo loads proceed in
                // parallel; the older branch uses plain execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new AsyncTask<ViewHolder,String,Drawable>() {

                        private ViewHolder target;
                        // Captured on the UI thread when the task is created, so the task works on
                        // the record bound at that moment.
                        private CallRecord record = visibleItems.get(position);

                        protected Drawable doInBackground(ViewHolder... holder) {
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            target = holder[0];
                            Drawable photo;
                            try{
                                // Any exception from the load falls back to the placeholder
                                // drawable.
                                photo = AppHelper.loadContactImage(context,record.getDisplayName(),record.getPhoneNumber(),holder1.picture,colorGenerator);
                            }catch (Exception e) {
                                photo = context.getResources().getDrawable(R.drawable.ic_contact_picture);
                            }
                            return photo;
                        }

                        @Override
                        protected void onPostExecute(Drawable photo) {
                            super.onPostExecute(photo);
                            // the row may have been recycled for another position meanwhile
                            if(target.position == position && target.noteIcon.getTag() == record) {
                                target.picture.setImageDrawable(photo);
                                try {
                                    // Caching the photo on the record lets later binds take the
                                    // direct branch below without starting a new task.
                                    record.setPhoto(photo);
                                } catch (Exception e) {
                                }

                                // A checked row keeps showing the check icon over the loaded
                                // photo.
                                if (checkedPositions.get(target.position))
                                    target.picture.setImageDrawable(checkedIcon);

                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
                }else {
                    new AsyncTask<ViewHolder,String,Drawable>() {

                        private ViewHolder target;
                        private CallRecord record = visibleItems.get(position);

                        protected Drawable doInBackground(ViewHolder... holder) {
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            target = holder[0];
                            Drawable photo;
                            try{
                                photo = AppHelper.loadContactImage(context,record.getDisplayName(),record.getPhoneNumber(),holder1.picture,colorGenerator);
                            }catch (Exception e) {
                                photo = context.getResources().getDrawable(R.drawable.ic_contact_picture);
                            }
                            return photo;
                        }

                        @Override
                        protected void onPostExecute(Drawable photo) {
                            super.onPostExecute(photo);
                            // Same recycling check as in the thread-pool branch.
                            if(target.position == position && target.noteIcon.getTag() == record) {
                                target.picture.setImageDrawable(photo);
                                try{
                                    record.setPhoto(photo);
                                }catch (Exception e) {
                                }
                                if (checkedPositions.get(target.position))
                                    target.picture.setImageDrawable(checkedIcon);

                            }
                        }
                    }.execute(holder);
                }
            }else {
                // Photo cached on the record by an earlier load.
                holder.picture.setImageDrawable(photo);
            }

            String date = visibleItems.get(position).getDate();
            if(date == null) {
                // The date is parsed from the file path and formatted once, then cached on the
                // record.
                date = AppHelper.formatDate(AppHelper.parseDateFromFileName(visibleItems.get(position).getFilePath()));
                visibleItems.get(position).setDate(date);
            }
            holder.callDate.setText(date);

            // The note icon is visible only when getNote returns non-null for "notes" and this
            // file name.
            if(noteStore.getNote("notes",fileName) != null)
                holder.noteIcon.setVisibility(View.VISIBLE);
            else
                holder.noteIcon.setVisibility(View.GONE);
            holder.callDuration.setText(visibleItems.get(position).getDuration());
            holder.fileSize.setText(visibleItems.get(position).getFileSize());

            // Runs after the photo is set, so a checked row's check icon and grey background
            // override it; unchecked rows are reset to transparent because a recycled view may
            // still be grey.
            if(checkedPositions.get(position)){
                view.setBackgroundColor(context.getResources().getColor(R.color.grey_300));
                holder.picture.setImageDrawable(checkedIcon);
            }else
                view.setBackgroundColor(Color.TRANSPARENT);
            return view;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    public void remove(Object object) {
        removeRecording((CallRecord) object);
    }

    /**
     * Per-row view references plus the position last bound, which the click listeners and the
     * photo callback read to detect recycling.
     */
    static class ViewHolder {
        TextView contactName;
        TextView phoneNumber;
        TextView callDate;
        TextView callDuration;
        TextView fileSize;
        ImageView noteIcon;
        ImageView picture;
        int position;
    }

    /**
     * Matches the lower-cased constraint as a substring of each record's display name or phone
     * number; an empty constraint matches every record.
     */
    private class RecordingFilter extends Filter {

        protected FilterResults performFiltering(CharSequence str) {
            // Filter calls this off the UI thread; a missing file name, name and number are
            // derived and cached here the same way getView does.
            final String s = str.toString().toLowerCase();
            FilterResults result = new FilterResults();

            // Searches the full list every time, so narrowing and then widening the constraint
            // brings back records an earlier filter dropped.
            final List<CallRecord> list = items;
            int count = list.size();
            final List<CallRecord> newList = new ArrayList<CallRecord>(count);

                    CallRecord currentItem;
                    String displayName, number;
                    for (int i = 0; i < count; i++) {
                        currentItem = list.get(i);

                        String fileName = currentItem.getFileName();
                        if (fileName == null) {
                            fileName = new File(currentItem.getFilePath()).getName();
                            currentItem.setFileName(fileName);
                        }
                        String contactName =  (list.get(i)).getDisplayName();
                        if(contactName == null) {
                            contactName = AppHelper.extractPhoneNumber(currentItem.getFileName());
                            String name = AppHelper.lookupContactName(context,contactName);
                            if((name != null)&&(!name.equalsIgnoreCase("")))
                                contactName = name;
                            currentItem.setDisplayName(contactName);
                        }

                        String phoneNumber = currentItem.getPhoneNumber();
                        if(phoneNumber == null) {
                            phoneNumber = AppHelper.extractPhoneNumber(fileName);
                            currentItem.setPhoneNumber(phoneNumber);
                        }
                        displayName = currentItem.getDisplayName();
                        number = currentItem.getPhoneNumber();
                        // A null name or number becomes an empty string, so a record with both
                        // fields null matches only an empty constraint.
                        if (displayName == null)
                            displayName = "";
                        if (number == null)
                            number = "";

                        // Example: the constraint "Ann" becomes "ann" and matches the display name
                        // "Joanne".
                        if (displayName.toLowerCase().contains(s) || number.toLowerCase().contains(s)) {

                            // if the condition is met, add the item to the list that is returned
                            newList.add(currentItem);
                        }
                    }
            // count mirrors the list size; publishResults reads only values.
            result.values = newList;
            result.count = newList.size();
            return result;
        }

        @SuppressWarnings("unchecked") @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the shown list is replaced and items stays as it is. Checked positions move to
            // their records' new indices.
            List<CallRecord> shown = visibleItems;
            visibleItems = ((List<CallRecord>) results.values);
            checkedPositions = CallListAdapter.keepSelection(checkedPositions, shown, visibleItems);
            notifyDataSetChanged();
        }
    }
}
