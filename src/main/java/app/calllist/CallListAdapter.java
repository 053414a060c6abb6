/*
 * Backs a list of call recordings. CallListAdapter draws CallRecord rows from its visible list and
 * fills in missing record fields on first display, caching them on the record. It loads contact
 * pictures off the UI thread and keeps the selection as positions. ItemFilter matches records from
 * the full list by display name or phone number. publishResults then swaps the visible list, and
 * keepSelection remaps the selected positions onto it. removeItem remaps the selection the same
 * way. Clicks on a row's picture, note and star views go to static handlers chosen by the current
 * pager page, and the star views write the important flag to RecordDatabase.
 */
package app.calllist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.calnera.callrecorderNew.CallListFragment;
import com.calnera.callrecorderNew.OutgoingCallListFragment;
import com.calnera.callrecorderNew.AppHelper;
import com.calnera.callrecorderNew.Main;
import com.calnera.callrecorderNew.R;
import com.calnera.callrecorderNew.RecordingsFragment;
import com.calnera.callrecorderNew.RecordingsListFragment;

import app.callrecords.RecordDatabase;
import calllog.NoteDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows call records. allItems is the full list passed in, and rows are drawn from visibleItems.
 * Both start as the same list object. Filtering replaces visibleItems with a new list taken from
 * allItems. Selection is kept as positions in visibleItems, moved with their records when that
 * list changes.
 */
public class CallListAdapter extends ArrayAdapter implements Filterable {

    /**
     * List handed to the constructor and to the ArrayAdapter superclass; performFiltering reads
     * only this list, so every filter run starts from the full set of records.
     */
    private ArrayList<CallRecord> allItems = null;
    /**
     * Rows are drawn and counted from this list, and getRecord reads it; every position in
     * getView, in the selection and in CallHolder.position is an index into it.
     */
    private List<CallRecord> visibleItems = null;
    private Context context;
    /**
     * A single filter for the adapter's lifetime, returned by every getFilter call.
     */
    private ItemFilter filter = new ItemFilter();
    private Drawable incomingIcon;
    private Drawable outgoingIcon;
    /**
     * Replaces the contact picture on selected rows; the constructor tints it with the theme
     * accent and sets alpha 200 of 255.
     */
    private Drawable checkedIcon;
    private ColorGenerator colorGenerator;
    /**
     * Read on every getView call for the important flag and the note, and written by the star
     * click listeners.
     */
    private RecordDatabase database;

    /**
     * Selected positions in visibleItems; every write stores true or deletes, so size() equals the
     * number of selected rows.
     */
    private SparseBooleanArray selectedItems;

    public CallListAdapter(Context context, int textViewResourceId, ArrayList<CallRecord> data) {
        super(context, textViewResourceId, data);
        this.context = context;
        this.allItems = data;
        // Both fields hold the one list until the first filter result arrives. addItem and
        // removeItem change allItems too after that.
        this.visibleItems = data;
        selectedItems = new SparseBooleanArray();

        new AppHelper();

        Resources resource = context.getResources();
        incomingIcon = resource.getDrawable(R.drawable.action_incoming);
        outgoingIcon = resource.getDrawable(R.drawable.action_outgoing);
        checkedIcon = ContextCompat.getDrawable(context, R.drawable.ic_check_circle_white_48dp);
        // wrap plus mutate lets the tint land on this adapter's own drawable state instead of
        // state shared with other users of the resource.
        checkedIcon = DrawableCompat.wrap(checkedIcon);
        DrawableCompat.setTint(checkedIcon.mutate(), getThemeColor(context, R.attr.colorAccent));
        checkedIcon.setAlpha(200);
        colorGenerator = ColorGenerator.DEFAULT;

        database = new RecordDatabase(context);
    }

    /**
     * Resolves a theme attribute such as colorAccent and returns the TypedValue's raw data, which
     * for a color attribute is the ARGB value; passing true follows a reference to a color
     * resource through to the color.
     */
    public static int getThemeColor(Context context, int attrRes)
    {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(attrRes, tv, true);
        return tv.data;
    }



