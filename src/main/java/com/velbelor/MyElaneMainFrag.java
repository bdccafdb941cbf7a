/*
 * Base activity for screens that show fragments in a single content container, with a back stack
 * that is never popped down to an empty screen. Subclasses call navigateTo to swap fragments, and
 * onBackPressed pops while more than one entry exists, otherwise closing the activity.
 */
package com.velbelor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

public abstract class MyElaneMainFrag extends AppCompatActivity {

    View mListViewContainer;
    ListView mListView;

    FragmentManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_tab);

    }

    protected void navigateTo(Fragment newFragment){

        manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.content, newFragment);
        // Each fragment, the first one included, goes on the back stack, and onBackPressed counts
        // on this.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        manager = getSupportFragmentManager();

        Log.d("MyElaneMainFrag", "backPressed");

        // With one entry left, popping would leave the container empty, so the activity finishes
        // instead; after two navigateTo calls, the first Back returns to the first fragment and
        // the second closes the screen.
        if (manager.getBackStackEntryCount() > 1) {
            Log.d("MyElaneMainFrag", "backPressed -> super");
            super.onBackPressed();
        } else {
            Log.d("MyElaneMainFrag", "backPressed -> finish");
            this.finish();
        }
    }
}
