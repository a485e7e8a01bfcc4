/*
 * Adapts a ManagerNotificationArray to a paged list adapter. The manager's array becomes the item
 * list, its loading count drives the loading state, and requests for more rows turn into manager
 * loads. One listener instance is registered on whichever manager is current, and it refreshes the
 * items after every response.
 */
package com.dallador.zlepseme_cesko.notification;

import android.util.Log;

import com.dallador.zlepseme_cesko.manager.ManagerBase;
import com.dallador.zlepseme_cesko.manager.ManagerNotificationArray;
import com.dallador.zlepseme_cesko.view.adapter.AdapterList;
import com.dallador.zlepseme_cesko.view.adapter.ExtendableAdapterList;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

@Deprecated
public class NotificationAdapter extends ExtendableAdapterList {

    private ManagerNotificationArray mNotificationManager = null;
    /**
     * Kept as a single final instance so the same object can later be removed from an old manager.
     * It calls super.onResponse first, then reloads the whole array from the manager that is
     * current at that moment.
     */
    private final ManagerBase.Listener mListener = new ManagerBase.Listener() {
        @Override
        public void onResponse(Call call, Response response) {
            super.onResponse(call, response);
            ManagerNotificationArray notificationManager = getNotificationManager();
            if(notificationManager != null)
                    setItemArray(notificationManager.getArray());
        }
    };

    public NotificationAdapter() {
        super();
    }

    public NotificationAdapter(ManagerNotificationArray notificationArrayManager) {
        super();
        setNotificationManager(notificationArrayManager);
    }

    public NotificationAdapter(ManagerNotificationArray notificationArrayManager, int itemCountPerPage) {
        super(itemCountPerPage);
        setNotificationManager(notificationArrayManager);
    }

    public NotificationAdapter(ManagerNotificationArray notificationArrayManager, List<AdapterList.Item> items) {
        super(items);
        setNotificationManager(notificationArrayManager);
    }

    public NotificationAdapter(ManagerNotificationArray notificationArrayManager, List<AdapterList.Item> items, int itemCountPerPage) {
        super(items, itemCountPerPage);
        setNotificationManager(notificationArrayManager);
    }

    /**
     * With no manager set, the base class's count is used.
     */
    @Override
    public int getLoadingCount() {
        ManagerNotificationArray notificationManager = getNotificationManager();
        if (notificationManager == null) return super.getLoadingCount();
        return notificationManager.getLoadingCount();
    }

    @Override
    protected void onMoreNeeded(int currentPage, int moreCount) {
        ManagerNotificationArray notificationManager = getNotificationManager();
        if (notificationManager == null) return;
        if (null != notificationManager.loadArray(moreCount, null, null, null)) {
            Log.d(this.getClass().getSimpleName(), "Loading more items ...");
        }
    }

    public void setNotificationManager(ManagerNotificationArray notificationManager) {
        ManagerNotificationArray oldNotificationManager = getNotificationManager();
        // The listener is detached first, so responses from a replaced manager no longer overwrite
        // the list. Passing null clears the items.
        if (null != oldNotificationManager) oldNotificationManager.removeListener(mListener);
        mNotificationManager = notificationManager;
        if (null != notificationManager) {
            notificationManager.addListener(mListener);
            setItemArray(notificationManager.getArray());
        } else setItemArray(null);
    }

    public ManagerNotificationArray getNotificationManager() {
        return mNotificationManager;
    }
}
