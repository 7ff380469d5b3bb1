/*
 * Shows a paged tour of the images in pageImages through QuickTourAdapter, with five dot
 * ImageViews marking the current page. Only onPageSelected does work: it marks the dot at the new
 * position as selected and every other dot as unselected. Back presses skip the superclass
 * handling, and dismiss finishes the activity.
 */
package in.dorsanex.effortplus;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import in.dorsanex.effortaeoncredit.R;

public class QuickTourActivity extends ThemedActivity {

    ViewPager viewPager;
    PagerAdapter pagerAdapter;
    ImageView firstDot;
    ImageView secondDot;
    ImageView thirdDot;
    ImageView fourthDot;
    ImageView fifthDot;

    /**
     * Public and static, so every instance and other classes see the same array. onCreate may
     * replace it before building the adapter.
     */
    public static int[] pageImages = {
            R.drawable.quick_welcome,
            R.drawable.quick_home,
            R.drawable.quick_agenda,
            R.drawable.quick_customers,
            R.drawable.quick_jobs

    };

    /**
     * Its public void (View) signature is the form a layout's onClick attribute calls.
     */
    public void dismiss(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Below Android O the tour is locked to portrait before the superclass creates the window.
        // From O on, the orientation is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_tour_pager);
        if ("flavor_main".equals("flavor_three")) {
            pageImages = new int[]{
                    R.drawable.quick_agile_welcome,
                    R.drawable.quick_home,
                    R.drawable.quick_agenda,
                    R.drawable.quick_customers,
                    R.drawable.quick_jobs

            };
        }
        firstDot = (ImageView) findViewById(R.id.dot1);
        secondDot = (ImageView) findViewById(R.id.dot2);
        thirdDot = (ImageView) findViewById(R.id.dot3);
        fourthDot = (ImageView) findViewById(R.id.dot4);
        fifthDot = (ImageView) findViewById(R.id.dot5);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter gets whatever array pageImages holds at this point, so any replacement has
        // to happen above this line.
        pagerAdapter = new QuickTourAdapter(this, pageImages);
        viewPager.setAdapter(pagerAdapter);
        // The dots change only when a page is selected, so their look before the first swipe comes
        // from the layout. For example, position 2 marks thirdDot as selected and the other four
        // as unselected.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                switch (position) {
                    case 0:
                        firstDot.setImageResource(R.drawable.selected_dot);
                        secondDot.setImageResource(R.drawable.unselected_dot);
                        thirdDot.setImageResource(R.drawable.unselected_dot);
                        fourthDot.setImageResource(R.drawable.unselected_dot);
                        fifthDot.setImageResource(R.drawable.unselected_dot);
                        break;
                    case 1:
                        firstDot.setImageResource(R.drawable.unselected_dot);
                        secondDot.setImageResource(R.drawable.selected_dot);
                        thirdDot.setImageResource(R.drawable.unselected_dot);
                        fourthDot.setImageResource(R.drawable.unselected_dot);
                        fifthDot.setImageResource(R.drawable.unselected_dot);
                        break;
                    case 2:
                        firstDot.setImageResource(R.drawable.unselected_dot);
                        secondDot.setImageResource(R.drawable.unselected_dot);
                        thirdDot.setImageResource(R.drawable.selected_dot);
                        fourthDot.setImageResource(R.drawable.unselected_dot);
                        fifthDot.setImageResource(R.drawable.unselected_dot);
                        break;
                    case 3:
                        firstDot.setImageResource(R.drawable.unselected_dot);
                        secondDot.setImageResource(R.drawable.unselected_dot);
                        thirdDot.setImageResource(R.drawable.unselected_dot);
                        fourthDot.setImageResource(R.drawable.selected_dot);
                        fifthDot.setImageResource(R.drawable.unselected_dot);
                        break;
                    case 4:
                        firstDot.setImageResource(R.drawable.unselected_dot);
                        secondDot.setImageResource(R.drawable.unselected_dot);
                        thirdDot.setImageResource(R.drawable.unselected_dot);
                        fourthDot.setImageResource(R.drawable.unselected_dot);
                        fifthDot.setImageResource(R.drawable.selected_dot);
                        break;
                    // Positions 5 and 6 share one branch, since case 5 falls through, and clear
                    // all five dots.
                    case 5:

                    case 6:
                        firstDot.setImageResource(R.drawable.unselected_dot);
                        secondDot.setImageResource(R.drawable.unselected_dot);
                        thirdDot.setImageResource(R.drawable.unselected_dot);
                        fourthDot.setImageResource(R.drawable.unselected_dot);
                        fifthDot.setImageResource(R.drawable.unselected_dot);
                        break;
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Back is reported as unhandled without calling super.onKeyDown, so the activity's default
     * back handling is not started from this key. Every other key goes through the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
