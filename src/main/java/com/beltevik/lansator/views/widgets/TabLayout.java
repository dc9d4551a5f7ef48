package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs of equal width, each an icon over a text (or a custom view that holds
 * android.R.id.icon and android.R.id.text1), with a line under the selected one. The own tab view
 * sizes its icon and text as the custom tab layouts do (28dp, 10sp), so both fit the bar.
 */
public class TabLayout extends LinearLayout {

    public interface TabListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static class Tab {
        public Drawable icon;
        public CharSequence text;
        public int position = -1;
        public View customView;
        public TabLayout parent;
        LinearLayout view;
        private CharSequence contentDescription;

        public void setCustomView(int layoutId) {
            customView = LayoutInflater.from(parent.getContext()).inflate(layoutId, view, false);
            view.removeAllViews();
            view.addView(customView);
            updateView();
        }

        public void setText(CharSequence text) {
            this.text = text;
            updateView();
        }

        public void setContentDescription(int resId) {
            contentDescription = parent.getContext().getText(resId);
            view.setContentDescription(contentDescription);
        }

        public void select() {
            parent.selectTab(this);
        }

        public boolean isSelected() {
            return parent.selectedTab == this;
        }

        /** Shows the tab's icon, text and selected state in its view. */
        public void updateView() {
            View holder = customView != null ? customView : view;
            ImageView iconView = holder.findViewById(android.R.id.icon);
            TextView textView = holder.findViewById(android.R.id.text1);
            if (iconView != null) {
                iconView.setImageDrawable(icon);
                iconView.setVisibility(icon == null ? GONE : VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(text == null ? GONE : VISIBLE);
                if (parent.textColors != null) {
                    textView.setTextColor(parent.textColors);
                }
            }
            view.setSelected(isSelected());
            view.setContentDescription(contentDescription != null ? contentDescription : text);
        }
    }

    public final List<Tab> tabs = new ArrayList<Tab>();
    public final List<TabListener> listeners = new ArrayList<TabListener>();
    public Tab selectedTab;
    public ColorStateList textColors;
    private final Paint indicatorPaint = new Paint();
    private int indicatorHeight;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        indicatorHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)) {
            indicatorPaint.setColor(value.data);
        }
    }

    public Tab newTab() {
        Tab tab = new Tab();
        tab.parent = this;
        tab.view = new LinearLayout(getContext());
        tab.view.setOrientation(VERTICAL);
        tab.view.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(getContext());
        icon.setId(android.R.id.icon);
        TextView text = new TextView(getContext());
        text.setId(android.R.id.text1);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        int iconSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics()));
        tab.view.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        tab.view.addView(text);
        return tab;
    }

    public void addTab(final Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        tab.view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tab.select();
            }
        });
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        tab.updateView();
        if (selectedTab == null) {
            selectTab(tab);
        }
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public int getTabCount() {
        return tabs.size();
    }

    public int getSelectedTabPosition() {
        return selectedTab != null ? selectedTab.position : -1;
    }

    public void addOnTabSelectedListener(TabListener listener) {
        listeners.add(listener);
    }

    public void addTabListener(TabListener listener) {
        addOnTabSelectedListener(listener);
    }

    public void selectTab(Tab tab) {
        Tab old = selectedTab;
        if (old == tab) {
            for (TabListener listener : new ArrayList<TabListener>(listeners)) {
                listener.onTabReselected(tab);
            }
            return;
        }
        selectedTab = tab;
        if (old != null) {
            old.updateView();
            for (TabListener listener : new ArrayList<TabListener>(listeners)) {
                listener.onTabUnselected(old);
            }
        }
        tab.updateView();
        invalidate();
        for (TabListener listener : new ArrayList<TabListener>(listeners)) {
            listener.onTabSelected(tab);
        }
    }

    /** Moves the indicator under the tab at position (offset toward the next one), without selecting it. */
    public void setScrollPosition(int position, float offset, boolean updateSelectedText) {
        scrollPosition = position + offset;
        invalidate();
    }

    private float scrollPosition = -1;

    public void setSelectedTabIndicatorHeight(int height) {
        indicatorHeight = height;
        invalidate();
    }

    public void setSelectedTabIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setTabTextColors(int normalColor, int selectedColor) {
        textColors = new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{selectedColor, normalColor});
        for (Tab tab : tabs) {
            tab.updateView();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabs.isEmpty() || indicatorHeight <= 0) {
            return;
        }
        float position = scrollPosition >= 0 ? scrollPosition : getSelectedTabPosition();
        if (position < 0) {
            return;
        }
        float width = (float) getWidth() / tabs.size();
        canvas.drawRect(position * width, getHeight() - indicatorHeight, (position + 1) * width, getHeight(), indicatorPaint);
    }
}
