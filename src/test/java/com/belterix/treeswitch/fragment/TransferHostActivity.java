package com.belterix.treeswitch.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/** The README's example: an activity that hosts LanguageSelectionFragment (the host's part only). */
public class TransferHostActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LanguageSelectionFragment())
                    .commit();
        }
    }
}
