package com.sylavo.app.appaconnect;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the pending messages (string resource ids) of the main message area across configuration
 * changes, in the order they were added and each at most once.
 */
public class APPABTDeviceFragmentControllerViewModel extends ViewModel {
    private final ArrayList<Integer> mMessageList = new ArrayList<>();

    public void addMessage(int resource) {
        if (!mMessageList.contains(resource)) {
            mMessageList.add(resource);
        }
    }

    public void removeMessage(int resource) {
        mMessageList.remove(Integer.valueOf(resource));
    }

    public Iterator<Integer> getMessageListIterator() {
        return mMessageList.iterator();
    }
}
