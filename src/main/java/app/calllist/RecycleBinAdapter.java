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
import com.calnera.callrecorderNew.R;
import com.calnera.callrecorderNew.RecycleBinActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecycleBinAdapter extends ArrayAdapter implements Filterable{
	private List<CallRecord> records = null;
	/**
	 * Selection is keyed by list position, and the keys move with their records when records is
	 * filtered or a record is removed.
	 */
	private SparseBooleanArray selectedItems;
	private AppHelper callUtils;
	private Context context;
	private Drawable incomingIcon;
	private Drawable outgoingIcon;
	private Drawable checkedIcon;
	private ArrayList<CallRecord> allRecords=null;
	private ItemFilter searchFilter = new ItemFilter();
	private ColorGenerator colorGenerator;
	private RecordDatabase noteStore;
	
	private class ItemFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			// Both sides are lowercased, so matching ignores case; an empty query matches every
			// record because contains("") is true. The constraint must not be null.
			String filterString = constraint.toString().toLowerCase();

			FilterResults results = new FilterResults();

			// This runs on the Filter's worker thread and fills missing file names, names and
			// numbers into the shared records, as getView does.
			final List<CallRecord> list = allRecords;

			int count = list.size();
			final List<CallRecord> nlist = new ArrayList<CallRecord>(count);
			
			CallRecord filterableRecord;
			String contactName=null;
			String contactNumber=null;
			String fileName=null;

			for (int i = 0; i < count; i++) {
				filterableRecord = list.get(i);
				fileName=filterableRecord.getFileName();
				if(fileName==null){
					fileName=(new File(filterableRecord.getFilePath())).getName();
					filterableRecord.setFileName(fileName);
				}
				if(list.get(i).getDisplayName()==null){
					contactNumber=AppHelper.extractPhoneNumber(filterableRecord.getFileName());
					contactName=AppHelper.lookupContactName(context, contactNumber);
					if(contactName==null||contactName.equalsIgnoreCase(""))
						contactName=contactNumber;
					filterableRecord.setDisplayName(contactName);	
				}
				if (filterableRecord.getPhoneNumber() == null)
					filterableRecord.setPhoneNumber(AppHelper.extractPhoneNumber(fileName));
				
				// Null name or number counts as empty text so the contains checks below cannot
				// throw.
				contactName = filterableRecord.getDisplayName()==null?"":filterableRecord.getDisplayName();
				contactNumber = filterableRecord.getPhoneNumber()==null?"":filterableRecord.getPhoneNumber();
				if (contactName.toLowerCase().contains(filterString)||contactNumber.toLowerCase().contains(filterString)) {
					nlist.add(filterableRecord);
				}
			}

			results.values = nlist;
			results.count = nlist.size();

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The visible list is replaced by the filtered one, while allRecords keeps the full
			// set so later queries search everything again.
			List<CallRecord> shown = records;
			records = (List<CallRecord>) results.values;
			selectedItems = CallListAdapter.keepSelection(selectedItems, shown, records);
			notifyDataSetChanged();
		}
	}
	
	public RecycleBinAdapter(Context context, int textViewResourceId,
			ArrayList<CallRecord> objects) {
		super(context, textViewResourceId, objects);
		 this.context = context;
		 this.allRecords= objects;
		 // Both fields start as the same list object. After the first filter runs, add and remove
		 // change the full set as well.
		 this.records=objects;
		this.selectedItems = new SparseBooleanArray();
		callUtils=new AppHelper();
		incomingIcon=context.getResources().getDrawable(R.drawable.action_incoming);
		outgoingIcon=context.getResources().getDrawable(R.drawable.action_outgoing);
		checkedIcon=ContextCompat.getDrawable(context, R.drawable.ic_check_circle_white_48dp);
		
		checkedIcon=DrawableCompat.wrap(checkedIcon);
		// mutate gives the icon its own state, so the tint and alpha do not change other users of
		// the same drawable.
		DrawableCompat.setTint(checkedIcon.mutate(), resolveAttr(context,R.attr.colorAccent));
		
		// 200 of 255 leaves the check mark slightly see-through.
		checkedIcon.setAlpha(200);
		colorGenerator=ColorGenerator.DEFAULT;
		noteStore=new RecordDatabase(context);
	}
	
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true a reference is followed, so for a color attribute data holds the
		// final ARGB value.
		context.getTheme().resolveAttribute(attr, value, true);
	    return value.data;
	}

	public CallRecord getRecord(int position) {
		return records.get(position);
	}

	public void clearSelection() {
		selectedItems = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void setSelected(int position, boolean value) {
		if (value) {
			selectedItems.put(position, value);
		} else {
			selectedItems.delete(position);
		}
		notifyDataSetChanged();
	}

	public void addRecord(CallRecord record) {
		records.add(record);
		if (records != allRecords)
			allRecords.add(record);
		notifyDataSetChanged();
	}

	public void selectAll(boolean value) {
		selectedItems.clear();
		for (int i = 0; i < records.size(); i++) {
			if (value)
				selectedItems.put(i, value);
			else
				selectedItems.delete(i);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public void add(Object object) {
		addRecord((CallRecord)object);
	}

	public int getSelectedCount() {
		// Deselecting deletes the key rather than storing false, so the size equals the number of
		// selected rows.
		return selectedItems.size();
	}

	public void toggleSelected(int position) {
		// A missing key reads as false, so an unselected row toggles to selected.
		boolean selectedFlag=selectedItems.get(position);
		setSelected(position, !selectedFlag);
	}

	public void removeRecord(CallRecord record) {
		List<CallRecord> shown = new ArrayList<>(records);
		records.remove(record);
		if (records != allRecords)
			allRecords.remove(record);
		selectedItems = CallListAdapter.keepSelection(selectedItems, shown, records);
		notifyDataSetChanged();
	}

	public SparseBooleanArray getSelectedItems() {
		return selectedItems;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return getRecord(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable across filtering, adding or removing.
		return position;
	}

	@SuppressLint("InflateParams") @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder ;
		try{
			if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView= inflater.inflate(R.layout.bin_list_item, null);
	            holder = new ViewHolder();
	            int newAccentColor=resolveAttr(context,R.attr.colorAccent);
	            holder.picture=(ImageView) convertView.findViewById(R.id.picture);
	            holder.picture.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	// holder.position is rewritten on every bind, so a recycled view toggles
	                	// the row it currently shows.
	                	RecycleBinActivity.toggleItem(holder.position);
	                }
	            });
	            holder.contactName=(TextView) convertView.findViewById(R.id.contactName);
	            holder.phoneNumber=(TextView) convertView.findViewById(R.id.phone_number);
	            holder.callDate=(TextView) convertView.findViewById(R.id.call_dated);
	            holder.callDuration=(TextView) convertView.findViewById(R.id.call_duration);
	            holder.fileSize=(TextView) convertView.findViewById(R.id.file_size);
	            holder.noteIcon=(ImageView) convertView.findViewById(R.id.note);
	            Drawable noteDrawable=DrawableCompat.wrap(holder.noteIcon.getDrawable());
	            DrawableCompat.setTint(noteDrawable.mutate(), newAccentColor);
	            holder.noteIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CallRecord attachedRecord=(CallRecord) holder.noteIcon.getTag();
						(new NoteDialogs()).showEditNoteDialog((Activity)context, attachedRecord);
					}
				});
	            convertView.setTag(holder);
	            holder.picture.setTag(records.get(position));
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.picture.setTag(records.get(position));
			}
			
			// The tag is reset on every bind so the note click opens the record now shown, not the
			// one the view was created for.
			holder.noteIcon.setTag(records.get(position));
			holder.position=position;
			
			// Derived values are written back into the record, so later binds and filtering skip
			// the file and contact lookups.
			String fileName=records.get(position).getFileName();
			if(fileName==null){
				fileName=(new File(records.get(position).getFilePath())).getName();
				records.get(position).setFileName(fileName);
			}
			
			String contactName=records.get(position).getDisplayName();
			if(contactName==null){
				String contactNumber=AppHelper.extractPhoneNumber(fileName);
				contactName=AppHelper.lookupContactName(context, contactNumber);
				if(contactName==null||contactName.equalsIgnoreCase(""))
					contactName=contactNumber;
				records.get(position).setDisplayName(contactName);
			}
			holder.contactName.setText(contactName);
			
			String contactNumber=records.get(position).getPhoneNumber();
			if(contactNumber==null){
				contactNumber=AppHelper.extractPhoneNumber(fileName);
				records.get(position).setPhoneNumber(contactNumber);
			}
			holder.phoneNumber.setText(contactNumber);
			
			Drawable directionIcon=(Drawable)records.get(position).getIcon();
			if(directionIcon==null){
				// Direction comes only from the file name: any name containing INCOMING, in any
				// case, is incoming; all others are outgoing.
				if(fileName.toUpperCase().contains("INCOMING"))
					directionIcon=incomingIcon;
				else
					directionIcon=outgoingIcon;
				records.get(position).setIcon(directionIcon);
			}
			holder.phoneNumber.setCompoundDrawablesWithIntrinsicBounds(directionIcon,null,null,null);
			
			Drawable photo=(Drawable)records.get(position).getPhoto();
			if(photo==null){
				// The placeholder shows until the background load finishes or when it fails.
				holder.picture.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_contact_picture));
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					// From API 11 the pool executor lets several row images load in parallel.
					new AsyncTask<ViewHolder, Void, Drawable>() {
						private ViewHolder target;
						private CallRecord record = records.get(position);
						@Override
						protected Drawable doInBackground(
								ViewHolder... params) {
							Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                             target = params[0];
                            Drawable userImage;
                            try {
                                    userImage = AppHelper.loadContactImage(context,  record.getDisplayName(), record.getPhoneNumber(),holder.picture,colorGenerator);
                            } catch (Exception e) {
                                    userImage = context.getResources().getDrawable(R.drawable.ic_contact_picture);
                            }
                            return userImage;
						}

						@Override
                            protected void onPostExecute(Drawable image) {
                            super.onPostExecute(image);
                            // The holder may have been recycled for another row while the image
                            // loaded; the result is applied only if it still shows this record,
                            // otherwise it is dropped.
                            if (target.position == position && target.picture.getTag() == record) {
                            	target.picture.setImageDrawable(image);
                                    try{
                                    	record.setPhoto(image);
                                    }catch(Exception e){}
                                    // A selected row keeps the check mark in place of the photo
                                    // once the photo arrives.
                                    if(selectedItems.get(target.position))
                                    	target.picture.setImageDrawable(checkedIcon);
                            }
						}
						
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
				}
				else{
					new AsyncTask<ViewHolder, Void, Drawable>() {
						private ViewHolder target;
						private CallRecord record = records.get(position);
						@Override
						protected Drawable doInBackground(
								ViewHolder... params) {
							Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                             target = params[0];
                            Drawable userImage;
                            try {
                                    userImage = AppHelper.loadContactImage(context,  record.getDisplayName(), record.getPhoneNumber(),holder.picture,colorGenerator);
                            } catch (Exception e) {
                                    userImage = context.getResources().getDrawable(R.drawable.ic_contact_picture);
                            }
                            return userImage;
						}

						@Override
                            protected void onPostExecute(Drawable image) {
                            super.onPostExecute(image);
                            if (target.position == position && target.picture.getTag() == record) {
                            	target.picture.setImageDrawable(image);
                                    try{
                                    	record.setPhoto(image);
                                    }catch(Exception e){}
                                    if(selectedItems.get(target.position))
                                    	target.picture.setImageDrawable(checkedIcon);
                            }
						}
						
					}.execute(holder);
				}
			}else
				holder.picture.setImageDrawable(photo);
			
			String dated=records.get(position).getDate();
			if(dated==null){
				dated=AppHelper.formatDate(AppHelper.parseDateFromFileName(records.get(position).getFilePath()));
				records.get(position).setDate(dated);
			}
			holder.callDate.setText(dated);
			
			String note=noteStore.getNote("notes", fileName);
			// The note icon shows only when the store holds a note under "notes" for this file
			// name.
			if(note!=null)
				holder.noteIcon.setVisibility(View.VISIBLE);
			else
				holder.noteIcon.setVisibility(View.GONE);
			
			holder.callDuration.setText(records.get(position).getDuration());
			holder.fileSize.setText(records.get(position).getFileSize());
			
			if(selectedItems.get(position)){
				convertView.setBackgroundColor(context.getResources().getColor(R.color.grey_300));
				holder.picture.setImageDrawable(checkedIcon);
			} else
				convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return convertView;
	}

	
	static class ViewHolder{
		int position;
		ImageView picture;
		TextView contactName;
		TextView phoneNumber;
		TextView callDate;
		TextView callDuration;
		TextView fileSize;
		ImageView noteIcon;
	}

	

	@Override
	public void remove(Object object) {
		removeRecord((CallRecord)object);
	}

	@Override
	public Filter getFilter() {
		return searchFilter;
	}

}
