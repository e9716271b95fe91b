/*
 * Shows a list of Action entries as checkbox rows and keeps the ticked ones in a separate
 * selection list. Each bind sets the label, restores the tick from the selection list, and then
 * attaches a listener that adds or removes that row's action as the user toggles it. Callers read
 * or empty the selection through getCheckList and clearCheckList.
 */
package com.tellatra.fitness.coach.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.github.elvitec.recycleradapter.RecyclerAdapter;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.entry.Action;

import java.util.ArrayList;

public class ActionListAdapter extends RecyclerAdapter
{
    private ArrayList<Action> mArrayList;
    /**
     * Selected actions, in the order they were ticked; contains and remove match entries through
     * Action.equals.
     */
    private ArrayList<Action> mCheckList = new ArrayList<>();

    public ActionListAdapter(ArrayList<Action> arrayList)
    {
        mArrayList = arrayList;
    }

    class VHolder extends RecyclerView.ViewHolder
    {
        CheckBox checkBox;
        public VHolder(View itemView)
        {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder = null;
        // Only view type 0 gets a holder with the selectable row layout; any other type returns
        // null.
        if (viewType == 0)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_action_select, parent, false);
            viewHolder = new VHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolderCompat(RecyclerView.ViewHolder holder, int position)
    {
        final VHolder vHolder = (VHolder) holder;
        final Action action = mArrayList.get(position);

        vHolder.checkBox.setText(action.getActionName());

        // The tick shows whether the bound action is in mCheckList, set before the new listener so
        // the row's previous action is not touched.
        vHolder.checkBox.setOnCheckedChangeListener(null);
        vHolder.checkBox.setChecked(mCheckList.contains(action));
        vHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked) {
                    mCheckList.add(action);
                } else {
                    mCheckList.remove(action);
                }
            }
        });

        // A disabled action still shows its tick state, but the user cannot toggle it.
        vHolder.checkBox.setEnabled(action.isEnable());

    }

    /**
     * Returns the live selection list rather than a copy, so a caller's changes alter what the
     * rows show on their next bind.
     */
    public ArrayList<Action> getCheckList()
    {
        return mCheckList;
    }

    public void clearCheckList()
    {
        // Visible checkboxes keep their tick until their rows are bound again.
        mCheckList.clear();
    }

    @Override
    public int getItemCountCompat()
    {
        // A null source list counts as empty.
        return mArrayList == null ? 0 : mArrayList.size();
    }

}
