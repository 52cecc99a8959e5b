// Stand-in for UltraViewPager (com.alibaba.android:ultraviewpager, built on android.support only):
// a RelativeLayout wrapping an androidx ViewPager; the called members hand on to it.
package com.tmall.ultraviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class UltraViewPager extends RelativeLayout {
    private final ViewPager viewPager;

    public UltraViewPager(Context context) {
        this(context, null);
    }

    public UltraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * The adapter goes straight to a plain ViewPager, so the library's looping, auto-scroll and
     * indicator features are not set up here.
     */
    public void setAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
    }

    public PagerAdapter getAdapter() {
        return viewPager.getAdapter();
    }

    @SuppressWarnings("deprecation")
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.setOnPageChangeListener(listener);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        viewPager.setCurrentItem(item, smoothScroll);
    }
}
