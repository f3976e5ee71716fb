/*
 * Keeps the message fragments shown in MainActivity in step with a list of string resource ids
 * held by the view model. pushMessage and popMessage change that list. UpdateMessageFragment posts
 * a runnable to the main thread that reuses, removes or adds MessageFragment instances to match
 * the list and gives each one a click action. setActivity must be called first, because the
 * runnable, pushMessage and popMessage all dereference the reference it sets. They also cast the
 * activity to MainActivity, so no other activity type can be used.
 */
package com.sylavo.app.appaconnect;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MessageFragmentController {

    private final APPABTDeviceFragmentControllerViewModel mControllerViewModel;
    /**
     * A main-looper Handler lets any thread ask for an update while all fragment work stays on the
     * UI thread; each call queues one more run of the same runnable.
     */
    private final Handler MessageFragmentUpdater = new Handler(Looper.getMainLooper());
    /**
     * Resource ids for which the runnable has already added a new fragment.
     */
    private final Set<Integer> existingMessageIDs = new HashSet<>();
    /**
     * Weak so that this controller does not keep a destroyed activity alive; once the reference is
     * cleared, the runnable, pushMessage and popMessage do nothing.
     */
    private WeakReference<FragmentActivity> mActivityRef;

    MessageFragmentController(APPABTDeviceFragmentControllerViewModel viewModel) {
        mControllerViewModel = viewModel;
    }

    void setActivity(FragmentActivity activity) {
        mActivityRef = new WeakReference<>(activity);
    }

    void UpdateMessageFragment() {
        MessageFragmentUpdater.post(mRunnable);
    }
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity activity = (MainActivity) mActivityRef.get();
            if (activity != null && mControllerViewModel != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // Committing after the state is saved would throw IllegalStateException, so this
                // update is dropped; the view model still holds the messages for the next update.
                if (fragmentManager.isStateSaved()) {
                    return;
                }
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // Existing message fragments take the pending messages in order; the rest are added below
                Iterator<Integer> iterator = mControllerViewModel.getMessageListIterator();
                // For a list holding A, B and C with two message fragments on screen, those
                // fragments show A and B in the order getFragments returns them, and C is left for
                // the loop below; with only A in the list, the second fragment is removed instead.
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if (fragment instanceof MessageFragment) {
                        MessageFragment messageFragment = (MessageFragment) fragment;
                        if (iterator.hasNext()) {
                            int resource = iterator.next();
                            messageFragment.setMessage(activity.getResources().getString(resource));
                            // The listener follows the message, as a fragment may now show another one.
                            messageFragment.setListener(createMessageSegmentInteractionListener(resource));
                            fragmentTransaction.show(messageFragment);
                        } else {
                            fragmentTransaction.remove(messageFragment);
                        }

                    }
                }

                while (iterator.hasNext()) {
                    int resource = iterator.next();
                    // A resource id is added as a new fragment once until popMessage takes it
                    // back, so a second run before the first commit does not add it twice.
                    if (!existingMessageIDs.contains(resource)) {
                        existingMessageIDs.add(resource);
                        MessageFragment messageFragment = MessageFragment.newInstance();
                        messageFragment.setMessage(activity.getResources().getString(resource));
                        messageFragment.setListener(createMessageSegmentInteractionListener(resource));
                        fragmentTransaction.add(R.id.main_message_Layout, messageFragment);
                    }
                }

                fragmentTransaction.commit();
            }
        }
    };

    /**
     * Picks the click action for a message id; an id with no action, or a cleared activity, gives
     * null.
     */
    private MessageFragment.OnMessageFragmentInteractionListener createMessageSegmentInteractionListener(int resource) {

        MainActivity activity = (MainActivity) mActivityRef.get();
        if (activity == null) {
            return null;
        }
        switch (resource) {

            case R.string.please_turn_on_bluetooth:
                return () -> {
                    // Below Android 12 the enable request needs no runtime permission; from
                    // Android 12 on it needs BLUETOOTH_CONNECT, and without that permission the
                    // tap does nothing.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        activity.startActivity(intent);
                    }
                };


            case R.string.no_nearby_devices_permission:
            case R.string.no_location_permission:
            case R.string.no_nearby_devices_notifications_permission:
                return () -> {
                    // All three permission messages open this app's page in the system settings,
                    // where the permission can be granted by hand; FLAG_ACTIVITY_NEW_TASK starts
                    // that page in its own task.
                    final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                };


        }

        return null;
    }

    /**
     * Changes only the list; the screen follows at the next UpdateMessageFragment run, and nothing
     * changes while the activity is gone.
     */
    void pushMessage(int resource) {
        MainActivity mainActivity = (MainActivity) mActivityRef.get();
        if (mainActivity != null && mControllerViewModel!=null) {
            mControllerViewModel.addMessage(resource);
        }
    }

    void popMessage(int resource) {
        MainActivity mainActivity = (MainActivity) mActivityRef.get();
        if (mainActivity != null&& mControllerViewModel!=null) {

            mControllerViewModel.removeMessage(resource);
            // Clearing the id lets the same message get a new fragment when it is pushed again
            // later.
            existingMessageIDs.remove(resource);
        }
    }

}
