package com.sylavo.app.appaconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

/**
 * A screen of MainActivity that manages its own fragments. MainActivity hosts one controller at a
 * time and forwards its lifecycle, menu, back and activity-result events to it.
 */
public abstract class FragmentController {

    /**
     * The hosting activity, set in onCreate and again in onResume.
     */
    protected FragmentActivity mActivity;

    public abstract void onCreate(Bundle savedInstanceState, FragmentActivity activity);

    public abstract void onResume(FragmentActivity activity);

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onSaveInstanceState(Bundle savedInstanceState);

    public abstract boolean onCreateOptionsMenu(Menu menu);

    public abstract boolean onOptionsItemSelected(MenuItem menuItem);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * @return true when the activity should run its default back action
     */
    public abstract boolean onBackPressed();
}
