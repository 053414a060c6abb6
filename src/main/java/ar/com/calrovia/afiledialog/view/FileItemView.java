/*
 * Shows a clickable list row with a file's name and an icon that reflects whether the file is a
 * folder, a document, or not selectable. Clicks are passed to the registered OnSelectListeners
 * only while the item is selectable. setFile and setSelectable both refresh the icon and label
 * color, so either can be called in any order.
 */
package ar.com.calrovia.afiledialog.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.calrovia.afiledialog.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class FileItemView extends LinearLayout
{
    private File file;
    private TextView label;
    private ImageView icon;
    private boolean selectable;
    private List<OnSelectListener> selectListeners;
    /**
     * Listeners are called in the order they were added, and each one receives this item.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        public void onClick(View view)
        {
            if (selectable)
            {
                for (int i = 0; i < selectListeners.size(); i++)
                {
                    selectListeners.get(i).onSelect(FileItemView.this);
                }

            }
        }
    };

    public FileItemView(Context context)
    {
        super(context);
        ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.calrovia_file_item, this, true);
        file = null;
        selectable = true;
        icon = (ImageView)findViewById(R.id.imageViewIcon);
        label = (TextView)findViewById(R.id.textViewLabel);
        selectListeners = new LinkedList<>();
        setOnClickListener(clickListener);
    }

    public FileItemView(Context context, File file)
    {
        this(context);
        setFile(file);
    }

    /**
     * The given text replaces the file name label set by setFile, because setLabel runs
     * afterwards.
     */
    public FileItemView(Context context, File file, String text)
    {
        this(context, file);
        setLabel(text);
    }

    /**
     * A non-selectable item always gets the gray document icon and the inactive text color, even
     * for a folder. Otherwise a directory gets the folder icon and anything else, including no
     * file, gets the document icon, both with the active color.
     */
    private void updateIcon()
    {
        int iconId = R.drawable.document_gray;
        if (selectable)
        {
            if (file != null && file.isDirectory())
            {
                iconId = R.drawable.folder;
            } else
            {
                iconId = R.drawable.document;
            }
        }
        icon.setImageDrawable(getResources().getDrawable(iconId));
        if (iconId != R.drawable.document_gray)
        {
            label.setTextColor(getResources().getColor(R.color.calrovia_active_file));
        } else
        {
            label.setTextColor(getResources().getColor(R.color.calrovia_inactive_file));
        }
    }

    public void addSelectListener(OnSelectListener listener)
    {
        selectListeners.add(listener);
    }

    public File getFile()
    {
        return file;
    }

    public void setFile(File newFile)
    {
        // A null file is ignored, leaving the previous file, label and icon in place.
        if (newFile != null)
        {
            file = newFile;
            setLabel(newFile.getName());
            updateIcon();
        }
    }

    public void setLabel(String text)
    {
        if (text == null)
        {
            text = "";
        }
        label.setText(text);
    }

    public void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
        updateIcon();
    }

    public interface OnSelectListener
    {

        void onSelect(FileItemView item);
    }

}
