/*
 * Backs a checkbox list of ItemData contacts. Each row shows the title and subtitle and a checkbox
 * tied to the item's selected flag. A contact picture is loaded off the UI thread and cached in
 * the item's payload. Filtering keeps items whose title contains the lower-cased constraint. The
 * first filter run copies the current items into allItems, and every later run searches that copy,
 * so an empty constraint brings back the whole list. The copy is taken once, so items added to the
 * original list afterwards are outside every later search.
 */
package app.calllist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.calnera.callrecorderNew.AppHelper;
import com.calnera.callrecorderNew.R;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends BaseAdapter implements Filterable {
    private Context context;
    /**
     * The list rows are drawn from; publishResults replaces it wholesale with each filter result.
     */
    private ArrayList<ItemData> items;
    /**
     * Null until the first performFiltering call, then the master copy every filter run searches.
     */
    List<ItemData> allItems;
    private ColorGenerator colorGenerator;

    public ContactListAdapter(Context context, ArrayList<ItemData> myList) {
        this.context = context;
        this.items = myList;
        colorGenerator = ColorGenerator.DEFAULT;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * A new Filter is built on every call; all of them share the adapter's allItems.
     */
    @SuppressLint("DefaultLocale")
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because both possible values are ArrayLists: allItems, created as
                // one, or the filtered list.
                items = (ArrayList<ItemData>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<ItemData> filteredArrayList = new ArrayList<>();

                if (allItems == null) {
                    // The first run happens on the filter's worker thread, and the copy holds the
                    // same ItemData objects, so selection flags set on them stay visible through
                    // filtering.
                    allItems = new ArrayList<>(items); // saves the original data in allItems
                }

           /*
            * If constraint is null or empty returns the original values in allItems,
            * else does the filtering and returns filteredArrayList
           */
                if (constraint == null || constraint.length() == 0) {
                    // Returns allItems itself, so after an empty search items and allItems are the
                    // same list object.
                    results.count = allItems.size();
                    results.values = allItems;
                } else {
                    // Each title must be non-null. Example: the constraint Ann lowers to ann and
                    // matches the title Joanne.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < allItems.size(); i++) {
                        String dataNames = allItems.get(i).getTitle();
                        if (dataNames.toLowerCase().contains(constraint.toString())) {
                            filteredArrayList.add(allItems.get(i));
                        }
                    }
                    results.count = filteredArrayList.size();
                    results.values = filteredArrayList;
                }
                return results;
            }
        };
        return filter;
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Row view references kept as the view's tag; position is rewritten on every bind and checked
     * by the picture tasks.
     */
    static class ContactHolder {
        TextView contactName;
        TextView phoneNumber;
        CheckBox checkBox;
        ImageView picture;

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
                v = vi.inflate(R.layout.contacts_list_item, null);

                final ContactHolder holder = new ContactHolder();
                holder.contactName = (TextView) v.findViewById(R.id.contact_name);
                holder.phoneNumber = (TextView) v.findViewById(R.id.phone_number);
                holder.picture = (ImageView) v.findViewById(R.id.picture);
                holder.checkBox = (CheckBox) v.findViewById(R.id.check_box);
                // The listener is set once per inflated view and reads its item from the checkbox
                // tag, so on a recycled view it updates the item now shown.
                holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ItemData item = (ItemData) holder.checkBox.getTag();
                        item.setSelected(buttonView.isChecked());
                    }
                });
                v.setTag(holder);
                // The tag is set for new and recycled views alike before the checkbox state is set
                // below.
                holder.checkBox.setTag(items.get(position));
            } else {
                ContactHolder recycledHolder = (ContactHolder) v.getTag();
                recycledHolder.checkBox.setTag(items.get(position));
            }

            ContactHolder holder = (ContactHolder) v.getTag();
            holder.position = position;
            holder.contactName.setText(items.get(position).getTitle());
            holder.phoneNumber.setText(items.get(position).getSubtitle());

            // Runs after the tag points at this row's item, so any listener call triggered here
            // writes the item's own value back to it instead of changing the previous item.
            holder.checkBox.setChecked(items.get(position).isSelected());

            // The payload holds the cached picture as a Drawable; while it is null the placeholder
            // is shown and a background task loads the picture.
            Drawable photo = (Drawable) items.get(position).getPayload();
            if (photo == null) {
                holder.picture.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_contact_picture));

                // As in CallListAdapter, Honeycomb and later run the loads in parallel on the
                // thread pool, and older versions use plain execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new AsyncTask<ContactHolder, Void, Drawable>() {
                        private ContactHolder currentHolder;
                        // Captured on the UI thread at task creation, so the load and the later
                        // check use this bind's contact.
                        private ItemData contact = items.get(position);

                        @Override
                        protected Drawable doInBackground(ContactHolder... holder) {
                            Drawable loadedImage;
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            currentHolder = holder[0];
                            try {
                                // The title and subtitle are passed as the contact's name and
                                // number.
                                loadedImage = AppHelper.loadContactImage(context,
                                        contact.getTitle(), contact.getSubtitle(),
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
                            if (currentHolder.position == position && currentHolder.checkBox.getTag() == contact) {
                                currentHolder.picture.setImageDrawable(result);

                                // Cached on the contact it was loaded for, which the row still
                                // shows.
                                try {
                                    contact.setPayload(result);
                                } catch (Exception ex) {

                                }
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
                } else {
                    new AsyncTask<ContactHolder, Void, Drawable>() {
                        private ContactHolder currentHolder;
                        private ItemData contact = items.get(position);

                        @Override
                        protected Drawable doInBackground(ContactHolder... holder) {
                            Drawable loadedImage;
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            currentHolder = holder[0];
                            try {
                                loadedImage = AppHelper.loadContactImage(context,
                                        contact.getTitle(), contact.getSubtitle(),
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
                            if (currentHolder.position == position && currentHolder.checkBox.getTag() == contact) {
                                currentHolder.picture.setImageDrawable(result);

                                try {
                                    contact.setPayload(result);
                                } catch (Exception ex) {

                                }
                            }
                        }
                    }.execute(holder);
                }
            } else {
                // A cached picture is shown without starting a task.
                holder.picture.setImageDrawable(photo);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return v;
    }

}