    /**
     * Indexes the visible list, so after filtering a position refers to the filtered row, not to
     * the record's place in the full list.
     */
    public CallRecord getRecord(int position) {
        return visibleItems.get(position);
    }


    /**
     * Installs a new empty array instead of clearing the old one, so an array obtained earlier
     * from getSelectedItems keeps its old contents.
     */
    public void clearSelection() {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Unselecting deletes the key rather than storing false, which keeps getSelectedCount equal to
     * the number of selected rows.
     */
    public void setSelected(int position, boolean selected) {
        if (selected) {
            selectedItems.put(position, true);
        } else {
            selectedItems.delete(position);
        }

        notifyDataSetChanged();
    }

    /**
     * The record is appended to the visible list without being checked against the current filter.
     * It goes into allItems separately only when a filter has made the two lists different
     * objects; when they are one list, a second add would insert it twice.
     */
    public void addItem(CallRecord record) {
        visibleItems.add(record);
        if (visibleItems != allItems)
            allItems.add(record);
        notifyDataSetChanged();
    }

    /**
     * With true, every index from 0 to size minus 1 is stored; with false the array is already
     * empty after clear, so the deletes find nothing. On an empty list the loop body never runs
     * and no change notification is sent.
     */
    public void selectAll(boolean select) {
        selectedItems.clear();
        for (int i=0; i<visibleItems.size(); i++) {
            if (select) {
                selectedItems.put(i, true);
            } else {
                selectedItems.delete(i);
            }
            notifyDataSetChanged();
        }
    }


    /**
     * Routes ArrayAdapter.add to addItem so both lists stay in step; the argument must be a
     * CallRecord or the cast throws.
     */
    public void add(Object object) {
        addItem((CallRecord) object);
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * get returns false for a position that is not stored, so toggling an unselected row selects
     * it.
     */
    public void toggleSelected(int position) {
        boolean value = selectedItems.get(position);
        setSelected(position, !value);
    }


    /**
     * The copy keeps the old order so keepSelection can map old positions to new ones. Example:
     * visible [A, B, C] with positions 1 and 2 selected; removing B leaves [A, C], C maps to index
     * 1 and B drops out, giving the selection {1}.
     */
    public void removeItem(CallRecord record) {
        List<CallRecord> shown = new ArrayList<>(visibleItems);
        visibleItems.remove(record);
        if (visibleItems != allItems)
            allItems.remove(record);
        selectedItems = keepSelection(selectedItems, shown, visibleItems);
        notifyDataSetChanged();
    }

    /**
     * Moves each selected position from its record's index in before to that record's index in
     * after. Records that after no longer holds drop out of the selection.
     */
    static SparseBooleanArray keepSelection(SparseBooleanArray selected, List<CallRecord> before, List<CallRecord> after) {
        // CallRecord overrides neither equals nor hashCode, so records are matched by identity; a
        // record that appears twice in after ends up with its last index.
        Map<CallRecord, Integer> positions = new HashMap<>();
        for (int i = 0; i < after.size(); i++)
            positions.put(after.get(i), i);
        SparseBooleanArray kept = new SparseBooleanArray();
        for (int i = 0; i < before.size(); i++) {
            // An unselected position yields null and is skipped, as is a selected record that
            // after no longer holds.
            Integer position = selected.get(i) ? positions.get(before.get(i)) : null;
            if (position != null)
                kept.put(position, true);
        }
        return kept;
    }

    /**
     * Returns the live array, not a copy. clearSelection, removeItem and publishResults replace
     * the field, so a reference held across those calls stops following the selection.
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    /**
     * Overrides ArrayAdapter's count so the list view sees the filtered size.
     */
    public int getCount() {
        return visibleItems.size();
    }

    public Filter getFilter() {
        return filter;
    }

    public Object getItem(int i) {
        return getRecord(i);
    }

    /**
     * Ids are just positions, so the same record gets a new id whenever filtering or removal
     * shifts the rows.
     */
    public long getItemId(int i) {
        return i;
    }

    /**
     * View references for one inflated row, kept as the row view's tag so a recycled view skips
     * findViewById. position is rewritten on every bind; the click listeners and picture tasks
     * read it to learn which row the view currently shows.
     */
    static class CallHolder {
        ImageView picture;
        TextView phoneNumber;
        TextView callDate;
        TextView callDuration;
        ImageView note;
        ImageView star;
        ImageView emptyStar;
        ImageView importantIcon;
        TextView contactName;
        TextView fileSize;
        int position;
    }

    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        try {
            // first check to see if the view is null. if so, we have to inflate it.
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating without a parent drops the layout root's layout parameters; the
                // SuppressLint annotation above covers this.
                v = vi.inflate(R.layout.call_list_item, null);

                final CallHolder holder = new CallHolder();
                // Resolved once per new row and used to tint the note and star icons and to color
                // the important marker.
                int themeColor = getThemeColor(context, R.attr.colorAccent);
                holder.picture = (ImageView) v.findViewById(R.id.picture);
                // The listener is set once at inflation, but it reads the record from the
                // picture's tag and the row from holder.position, both refreshed on each bind, so
                // it follows whatever the recycled view now shows. Pager pages 0 to 3 each go to a
                // different static handler, only page 3 also receives the record, and any other
                // page does nothing.
                holder.picture.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        Main.setPlayerVisible(false);
                        CallRecord callRecord = (CallRecord) holder.picture.getTag();
                        if (Main.viewPager.getCurrentItem() == 0) {
                            CallListFragment.selectCall(context, holder.position);
                        } else if (Main.viewPager.getCurrentItem() == 1) {
                            RecordingsListFragment.onCallSelected(context, holder.position);
                        } else if (Main.viewPager.getCurrentItem() == 2) {
                            OutgoingCallListFragment.selectRow(context ,holder.position);
                        } else if (Main.viewPager.getCurrentItem() == 3) {
                            RecordingsFragment.handleCallClick(context, callRecord, holder.position);
                        }
                    }
                });
                holder.contactName = (TextView) v.findViewById(R.id.contactName);
                holder.phoneNumber = (TextView) v.findViewById(R.id.phone_number);
                holder.callDate = (TextView) v.findViewById(R.id.call_dated);
                holder.callDuration = (TextView) v.findViewById(R.id.call_duration);
                holder.fileSize = (TextView) v.findViewById(R.id.file_size);

