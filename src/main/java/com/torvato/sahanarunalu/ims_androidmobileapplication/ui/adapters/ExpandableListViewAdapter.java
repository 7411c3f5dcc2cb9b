/*
 * Adapts a two-level list of checkable items to an ExpandableListView: groups come from a list,
 * and each group's children come from a map keyed by the group's name. Ticking or clearing any
 * row's checkbox sets that item's checked flag and adds or removes its value in a list of selected
 * values kept without duplicates, then asks the list to redraw. getSelectedValues joins that list
 * into one comma-separated string. Row views are reused through holder objects, and each checkbox
 * carries its current position in its tag, so a listener created once per row always acts on the
 * item that row shows now.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.ChildItemSample;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpandableListViewAdapter extends BaseExpandableListAdapter {
    /**
     * Every group's name must be a key here, or getChildrenCount and getChild throw a
     * NullPointerException.
     */
    private Map<String, List<ChildItemSample>> listChild;
    private Context context;
    private List<ChildItemSample> listGroup;
    /**
     * Selected values are kept in the order they were first ticked, each appearing once.
     */
    private List<String> lisSelectedValues;


    public ExpandableListViewAdapter(Context context, List<ChildItemSample> listGroup, Map<String, List<ChildItemSample>> listChild, List<String> lisSelectedValues) {
        this.context = context;
        this.listGroup = listGroup;
        this.listChild = listChild;
        // Copies the initial values while dropping repeats, so ["a","b","a"] becomes ["a","b"],
        // and later changes here do not touch the caller's list.
        this.lisSelectedValues = new ArrayList<String>();

        for(String sValues:lisSelectedValues){
            if(!this.lisSelectedValues.contains(sValues)){
                this.lisSelectedValues.add(sValues);
            }
        }
    }

    @Override
    public int getGroupCount() {
        return listGroup.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return listChild.get(listGroup.get(groupPosition).getName()).size();
    }

    @Override
    public ChildItemSample getGroup(int groupPosition) {
        return listGroup.get(groupPosition);
    }

    @Override
    public ChildItemSample getChild(int groupPosition, int childPosition) {
        return listChild.get(listGroup.get(groupPosition).getName()).get(childPosition);

    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, since a position can point to a
        // different item after the data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        final ChildItemSample itemGroup = getGroup(groupPosition);
        final GroupViewHolder holder;

        if (view == null){
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.expanded_list_item,null);
            
            holder = new GroupViewHolder();
            holder.tvGroup = view.findViewById(R.id.tv);
            holder.cbGroup = view.findViewById(R.id.cb);

            // The listener is attached only when a row is inflated, so it must read the position
            // from the tag rather than capture groupPosition.
            holder.cbGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox currentCheck = (CheckBox) view;
                    // The row may have been recycled for another group: its tag holds the one it
                    // shows now.
                    ChildItemSample currentGroup = listGroup.get((Integer) view.getTag());

                    currentGroup.setChecked(currentCheck.isChecked());

                    // A group's checkbox affects only the group's own value, and its children's
                    // flags and values are left unchanged.
                    if(currentCheck.isChecked()) {

                        if(!lisSelectedValues.contains(currentGroup.getValue())){

                            lisSelectedValues.add(currentGroup.getValue());

                        }

                    }else{

                        if(lisSelectedValues.contains(currentGroup.getValue())){

                            lisSelectedValues.remove(currentGroup.getValue());

                        }

                    }

                    // Redraws the rows so that every visible checkbox is rebound from the model's
                    // checked flags.
                    notifyDataSetChanged();
                }
            });

            view.setTag(holder);

        } else {
            holder = (GroupViewHolder) view.getTag();
        }

        holder.tvGroup.setText(itemGroup.getName());
        holder.cbGroup.setChecked(itemGroup.isChecked());
        // The tag is refreshed on every bind, which keeps a recycled row's listener pointing at
        // the group it now shows.
        holder.cbGroup.setTag(groupPosition);

        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ChildItemSample child = getChild(groupPosition, childPosition);
        final ChildViewHolder holder;

        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.expanded_list_item, null);
            // Indent child rows under their group
            View llContainer = view.findViewById(R.id.ll);
            // setPadding takes raw pixels, so the indent is 140 px whatever the screen density.
            llContainer.setPadding(140, 0, 0, 0);

            holder = new ChildViewHolder();
            holder.tvChild = view.findViewById(R.id.tv);
            holder.cbChild = view.findViewById(R.id.cb);

            holder.cbChild.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    CheckBox currentCheck = (CheckBox) view;
                    // The row may have been recycled for another child: its tag holds the
                    // positions of the one it shows now.
                    int[] positions = (int[]) view.getTag();
                    ChildItemSample currentGroup = listGroup.get(positions[0]);
                    ChildItemSample currentChild = listChild.get(currentGroup.getName()).get(positions[1]);

                    currentChild.setChecked(currentCheck.isChecked());

                    if(currentCheck.isChecked()) {

                        if(!lisSelectedValues.contains(currentChild.getValue())){

                            lisSelectedValues.add(currentChild.getValue());

                        }

                    }else{

                        if(lisSelectedValues.contains(currentChild.getValue())){

                            lisSelectedValues.remove(currentChild.getValue());

                        }

                    }

                    notifyDataSetChanged();

                }
            });

            view.setTag(holder);
        } else {
            holder = (ChildViewHolder) view.getTag();

        }

        holder.cbChild.setChecked(child.isChecked());
        // Stores both positions for the click listener, for example {2, 0} for the first child of
        // the third group.
        holder.cbChild.setTag(new int[]{groupPosition, childPosition});
        holder.tvChild.setText(child.getName());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    public String getSelectedValues(){

        // Removes the first empty string, and since the list holds no duplicates there is at most
        // one.
        lisSelectedValues.remove("");

        // For example, ["3","7"] is joined as "3,7", and an empty list gives "".
        String joinedString = TextUtils.join(",", lisSelectedValues);

        // With a single value the join adds no comma, so this replace only strips commas inside
        // that value: "a,b" alone becomes "ab".
        if(lisSelectedValues.size()==1){
            joinedString = joinedString.replace(",","");
        }

        return joinedString;
    }

    /**
     * Caches a child row's views so findViewById runs only once per inflated row.
     */
    private class ChildViewHolder {

        TextView tvChild;
        CheckBox cbChild;

    }


    private class GroupViewHolder {

        TextView tvGroup;
        CheckBox cbGroup;

    }


}
