/*
 * Supplies ViewPager pages, each an inflated quick_tour_item layout showing one drawable from the
 * array passed in. Pages are added to the container when created and removed when destroyed, and
 * the page object is the view itself.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import in.dorsanex.effortaeoncredit.R;

public class QuickTourAdapter extends PagerAdapter {
    int[] imageResIds;
    LayoutInflater inflater;
    Context context;

    public QuickTourAdapter(Context context, int[] resIds) {
        this.context = context;
        this.imageResIds = resIds;
    }

    @Override
    public int getCount() {
        // The page count comes from QuickTourActivity.pageImages, while positions index
        // imageResIds, so imageResIds must hold at least that many entries.
        return QuickTourActivity.pageImages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.quick_tour_item, container,
                false);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
        imageView.setImageResource(imageResIds[position]);

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The root of quick_tour_item must be a RelativeLayout for this cast.
        container.removeView((RelativeLayout) object);
    }
}
