/*
 * Drives ItemTouchHelper for the notification list: each row may be swiped only if the adapter's
 * clearable check allows it, dragging is never allowed, and a finished swipe removes that row.
 */
package com.qualano.alessio.walloopbeta;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/** Lets only clearable notification rows be swiped, and removes a swiped row. */
class SwipeToDismissCallback extends ItemTouchHelper.SimpleCallback {
    private final LockScreenActivity activity;

    SwipeToDismissCallback(LockScreenActivity activity, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        this.activity = activity;
    }

    @Override
    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Returning 0 disables swiping for this row; NO_POSITION also counts as not clearable.
        if (!activity.notificationAdapter.isItemClearable(viewHolder.getAdapterPosition())) return 0;
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Returning false rejects every move, so rows cannot be reordered by dragging.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        activity.notificationAdapter.removeItem(viewHolder.getAdapterPosition());
    }
}
