package com.lorronia.contactconverter.expandablecheckrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorronia.contactconverter.expandablecheckrecyclerview.models.CheckedExpandableGroup;
import com.lorronia.contactconverter.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder;
import com.lorronia.contactconverter.expandablerecyclerview.listeners.ExpandCollapseListener;
import com.lorronia.contactconverter.expandablerecyclerview.listeners.GroupExpandCollapseListener;
import com.lorronia.contactconverter.expandablerecyclerview.listeners.OnGroupClickListener;
import com.lorronia.contactconverter.expandablerecyclerview.models.ExpandableGroup;
import com.lorronia.contactconverter.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Shows groups as a flat list: each group row, followed by its children while it is expanded.
 * Groups start collapsed and a click on a group row toggles it.
 *
 * <p>The adapter reads the list it was given on every call, so a subclass may change that list in
 * place and then call notifyDataSetChanged(). The expanded state belongs to the group object, not
 * to its position, so it survives such changes.
 */
public abstract class CheckableChildRecyclerViewAdapter<GVH extends GroupViewHolder, CCVH extends CheckableChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements OnGroupClickListener, ExpandCollapseListener {

    private static final int TYPE_CHILD = 1;
    private static final int TYPE_GROUP = 2;

    private final List<? extends CheckedExpandableGroup> groups;
    private final Set<ExpandableGroup<?>> expandedGroups =
            Collections.newSetFromMap(new IdentityHashMap<ExpandableGroup<?>, Boolean>());
    private GroupExpandCollapseListener groupExpandCollapseListener;

    public CheckableChildRecyclerViewAdapter(List<? extends CheckedExpandableGroup> groups) {
        this.groups = groups;
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    @SuppressWarnings("rawtypes")
    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    public abstract CCVH onCreateCheckChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindCheckChildViewHolder(CCVH holder, int flatPosition,
                                                    CheckedExpandableGroup group, int childIndex);

    public void setOnGroupExpandCollapseListener(GroupExpandCollapseListener listener) {
        this.groupExpandCollapseListener = listener;
    }

    /**
     * Group rows plus the children of every expanded group.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        for (CheckedExpandableGroup group : groups) {
            count += 1 + (isExpanded(group) ? group.getItemCount() : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return childIndexAt(position) < 0 ? TYPE_GROUP : TYPE_CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(this);
            return holder;
        }
        return onCreateCheckChildViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CheckedExpandableGroup group = groupAt(position);
        int childIndex = childIndexAt(position);
        if (childIndex < 0) {
            GVH groupHolder = (GVH) holder;
            onBindGroupViewHolder(groupHolder, position, group);
            // After the subclass's bind, so the row ends in the state of its group.
            if (isExpanded(group)) {
                groupHolder.expand();
            } else {
                groupHolder.collapse();
            }
        } else {
            CCVH childHolder = (CCVH) holder;
            // A recycled row starts unchecked; the subclass's bind sets its own state.
            childHolder.getCheckable().setChecked(false);
            onBindCheckChildViewHolder(childHolder, position, group, childIndex);
        }
    }

    /**
     * Toggles the group whose row is at flatPos and rebinds that row, so its holder shows the new
     * state. A position that is not a group row is ignored.
     *
     * @return whether the group is expanded after the click
     */
    @Override
    public boolean onGroupClick(int flatPos) {
        if (flatPos < 0 || flatPos >= getItemCount() || childIndexAt(flatPos) >= 0) {
            return false;
        }
        CheckedExpandableGroup group = groupAt(flatPos);
        notifyItemChanged(flatPos);
        if (isExpanded(group)) {
            expandedGroups.remove(group);
            onGroupCollapsed(flatPos + 1, group.getItemCount());
            if (groupExpandCollapseListener != null) {
                groupExpandCollapseListener.onGroupCollapsed(group);
            }
            return false;
        }
        expandedGroups.add(group);
        onGroupExpanded(flatPos + 1, group.getItemCount());
        if (groupExpandCollapseListener != null) {
            groupExpandCollapseListener.onGroupExpanded(group);
        }
        return true;
    }

    @Override
    public void onGroupExpanded(int positionStart, int itemCount) {
        if (itemCount > 0) {
            notifyItemRangeInserted(positionStart, itemCount);
        }
    }

    @Override
    public void onGroupCollapsed(int positionStart, int itemCount) {
        if (itemCount > 0) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }
    }

    private boolean isExpanded(ExpandableGroup<?> group) {
        return expandedGroups.contains(group);
    }

    /**
     * The group whose row or child is at flatPos.
     */
    private CheckedExpandableGroup groupAt(int flatPos) {
        int start = 0;
        for (CheckedExpandableGroup group : groups) {
            int rows = 1 + (isExpanded(group) ? group.getItemCount() : 0);
            if (flatPos < start + rows) {
                return group;
            }
            start += rows;
        }
        throw new IndexOutOfBoundsException("No row at " + flatPos);
    }

    /**
     * The child index at flatPos within its group, or -1 for a group row.
     */
    private int childIndexAt(int flatPos) {
        int start = 0;
        for (CheckedExpandableGroup group : groups) {
            int rows = 1 + (isExpanded(group) ? group.getItemCount() : 0);
            if (flatPos < start + rows) {
                return flatPos - start - 1;
            }
            start += rows;
        }
        throw new IndexOutOfBoundsException("No row at " + flatPos);
    }
}
