package app.ui.filter.tone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import app.lansator.editor.share.EnhanceShareFragment;
import app.render.param.Parameter;

import com.beltevik.lansator.R;

import java.util.List;

/**
 * An abstract class for the layout which contains the tone slider, confirm and cancel buttons.
 */
public abstract class FilterPanel<T extends Parameter> extends LinearLayout {
    public LinearLayout itemContainer;
    public FilterListener listener;
    /**
     * Null until the first item click; the slider listener ignores changes until then.
     */
    public FilterItem selectedItem;
    public FilterItem pendingItem;
    public View confirmButton;
    public View cancelButton;
    public SeekBar seekBar;

    public OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Every child of itemContainer must implement FilterItem, or these casts throw
            // ClassCastException.
            selectedItem = (FilterItem) v;
            final int childCount = itemContainer.getChildCount();
            // Only the clicked child is selected and all others are deselected, so one item is
            // highlighted at a time.
            for (int i = 0; i < childCount; i += 1) {
                final View childView = itemContainer.getChildAt(i);
                final FilterItem item = (FilterItem) childView;
                if (childView == v) {
                    item.select();
                } else {
                    item.deselect();
                }
            }

            // The listener must be set before any click, because it is called without a null
            // check.
            listener.onSelected(selectedItem.getFilterControl());
        }
    };

    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Slider moves before any item is chosen are ignored.
            if(selectedItem == null) {
                return;
            }

            // normalize the filter control so that the listener does not need to care
            // about min and max values, they should just be progress values [0...1]
            final Parameter ctrl = selectedItem.getFilterControl();
            if (ctrl != null) {
                // Maps the 0..100 slider back to [0..1], e.g. 35 becomes 0.35. fromUser is not
                // checked, so the setProgress call in an item's select() also lands here.
                ctrl.setNormalized(progress / 100f);
                listener.onSelected(ctrl);
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
    };

    public OnClickListener confirmListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            // onConfirm runs before the listener is told; the listener must also be an
            // EnhanceShareFragment.ItemListener, or the cast throws.
            onConfirm();
            ((EnhanceShareFragment.ItemListener) listener).onViewHidden(FilterPanel.this);
        }
    };

    public abstract void onConfirm();

    public OnClickListener cancelListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Cancel runs onCancel first and then reports the view as hidden.
            onCancel();
            ((EnhanceShareFragment.ItemListener) listener).onViewHidden(FilterPanel.this);
        }
    };

    /**
     * No-op by default; subclasses override it when cancelling must undo changes.
     */
    public void onCancel() {
    }

    public FilterPanel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
    }

    /**
     * Finds the confirm and cancel buttons, the strength slider and the item
     * container, and attaches their listeners. It has to be called once the
     * panel's layout is inflated, before the panel starts to be used.
     */
    public void bindViews() {

        this.confirmButton = findViewById(R.id.btn_confirm);
        this.cancelButton = findViewById(R.id.btn_cancel);
        this.seekBar = (SeekBar) findViewById(R.id.sb_strength);
        this.itemContainer = (LinearLayout) findViewById(R.id.filterList);

        confirmButton.setOnClickListener(confirmListener);
        cancelButton.setOnClickListener(cancelListener);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

    }

    public abstract void setFilters(List<Parameter> filterControls);

    public void setListener(final FilterListener listener) {
        this.listener = listener;
    }

    public interface FilterListener<T extends Parameter> {
        void onSelected(T filterControl);
    }
}
