/*
 * Renders a list of integer UIDs as single text rows for the chosen protocol set. Each UID is
 * looked up first among the set's groups and then among its protocols, which supply the row's
 * title, text color and left icon. A notes icon is added on the right when the user has notes
 * stored under that UID. Rows are recycled through a view holder kept in each row's tag.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draritia.PPPWashtenawLivingstonMCA.R;

import java.util.ArrayList;

public class ChapterListAdapter extends ArrayAdapter<Integer> {

    /**
     * The same list handed to the superclass; getItem reads positions straight from it.
     */
    private ArrayList<Integer> uids;

    /**
     * Kept in the row's tag so a recycled row can skip another findViewById.
     */
    static class ViewHolder {
        TextView titleView;
    }
    ChapterListAdapter(Context context, int resource, ArrayList<Integer> uids) {
        super(context, resource, uids);
        this.uids = uids;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // Inflate only when there is no recycled row; attachToRoot is false because the list
        // attaches the row itself.
        if(convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) Util.getContext()
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.chapter_list_item, parent, false);

            viewHolder.titleView = convertView.findViewById(R.id.listItemTextView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Icons are sized from the row's minimum height less 32; for example, a minimum height of
        // 96 gives 64-pixel icons.
        int iconSize = viewHolder.titleView.getMinHeight() - 32;

        Drawable image;

        int textColor;
        Drawable leftIconDrawable, rightIconDrawable;

        int uid = getItem(position);

        // Groups win over protocols, so a UID present in both maps shows as a group. A UID found
        // in neither is logged and gets color 0, which as an ARGB int is fully transparent, and no
        // icon.
        if(Util.getChosenSet().content.groups.get(uid) != null) {
            ProtocolGroup group = Util.getChosenSet().content.groups.get(uid);
            viewHolder.titleView.setText(group.title);
            textColor = group.color;
            image = group.icon != null ? Util.loadIcon(group.icon, iconSize) : null;
        } else if(Util.getChosenSet().content.protocols.get(uid) != null) {
            ProtocolEntry entry = Util.getChosenSet().content.protocols.get(uid);
            viewHolder.titleView.setText(entry.title);
            textColor = entry.color;
            image = entry.icon != null ? Util.loadIcon(entry.icon, iconSize) : null;
        } else {
            Util.logError("No group or protocol entry for UID " + uid);
            textColor = 0;
            image = null;
        }

        viewHolder.titleView.setTextColor(textColor);
        leftIconDrawable = image;

        // setCompoundDrawables draws using the drawable's bounds, so they are set here. Only an
        // icon taller than iconSize is shrunk: a 96x96 icon with iconSize 64 scales by 0.667 to
        // 64x64, while a smaller icon keeps its intrinsic size.
        if(Util.getChosenSet().userData.notes.containsKey(uid)) {
            Drawable notesDrawable = Util.getContext().getDrawable(R.drawable.ic_notes);
            notesDrawable.setBounds(0, 0, notesDrawable.getIntrinsicWidth(), notesDrawable.getIntrinsicHeight());
            final int scaleHeight = notesDrawable.getIntrinsicHeight();
            if(scaleHeight > iconSize) {
                float scale = iconSize / (float) scaleHeight;
                notesDrawable.setBounds(0, 0, (int)(notesDrawable.getIntrinsicWidth() * scale), (int)(notesDrawable.getIntrinsicHeight() * scale));
            }
            rightIconDrawable = notesDrawable;
        }
        else {
            rightIconDrawable = null;
        }

        viewHolder.titleView.setCompoundDrawables(leftIconDrawable, null, rightIconDrawable, null);
        viewHolder.titleView.setCompoundDrawablePadding(16);

        return convertView;
    }

    /**
     * Reads the adapter's own list for the UID at this position.
     */
    @Override
    public Integer getItem(int index) {
        return uids.get(index);
    }
}
