/*
 * Feeds an expandable list in which each group is a Round and each child is one of its Routes.
 * Rows reuse recycled views through a holder kept in the view's tag. Group rows do not expand,
 * collapse or update themselves. Their icon and button clicks go out through GroupActionListener.
 * Each group row shows the newest modification time of its route files in app storage, in red when
 * it does not match the current date string. Selection is a group/child pair set by setSelection,
 * where a child of -1 marks the group row itself, and rows show it through the activated state.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.DateUtils;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.util.List;

import model.Round;
import model.Route;

public class FileListAdapter extends BaseExpandableListAdapter {
    /**
     * When false, update buttons and orange "outdated" colouring are turned off, and the group's
     * update date is shown instead.
     */
    private final boolean allowUpdates;
    private final Context context;
    /**
     * Taken from the name view of whichever row layout was inflated most recently. It restores the
     * normal colour on recycled rows that were last drawn orange or red.
     */
    private ColorStateList defaultTextColor;
    private final List<Round> groups;
    private final LayoutInflater inflater;
    private GroupActionListener listener;
    private int orangeColor;
    private int redColor;
    /**
     * Together with selectedGroup: both -1 means nothing is selected, and a group with child -1
     * means the group row is selected.
     */
    private int selectedChild;
    private int selectedGroup;

    /**
     * Each callback receives the group position. The adapter changes no expansion or data itself,
     * so the receiver has to act and refresh the list.
     */
    public interface GroupActionListener {
        void onGroupCollapse(int groupPosition);

        void onGroupExpand(int groupPosition);

        void onGroupUpdate(int groupPosition);
    }

    private static class FileItemHolder {
        TextView dateView;
        TextView nameView;
        ImageView traceIcon;
    }

    private static class GroupItemHolder {
        public ImageView expandIcon;
        TextView nameView;
        public ImageButton updateButton;
        TextView updateDateView;
    }

    /**
     * Looks up each route's file in the app files directory and keeps the largest lastModified. A
     * missing file reports 0, and a group with no routes returns Long.MIN_VALUE. Example: files
     * stamped 1000 and 2500 give 2500.
     */
    private long latestModified(Round group) {
        long lastModified = Long.MIN_VALUE;
        for (Route route : group.getRoutes()) {
            File file = new File(this.context.getFilesDir(), route.getFileName());
            if (file.lastModified() > lastModified) {
                lastModified = file.lastModified();
            }
        }
        return lastModified;
    }

    /**
     * Only stores the pair. Nothing here redraws, so rows keep their old activated state until the
     * list binds them again.
     */
    public void setSelection(int groupPosition, int childPosition) {
        this.selectedGroup = groupPosition;
        this.selectedChild = childPosition;
    }

    public FileListAdapter(Context context, List<Round> groups, boolean allowUpdates, GroupActionListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groups = groups;
        this.allowUpdates = allowUpdates;
        this.listener = listener;
        // -1 in both means no row starts activated.
        this.selectedGroup = -1;
        this.selectedChild = -1;
        this.orangeColor = context.getResources().getColor(R.color.orange);
        this.redColor = context.getResources().getColor(R.color.red);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getRoutes().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions within the group, so a child's id is the same number in every group.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getRoutes().size();
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        final FileItemHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.ilot_file_list_browser_item, null);
            holder = new FileItemHolder();
            holder.nameView = (TextView) view.findViewById(R.id.text);
            // Read before any setTextColor call so the layout's own colours are kept.
            defaultTextColor = holder.nameView.getTextColors();
            holder.traceIcon = (ImageView) view.findViewById(R.id.trace);
            holder.dateView = (TextView) view.findViewById(R.id.distribution_date);
            view.setTag(holder);
        } else {
            holder = (FileItemHolder) view.getTag();
        }
        final Route route = groups.get(groupPosition).getRoutes().get(childPosition);
        holder.nameView.setText(route.getName());
        holder.traceIcon.setVisibility(View.VISIBLE);
        // Shows the trace icon only for routes that have a track file.
        holder.traceIcon.setImageResource(route.getTrackFile() == null ? R.drawable.ic_notrace : R.drawable.ic_trace);
        // The else branch matters because a recycled row may still carry orange from another
        // route.
        if (route.isOutdated() && this.allowUpdates) {
            holder.nameView.setTextColor(this.orangeColor);
        } else {
            holder.nameView.setTextColor(defaultTextColor);
        }
        holder.dateView.setText(route.getDistributionDate());
        // A child row is activated only when both its group and child positions match the
        // selection.
        view.setActivated(this.selectedChild == childPosition && this.selectedGroup == groupPosition);
        return view;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View view, ViewGroup viewGroup) {
        GroupItemHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.round_file_list_browser_item, null);
            holder = new GroupItemHolder();
            holder.nameView = (TextView) view.findViewById(R.id.text);
            defaultTextColor = holder.nameView.getTextColors();
            holder.expandIcon = (ImageView) view.findViewById(R.id.expand_btn);
            holder.updateButton = (ImageButton) view.findViewById(R.id.updateRoundBtn);
            holder.updateDateView = (TextView) view.findViewById(R.id.update_date);
            view.setTag(holder);
        } else {
            holder = (GroupItemHolder) view.getTag();
        }
        holder.nameView.setText(groups.get(groupPosition).getName());
        holder.expandIcon.setImageResource(isExpanded ? R.drawable.ic_group_collapse : R.drawable.ic_group_expand);
        // INVISIBLE rather than GONE keeps the icon's space for groups without routes, so names
        // stay aligned.
        holder.expandIcon.setVisibility(groups.get(groupPosition).getRoutes().size() > 0 ? View.VISIBLE : View.INVISIBLE);
        // Rebuilt on every bind so the captured position and isExpanded belong to the row now
        // shown.
        holder.expandIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExpanded) {
                    listener.onGroupCollapse(groupPosition);
                } else {
                    listener.onGroupExpand(groupPosition);
                }
            }
        });
        // A focusable icon inside a list row would take focus, so turning it off lets the row
        // still get its own clicks.
        holder.expandIcon.setFocusable(false);
        // Visible only when the group is updatable and updates are allowed.
        holder.updateButton.setVisibility(!groups.get(groupPosition).isUpdatable() || !this.allowUpdates ? View.GONE : View.VISIBLE);
        holder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGroupUpdate(groupPosition);
            }
        });
        // The reverse of the button rule: the date appears only when updates are not allowed.
        holder.updateDateView.setVisibility(this.allowUpdates ? View.GONE : View.VISIBLE);
        long date = latestModified(this.groups.get(groupPosition));
        holder.updateDateView.setText(DateUtils.formatDateHourMinute(date));
        // Compares the DateUtils string for the newest file time with the string from
        // getCurrentDate. Only an exact match keeps the default colour, and anything else,
        // including a group with no files, turns red.
        if (DateUtils.formatDateWithOffset(date, this.context).equals(DateUtils.getCurrentDate(this.context))) {
            holder.updateDateView.setTextColor(defaultTextColor);
        } else {
            holder.updateDateView.setTextColor(redColor);
        }
        // Undoing the negations: orange only when the group is updatable, outdated, and updates
        // are allowed.
        if (!(!groups.get(groupPosition).isUpdatable() || !groups.get(groupPosition).isOutdated() || !this.allowUpdates)) {
            holder.nameView.setTextColor(orangeColor);
        } else {
            holder.nameView.setTextColor(defaultTextColor);
        }
        // The group row is activated only when it is the selected group and no child of it is
        // selected.
        view.setActivated(this.selectedGroup == groupPosition && this.selectedChild == -1);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
