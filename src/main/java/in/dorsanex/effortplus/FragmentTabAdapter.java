/*
 * Backs a view pager with fragments and titles added in pairs through addFragment. Index i in both
 * lists belongs to the same page, so getItem and getPageTitle stay aligned, and getCount follows
 * the fragment list.
 */
package in.dorsanex.effortplus;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

class FragmentTabAdapter extends FragmentPagerAdapter {

  private final List<Fragment> fragments;
  private final List<String> titles;

  public FragmentTabAdapter(FragmentManager fm) {
    super(fm);
    fragments = new ArrayList<>();
    titles = new ArrayList<>();
  }

  public void addFragment(Fragment fragment, String title) {
    fragments.add(fragment);
    titles.add(title);
  }

  @Override
  public Fragment getItem(int position) {
    // A position outside the added pages makes the list throw IndexOutOfBoundsException.
    return fragments.get(position);
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles.get(position);
  }

}
