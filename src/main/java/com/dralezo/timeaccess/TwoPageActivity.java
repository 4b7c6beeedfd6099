package com.dralezo.timeaccess;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

/**
 * A title, two tabs and a container: the selected tab's fragment replaces the container's
 * content. The first tab is shown on start.
 */
public abstract class TwoPageActivity extends AppCompatActivity {

    TabLayout tabs;

    protected abstract String title();

    protected abstract String[] tabTitles();

    /** A new fragment for tab i. */
    protected abstract Fragment page(int i);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        ((TextView) findViewById(R.id.tvTitle)).setText(title());
        tabs = findViewById(R.id.tabs);
        for (String t : tabTitles()) {
            tabs.addTab(tabs.newTab().setText(t));
        }
        // After a recreation the fragment manager restores the page; only the tab is re-selected.
        if (savedInstanceState != null) {
            tabs.getTabAt(savedInstanceState.getInt("tab")).select();
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                show(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        if (savedInstanceState == null) {
            show(0);
        }
    }

    private void show(int i) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, page(i)).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", tabs.getSelectedTabPosition());
    }
}
