/*
 * Supplies the article view screen by inflating its layout; the fragment holds no state and adds
 * no behaviour.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortaeoncredit.R;

public class ViewArticleFragment extends Fragment{
    public ViewArticleFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.fragment_article_view, container, false);
        return view;
    }
}
