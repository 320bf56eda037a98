/*
 * Supplies the main screen's pager with its fragments and titles: chats at position 0, phone at 1
 * and groups at every other position. The caller fixes the page count and the titles.
 */
package tabs;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.quatelin.main.chats.ChatsFragment;
import com.quatelin.main.chats.GroupsFragment;
import com.quatelin.main.chats.PhoneFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    CharSequence titles[];
    int pageCount;

    public TabsPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mPageCount) {
        super(fm);
        this.titles = mTitles;
        this.pageCount = mPageCount;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new ChatsFragment();
        } else if (position == 1) {
            return new PhoneFragment();
        } else {
            return new GroupsFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles needs at least pageCount entries, or this throws for the higher positions.
        return titles[position];
    }
}
