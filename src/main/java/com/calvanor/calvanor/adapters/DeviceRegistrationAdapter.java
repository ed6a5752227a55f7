/*
 * Pages a ViewPager through a list of prebuilt device registration views, using each view itself
 * as its page object. instantiateItem attaches a view only if it has no parent yet; updateViews
 * replaces the list, resets the selection and redraws, and getItemPosition then reports
 * POSITION_NONE for views no longer listed so the pager drops them. When a different page becomes
 * primary, the pager is asked to measure that view, once per change of position.
 */
package com.calvanor.calvanor.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.calvanor.calvanor.views.PRViewPager;
import com.calvanor.calvanor.views.device.BaseDeviceRegistrationView;

import java.util.ArrayList;
import java.util.List;

public class DeviceRegistrationAdapter extends PagerAdapter {

    /**
     * -1 means no page measured yet; updateViews resets it so the first primary page after an
     * update is measured again.
     */
    private int selectedPosition = -1;
    private final List<BaseDeviceRegistrationView> views;


    public DeviceRegistrationAdapter() {
        views = new ArrayList<>();
    }

    @Override
    public float getPageWidth(int position) {
        return 1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // The pager passes the view it holds, which may be gone from the list after updateViews.
        container.removeView((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        ViewGroup parent = (ViewGroup) view.getParent();
        // Adding a view that already has a parent throws, so a view that is already attached is
        // returned as is.
        if (parent == null) {
            container.addView(view);
        }
        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        if (position != selectedPosition) {
            // The cast assumes the container is a PRViewPager.
            PRViewPager pager = (PRViewPager)container;
            if (pager != null && getView(position) != null) {
                selectedPosition = position;
                pager.measureCurrentView(getView(position));
            }
        }
    }

    public void updateViews(List<BaseDeviceRegistrationView> views) {
        this.views.clear();
        this.views.addAll(views);
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.views.size();
    }

    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public int getItemPosition(Object object) {
        int position = views.indexOf (object);

        return position == -1 ? POSITION_NONE : position;
    }

    public BaseDeviceRegistrationView getView(int position){
        return views.get(position);
    }

    @Override public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }
}
