/*
 * Shows three fragments as tabbed pages of one ViewPager, and every fragment gets the same
 * recipient id taken from the launching Intent. onCreate reads the extras and sets up the toolbar.
 * It then calls setupViewPager before the TabLayout is bound, so the tabs are built from an
 * adapter that already has all its pages and titles. The nested adapter keeps two parallel lists
 * whose indices must stay aligned, so entry n of the title list labels fragment n.
 */
package com.melvarex.dev.ui.media;

import app.chat.BaseFragment;
import app.chat.DocumentsFragment;
import app.chat.LinksFragment;
import app.chat.MediaFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melvarex.dev.R;

import java.util.ArrayList;
import java.util.List;

public class MediaViewerActivity extends AppCompatActivity  {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private String recipientId;
    private int initialPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_viewer);

        Intent i = getIntent();
        this.recipientId = i.getStringExtra("BUNDLE_RECIPIENT_ID");
        final String title = i.getStringExtra("title");
        // This defaults to page 0 when the extra is absent. It is applied only after the adapter
        // is attached in setupViewPager.
        this.initialPage = i.getIntExtra("viewPagerPosition", 0);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.media_view_pager);
        // There are three pages, so a limit of 2 on each side keeps every page alive from any
        // position, and switching tabs does not recreate the pages.
        viewPager.setOffscreenPageLimit(2);
        setupViewPager();

        tabLayout = (TabLayout) findViewById(R.id.media_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupViewPager() {
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());

        // A single Bundle instance is passed to all three fragments.
        Bundle args = new Bundle();
        args.putString("BUNDLE_RECIPIENT_ID", recipientId);

        MediaFragment fragmentMedia = new MediaFragment();
        fragmentMedia.setArguments(args);
        adapter.addFragment(fragmentMedia, "medya");


        DocumentsFragment fragmentDocuments = new DocumentsFragment();
        fragmentDocuments.setArguments(args);
        adapter.addFragment(fragmentDocuments, "belgeler");


        LinksFragment fragmentLinks = new LinksFragment();
        fragmentLinks.setArguments(args);
        adapter.addFragment(fragmentLinks, "bağlantılar");

        viewPager.setAdapter(adapter);
        // This must come after setAdapter, because ViewPager needs the page count. An out-of-range
        // value such as 5 is clamped to the last page, 2.
        viewPager.setCurrentItem(initialPage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pages are served from fragment instances created up front in setupViewPager; getItem does
     * not create new ones.
     */
    class FragmentTabAdapter extends FragmentPagerAdapter {
        private final List<BaseFragment> fragmentList = new ArrayList<>();
        private final List<String> titleList = new ArrayList<>();

        public FragmentTabAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public BaseFragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        /**
         * Both lists are appended together, so position n means the same page in getItem and
         * getPageTitle. All adds must finish before setAdapter, since getCount reads the list
         * size.
         */
        public void addFragment(BaseFragment fragment, String title) {
            fragmentList.add(fragment);
            titleList.add(title);

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleList.get(position);
        }
    }
}
