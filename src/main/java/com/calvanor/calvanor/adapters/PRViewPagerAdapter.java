/*
 * Backs a ViewPager with MachineCardFlipper views, one page per card, and keeps a map from each
 * card's device id to its page index. updateViews replaces the cards and the map together, and
 * resetPages empties both along with the pager's child views. getCardOfDeviceId uses the map to
 * look up a card. Changing the current device id logs a device-selected analytics event.
 */
package com.calvanor.calvanor.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.views.MachineCardFlipper;

import java.util.ArrayList;
import java.util.List;

public class PRViewPagerAdapter extends PagerAdapter {
    private final List<MachineCardFlipper> cards = new ArrayList<>();
    private long currentDeviceId;
    /**
     * Rebuilt together with cards in updateViews and resetPages, so the stored indexes match
     * positions in cards.
     */
    private final LongSparseArray<Integer> cardIndexByDeviceId = new LongSparseArray<>();

    @Override
    public int getCount() {
        return cards.size();
    }

    public long getCurrentDeviceId() {
        return currentDeviceId;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Each page is the card view itself, which is why isViewFromObject compares by identity.
        View view = cards.get(position);
        // Only add the card if it isn't attached to a parent yet
        if((ViewGroup) view.getParent() == null)
            container.addView(view);
        return view;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // A card still in the list reports its index; a removed one returns POSITION_NONE, so the
        // pager drops its page after notifyDataSetChanged.
        int index =  cards.indexOf (object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The pager passes the view it holds, which may be gone from the list after it shrinks.
        container.removeView((View) object);
    }


    public void processCards(){
        if(cards != null && cards.size() > 0) {
            for (MachineCardFlipper card : cards) {
                card.checkAndUpdateCardUI();
            }
        }
    }

    public void updateViews(List<MachineCardFlipper> items) {
        cards.clear();
        cardIndexByDeviceId.clear();
        cards.addAll(items);

        // If two cards share a device id, the later card's index is the one kept.
        for (int i = 0; i < items.size(); i++)
            cardIndexByDeviceId.put(items.get(i).getDeviceId(), i);

        notifyDataSetChanged();
    }

    private void clearViews(ViewGroup view){
        if(view != null)
            view.removeAllViews();
    }

    public void resetPages(ViewPager viewPager){
        clearViews(viewPager);
        cards.clear();
        cardIndexByDeviceId.clear();
        setCurrentDeviceId(0);
        notifyDataSetChanged();
    }

    public Integer getCardIndexOfDeviceId(long deviceId){
        return cardIndexByDeviceId.get(deviceId);
    }

    public MachineCardFlipper getCardOfDeviceId(long deviceId){
        Integer cardIndex = getCardIndexOfDeviceId(deviceId);
        return (cardIndex != null) ? getMachineCardAt(cardIndex) : null;
    }

    /**
     * An index at or past the end is clamped to the last card, e.g. index 5 with 3 cards returns
     * the card at 2. An empty list returns null.
     */
    public MachineCardFlipper getMachineCardAt(int index){
        if(cards == null || cards.size() <= 0)
            return null;

        int count = getCount();
        return index >= count ? cards.get(count - 1) : cards.get(index);
    }

    public void setCurrentDeviceId(long currentDeviceId) {
        // Only an actual change of id logs the event, so repeated calls with the same id log
        // nothing.
        if(this.currentDeviceId != currentDeviceId){
            this.currentDeviceId = currentDeviceId;
            FlurryManager.logEventWithLayout("EVENT_DEVICE_SELECTED", "classic");
        }
    }

    @Override
    public float getPageWidth(int position){
        return 1f;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return "CalvaNor";
    }
}