                holder.note = (ImageView) v.findViewById(R.id.note);
                Drawable noteDrawable = holder.note.getDrawable();
                noteDrawable = DrawableCompat.wrap(noteDrawable);
                DrawableCompat.setTint(noteDrawable.mutate(), themeColor);
                // Opens the note editor for the record tagged on the note view; the context must
                // be an Activity for the cast to succeed.
                holder.note.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CallRecord callRecord = (CallRecord) holder.note.getTag();
                        NoteDialogs dialogs = new NoteDialogs();
                        dialogs.showEditNoteDialog((Activity)context, callRecord);
                        Main.setPlayerVisible(false);
                    }
                });

                holder.star = (ImageView) v.findViewById(R.id.star);
                Drawable starDrawable = holder.star.getDrawable();
                starDrawable = DrawableCompat.wrap(starDrawable);
                DrawableCompat.setTint(starDrawable.mutate(), themeColor);

                holder.emptyStar = (ImageView) v.findViewById(R.id.empty_star);
                Drawable emptyStarDrawable = holder.emptyStar.getDrawable();
                emptyStarDrawable = DrawableCompat.wrap(emptyStarDrawable);
                DrawableCompat.setTint(emptyStarDrawable.mutate(), themeColor);

                holder.importantIcon = (ImageView) v.findViewById(R.id.is_important);
                // A solid accent-colored drawable, shown only on rows whose file name is marked
                // important in the database.
                ColorDrawable colorDrawable = new ColorDrawable(themeColor);
                holder.importantIcon.setImageDrawable(colorDrawable);

                // The filled star is visible only on important rows. Clicking it removes the file
                // name's important entry, clears the record's flag, then asks the lists to
                // refresh.
                holder.star.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CallRecord callRecord = (CallRecord) holder.star.getTag();
                        database.deleteByFileNameContact(callRecord.getFileName(), "important");
                        callRecord.setImportant(false);
                        RecordingsFragment.refreshCallList(context);
                        Main.notifyListsChanged();
                        Main.setPlayerVisible(false);
                    }
                });
                // The empty star is visible only on rows that are not important; clicking it
                // inserts the important entry for the record's file name and sets the flag.
                holder.emptyStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CallRecord callRecord = (CallRecord) holder.emptyStar.getTag();

                        database.insertFileName(callRecord.getFileName(), "important");

                        callRecord.setImportant(true);
                        RecordingsFragment.refreshCallList(context);
                        Main.notifyListsChanged();
                        Main.setPlayerVisible(false);
                    }
                });

                v.setTag(holder);
                // These tags are set once here for a new view and in the else branch for a
                // recycled one; the note tag is set below for both cases.
                holder.picture.setTag(visibleItems.get(position));
                holder.star.setTag(visibleItems.get(position));
                holder.emptyStar.setTag(visibleItems.get(position));
            } else {
                CallHolder recycledHolder = (CallHolder) v.getTag();
                recycledHolder.star.setTag(visibleItems.get(position));
                recycledHolder.emptyStar.setTag(visibleItems.get(position));
                recycledHolder.picture.setTag(visibleItems.get(position));
            }
            CallHolder holder = (CallHolder) v.getTag();
            holder.note.setTag(visibleItems.get(position));

            // Set before any picture task starts; the task compares this field with the position
            // it was started for, so a view rebound to another row in the meantime does not take
            // the stale image.
            holder.position = position;

            // A missing file name is taken from the last segment of the file path and cached on
            // the record, which the later lookups here rely on.
            String fileName = visibleItems.get(position).getFileName();
            if (fileName == null) {
                File file = new File(visibleItems.get(position).getFilePath());
                fileName = file.getName();
                visibleItems.get(position).setFileName(fileName);
            }

            // A missing display name comes from a contact lookup on the number extracted from the
            // file name. When the lookup returns null or an empty string, the number itself is
            // used. Caching it on the record means later binds skip the lookup.
            String displayName = visibleItems.get(position).getDisplayName();
            if (displayName == null) {
                String phoneNumber = AppHelper.extractPhoneNumber(fileName);
                displayName = AppHelper.lookupContactName(context, phoneNumber);
                if (displayName == null || displayName.equalsIgnoreCase("")) {
                    displayName = phoneNumber;
                }

                visibleItems.get(position).setDisplayName(displayName);
            }
            holder.contactName.setText(displayName);

            String phoneNumber = visibleItems.get(position).getPhoneNumber();
            if (phoneNumber == null) {
                phoneNumber = AppHelper.extractPhoneNumber(fileName);
                visibleItems.get(position).setPhoneNumber(phoneNumber);
            }
            holder.phoneNumber.setText(phoneNumber);

            // The direction icon is cached on the record after being chosen once: a file name
            // whose upper-cased form contains INCOMING gets the incoming icon, and any other name
            // gets the outgoing one. It is drawn left of the phone number.
            Drawable icon = (Drawable) visibleItems.get(position).getIcon();
            if (icon == null) {
                if (fileName.toUpperCase().contains("INCOMING")) {
                    icon = incomingIcon;
                } else {
                    icon = outgoingIcon;
                }

                visibleItems.get(position).setIcon(icon);
            }
            holder.phoneNumber.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

            // A cached photo is shown directly; otherwise the placeholder goes up at once and a
            // background task loads the real picture.
            Drawable photo = (Drawable) visibleItems.get(position).getPhoto();
            if (photo == null) {
                holder.picture.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_contact_picture));

                // The two branches differ only in how the task runs: from Honeycomb on,
                // executeOnExecutor with the thread pool lets several row loads run in parallel,
                // and older versions use plain execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new AsyncTask<CallHolder, Void, Drawable>() {
                        private CallHolder currentHolder;
                        // Captured on the UI thread when the task is created, so the background
                        // load and the later identity check use this bind's record even if the
                        // view is recycled meanwhile.
                        private CallRecord record = visibleItems.get(position);

                        @Override
                        protected Drawable doInBackground(CallHolder... holder) {
                            Drawable loadedImage;
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            // Written in doInBackground and read in onPostExecute; AsyncTask makes
                            // values set in the background step visible to onPostExecute.
                            currentHolder = holder[0];
                            try {
                                loadedImage = AppHelper.loadContactImage(context,
                                        record.getDisplayName(), record.getPhoneNumber(),
                                        holder[0].picture, colorGenerator);
                            } catch (Exception ex) {
                                loadedImage = context.getResources().getDrawable(R.drawable.ic_contact_picture);
                            }

                            return loadedImage;
                        }

                        @Override
                        protected void onPostExecute(Drawable result) {
                            super.onPostExecute(result);

                            // check if this holder should still receive this image or not
                            if (currentHolder.position == position && currentHolder.picture.getTag() == record) {
                                currentHolder.picture.setImageDrawable(result);

                                // Cached on the record it was loaded for, which the row still
                                // shows.
                                try {
                                    record.setPhoto(result);
                                } catch (Exception ex) {

                                }
                                // The selection branch at the end of getView ran before this image
                                // arrived, so the checked icon is put back over the loaded picture
                                // on a selected row.
                                if (selectedItems.get(currentHolder.position)) {
                                    currentHolder.picture.setImageDrawable(checkedIcon);
                                }
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
                } else {
                    new AsyncTask<CallHolder, Void, Drawable>() {
                        private CallHolder currentHolder;
                        // Same capture as the parallel branch, for the older execute path.
                        private CallRecord record = visibleItems.get(position);

                        @Override
                        protected Drawable doInBackground(CallHolder... holder) {
                            Drawable loadedImage;
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            currentHolder = holder[0];
                            try {
                                loadedImage = AppHelper.loadContactImage(context,
                                        record.getDisplayName(), record.getPhoneNumber(),
                                        holder[0].picture, colorGenerator);
                            } catch (Exception ex) {
                                loadedImage = context.getResources().getDrawable(R.drawable.ic_contact_picture);
                            }

                            return loadedImage;
                        }

                        @Override
                        protected void onPostExecute(Drawable result) {
                            super.onPostExecute(result);

                            // check if this holder should still receive this image or not
                            if (currentHolder.position == position && currentHolder.picture.getTag() == record) {
                                currentHolder.picture.setImageDrawable(result);

                                try {
                                    record.setPhoto(result);
                                } catch (Exception ex) {

                                }
                                if (selectedItems.get(currentHolder.position)) {
                                    currentHolder.picture.setImageDrawable(checkedIcon);
                                }
                            }
                        }
                    }.execute(holder);
                }
            } else {
                holder.picture.setImageDrawable(photo);
            }

            // A missing date is parsed from the file path, formatted, and cached on the record.
            String date = visibleItems.get(position).getDate();
            if (date == null) {
                date = AppHelper.formatDate(
                        AppHelper.parseDateFromFileName(visibleItems.get(position).getFilePath()));

                visibleItems.get(position).setDate(date);
            }
            holder.callDate.setText(date);

            // The important state comes from the database on every bind, not from the record's
            // flag, and the flag is overwritten to match; exactly one of the filled and empty star
            // is left visible.
            if (database.existsFileName(visibleItems.get(position).getFileName(), "important")) {
                holder.importantIcon.setVisibility(View.VISIBLE);
                holder.star.setVisibility(View.VISIBLE);
                holder.emptyStar.setVisibility(View.GONE);
                visibleItems.get(position).setImportant(true);
            }else {
                holder.importantIcon.setVisibility(View.GONE);
                holder.star.setVisibility(View.GONE);
                holder.emptyStar.setVisibility(View.VISIBLE);
                visibleItems.get(position).setImportant(false);
            }

            // The note icon appears only when the notes table holds an entry for this file name.
            if(database.getNote("notes", fileName) != null) {
                holder.note.setVisibility(View.VISIBLE);
            }else {
                holder.note.setVisibility(View.GONE);
            }

            holder.callDuration.setText(visibleItems.get(position).getDuration());

            holder.fileSize.setText(visibleItems.get(position).getFileSize());

            // Selected rows get a grey background and the checked icon in place of the picture;
            // the else branch only clears the background and leaves the picture set above.
            if (selectedItems.get(position)) {
                v.setBackgroundColor(context.getResources().getColor(R.color.grey_300));
                holder.picture.setImageDrawable(checkedIcon);
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return v;
    }

    /**
     * Routes ArrayAdapter.remove to removeItem so both lists and the selection are updated; the
     * argument must be a CallRecord.
     */
    public void remove(Object object) {
        removeItem((CallRecord) object);
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
     */
    private class ItemFilter extends Filter {

        protected FilterResults performFiltering(CharSequence p) {
            // The constraint must be non-null. Because an empty string is contained in every
            // string, an empty constraint keeps every record.
            String filterString = p.toString().toLowerCase();

            FilterResults results = new FilterResults();
            // Starts from the full list, so narrowing and widening a search both work. Example:
            // the constraint 55 keeps records whose name or number contains 55.
            List<CallRecord> list = allItems;

            int count = list.size();
            final ArrayList<CallRecord> newList = new ArrayList<CallRecord>(count);

            CallRecord filterableRecord;
            for (int i = 0; i < count; i++) {
                filterableRecord = list.get(i);

                // Records that have never been displayed have no cached file name, name or number
                // yet, so the same derivations as in getView run here, on the worker thread, and
                // are cached on the records.
                String fileName = filterableRecord.getFileName();
                if (fileName == null) {
                    File file = new File(filterableRecord.getFilePath());
                    fileName = file.getName();
                    filterableRecord.setFileName(fileName);
                }

                if (allItems.get(i).getDisplayName() == null) {
                    String phoneNumber = AppHelper.extractPhoneNumber(filterableRecord.getFileName());
                    String displayName = AppHelper.lookupContactName(context, phoneNumber);
                    if (displayName == null || displayName.equalsIgnoreCase("")) {
                        displayName = phoneNumber;
                    }

                    filterableRecord.setDisplayName(displayName);
                }

                if (filterableRecord.getPhoneNumber() == null) {
                    filterableRecord.setPhoneNumber(AppHelper.extractPhoneNumber(fileName));
                }

                // A null field becomes empty so contains never throws; an empty field then matches
                // only an empty constraint.
                String name = filterableRecord.getDisplayName();
                String phoneNumber = filterableRecord.getPhoneNumber();
                if (name == null) {
                    name = "";
                }
                if (phoneNumber == null){
                    phoneNumber = "";
                }

                // Case-insensitive substring match on either field. Example: the constraint Ann
                // lowers to ann, and the name Joanne lowers to joanne, which contains ann, so the
                // record is kept.
                if (name.toLowerCase().contains(filterString)
                        || phoneNumber.toLowerCase().contains(filterString)) {
                    newList.add(filterableRecord);
                }
            }

            results.values = newList;
            results.count = newList.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // NOTE: this function is *always* called from the UI thread.
            List<CallRecord> shown = visibleItems;
            visibleItems = (List<CallRecord>) results.values;
            selectedItems = keepSelection(selectedItems, shown, visibleItems);
            notifyDataSetChanged();
        }
    }
}
