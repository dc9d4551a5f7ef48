package app.share;

import android.view.View;

/**
 * holds state values and click callbacks describing a row
 */

public class RowOptions {


    public boolean visible = false;
    public boolean showIcon = true;
    public boolean showBadge = true;
    public boolean showText = true;
    /**
     * Boolean fields use null for unset, which differs from an explicit false.
     */
    public Boolean showLogo = null;
    public boolean showDivider = true;
    public String userImageUrl = null;
    public String caption = null;
    /**
     * Int fields use -1 for unset.
     */
    public int leftIcon = -1;
    public Boolean showFindFriends = null;
    public Boolean showBack = null;
    public int rightIcon = -1;
    public Boolean showSettings = null;
    public String rightText = null;
    public int secondRightIcon = -1;
    public String title;
    /**
     * callbacks for different controls or actions
     */
    public View.OnClickListener onTitleClick = null;
    public View.OnClickListener onLeftClick = null;
    public View.OnClickListener onRightClick = null;
    public View.OnClickListener onSecondRightClick = null;

    /**
     * resets the count values
     */
    public RowOptions reset() {
        // showSettings becomes false rather than null, and rightText is kept as it was.
        rightIcon = -1;
        showSettings = false;
        secondRightIcon = -1;
        return this;
    }

    public RowOptions setRightIcon(int rightIcon) {
        this.rightIcon = rightIcon;
        // Any real icon clears the flag and the label; setRightIcon(-1) leaves both untouched.
        if (this.rightIcon != -1) {
            showSettings = false;
            rightText = null;
        }
        return this;
    }

    /**
     * @param showBack state of the back button
     * @return object itself, for chained mutations.
     */
    public RowOptions setShowBack(boolean showBack) {
        this.showBack = showBack;
        // Turning back on forces find friends off; turning it off leaves find friends as it was.
        if (showBack) {
            showFindFriends = false;
            leftIcon = -1;
        }
        return this;
    }

    /**
     * @param showFindFriends state of the find-friends button
     * @return object itself, for chained mutations.
     */
    public RowOptions setShowFindFriends(boolean showFindFriends) {
        this.showFindFriends = showFindFriends;
        // Mirror of setShowBack: setShowFindFriends(true) after setShowBack(true) leaves showBack
        // false.
        if (showFindFriends) {
            this.showBack = false;
            this.leftIcon = -1;
        }
        return this;
    }

    public RowOptions setShowLogo(boolean showLogo) {
        this.showLogo = showLogo;
        return this;
    }

    public RowOptions showBadge(boolean showBadge) {
        this.showBadge = showBadge;
        return this;
    }

    public RowOptions showIcon(boolean showIcon) {
        this.showIcon = showIcon;
        return this;
    }

    public RowOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public RowOptions caption(String caption) {
        this.caption = caption;
        return this;
    }

    public RowOptions userImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
        return this;
    }

    /** The user handle shown as the row's title, e.g. "@name". */
    public RowOptions handle(String handle) {
        this.title = handle;
        return this;
    }

    /** The toolbar's left button: this icon (a drawable id), calling the listener. */
    public RowOptions setLeftButton(int icon, View.OnClickListener listener) {
        this.leftIcon = icon;
        this.onLeftClick = listener;
        return this;
    }

    /** The toolbar's right button: this icon (a drawable id), calling the listener. */
    public RowOptions setRightButton(int icon, View.OnClickListener listener) {
        setRightIcon(icon);
        this.onRightClick = listener;
        return this;
    }

    /**
     * interface defining callbacks for this object.
     */
    public interface Callback {
        void onOptionsChanged(RowOptions options);

        /**
         * generic callback
         */
        void onFlagChanged(boolean flag);


    }
}
