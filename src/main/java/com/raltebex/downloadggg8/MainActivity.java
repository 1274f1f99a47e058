/*
 * Builds the tab pager and the search box. The adapter creates each tab's fragment by position.
 * The tab count comes from the tab_titles array, not from the switch cases. A search posts the
 * keyword sticky, so a tab whose fragment is created later still gets the last keyword when it
 * registers.
 */
package com.raltebex.downloadggg8;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.giao.lib.common.online.KeywordsEvent;
import com.raltebex.downloadggg8.a_online.a_fragment.JMDFragment;
import com.raltebex.downloadggg8.a_online.a_fragment.KGFragment;
import com.raltebex.downloadggg8.a_online.a_fragment.KWFragment;
import com.raltebex.downloadggg8.a_online.a_fragment.QQFragment;
import com.raltebex.downloadggg8.a_online.a_fragment.SoundCloudFragment;
import com.raltebex.downloadggg8.a_online.a_fragment.VKFragment;
import com.raltebex.downloadggg8.a_online.a_fragment.WYFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * The search box and one page per music source. A search posts the keyword to every tab.
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final String[] titles = getResources().getStringArray(R.array.tab_titles);
        ViewPager pager = findViewById(R.id.vp_tabs);
        // With this behaviour only the tab on screen reaches RESUMED; the other fragments that
        // exist stop at STARTED.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // The order must match tab_titles and SearchTest's position constants (QQ 0 to VK
                // 6). FragmentPagerAdapter keeps fragments under a tag per position, so getItem
                // runs only when no fragment with that tag exists.
                switch (position) {
                    case 0:
                        return new QQFragment();
                    case 1:
                        return new WYFragment();
                    case 2:
                        return new KGFragment();
                    case 3:
                        return new KWFragment();
                    case 4:
                        return new JMDFragment();
                    case 5:
                        return new SoundCloudFragment();
                    // Handles position 6 and any position past it, so adding a title without a new
                    // case adds another VK tab.
                    default:
                        return new VKFragment();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        EditText search = findViewById(R.id.et_search);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for other actions, such as Done or Next, leaves them to the
                // EditText's default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                // postSticky replaces the previously kept KeywordsEvent. An empty box is posted
                // too, as the empty keyword.
                EventBus.getDefault().postSticky(new KeywordsEvent(v.getText().toString()));
                // Consumes the search action.
                return true;
            }
        });
    }
}
