/*
 * Renders a conversation's messages in a list with six row layouts, chosen per message by its
 * MessType id. getView returns a recycled row untouched while afterAnimation is false; otherwise
 * it inflates a layout for the type when needed and binds it. Information rows format a string
 * resource, upload rows show a thumbnail, a progress bar and a cancel button, and text rows set
 * linked text. Incoming rows add a relative date, the sender's display name and avatar, and
 * lansator rows bind a FeedItem into a FeedImageView after creating its cache directory. Sender
 * names and thumbnails come from the list passed to setParticipants, falling back to
 * AppController's user cache.
 */
package com.beltevik.lansator.messaging;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.GlobalConstants;
import com.beltevik.lansator.PutFileListener;
import com.beltevik.lansator.R;
import com.beltevik.lansator.data.Message;
import com.beltevik.lansator.feed.FeedImageView;
import com.beltevik.lansator.feed.FeedItem;
import com.beltevik.lansator.feed.FeedProfileImageView;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.helpers.CustomDateUtils;
import com.beltevik.lansator.helpers.HashTags;
import com.beltevik.lansator.helpers.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

    /**
     * Gates the debug logs in checkAndStartLansator.
     */
    public static final Boolean VERBOSE = false;
    /**
     * While false, getView hands back any non-null convertView without binding it.
     */
    private boolean afterAnimation = false;

    Activity context;
    private LayoutInflater layoutInflater;
    /**
     * Held by reference; upload rows remove their own message from it and refresh the list.
     */
    List<Message> messages;
    HashTags hashTags;
    private ArrayList<FeedUserItem> participants;

    public MessageAdapter(Activity _context, List<Message> messages) {
        this.context = _context;
        this.layoutInflater = context.getLayoutInflater();
        this.messages = messages;
        hashTags = new HashTags();
    }

    /**
     * Only checks files and returns a flag, starting nothing: true when
     * cacheDir/<id>/lansator_h264_<thumbSlice>.mp4 exists with the expected length and, for items
     * with tweens, the tweening data file exists too. For thumb slice 3 the file checked is
     * lansator_h264_3.mp4.
     */
    private boolean checkAndStartLansator(final FeedItem fyItem ) {
        boolean lansator_is_ready = true;

        final File cacheDir =
                AppController.getInstance().getApplicationContext().getCacheDir();
        final File lansatorDir =
                new File(cacheDir + "/" + fyItem.getId());

        File sliceFile = new File(lansatorDir, "lansator_h264_" + fyItem.getMagic().getThumbSlice() + ".mp4");
        // Comparing the byte length with getSliceLength makes a slice file of any other size count
        // as not ready.
        if(sliceFile.exists() && sliceFile.length() == fyItem.getSliceLength(fyItem.getMagic().getThumbSlice())) {
            if( VERBOSE ) DLog.d("FeedListAdapter", "Slice file exist for lansatorId: " + fyItem.getId());

            if(fyItem.getMagic().hasTweens()) {
                File tweenFile = new File(lansatorDir, GlobalConstants.g_TWEENING_DATA_FILE);
                if (tweenFile.exists()) {
                    if( VERBOSE ) DLog.d("FeedListAdapter", "checkAndStartLansator - starting processing for lansatorId: " + fyItem.getId());

                } else
                    lansator_is_ready = false;
            }
        }
        else {
            lansator_is_ready = false;
        }

        return lansator_is_ready;
    }

    /**
     * Lookup order: the first participant whose user name matches wins, then the cached user, then
     * the user name itself. For example, "anna", found in neither, is shown as "anna".
     */
    private String getDisplayNameFromParticipants(String username)
    {
        String displayName = username;

        if ( participants != null && participants.size() > 0 ) {
            for ( FeedUserItem participant : participants ) {
                if (participant.getUserName().equals(username)) {
                    displayName = participant.getDisplayName();
                    return displayName;
                }
            }
        }

        // if it wasn't part of the participants in the table then check cache
        AppController appController = AppController.getInstance();
        FeedUserItem userFyItem = appController.getCachedUsers().getUser(username);
        if ( userFyItem != null ) {
            displayName = userFyItem.getDisplayName();
        }

        return displayName;
    }

    /**
     * Same lookup order as the display name, but the fallback is null when the user is found
     * nowhere.
     */
    private String getThumbFromParticipants(String username)
    {
        String userThumb = null;

        if ( participants != null && participants.size() > 0 ) {
            for ( FeedUserItem participant : participants ) {
                if ( participant.getUserName().equals(username)) {
                    userThumb = participant.getThumb();
                    return userThumb;
                }
            }
        }

        // if it wasn't part of the participants in the table then check cache
        AppController appController = AppController.getInstance();
        FeedUserItem userFyItem = appController.getCachedUsers().getUser(username);
        if ( userFyItem != null ) {
            userThumb = userFyItem.getThumb();
        }

        return userThumb;
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns MessType ids, which must lie in 0..5 because a ListView requires
        // each type value to be below this count.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getMessType().getId();
    }

    public boolean isAfterAnimation() {
        return afterAnimation;
    }

    public void setAfterAnimation(boolean afterAnimation) {
        this.afterAnimation = afterAnimation;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row returned here still shows whatever it was last bound with, until
        // setAfterAnimation(true) is called.
        if (!isAfterAnimation() && convertView != null) return convertView;

        int type = getItemViewType(position);
        // A type id that matches no MessType is rendered as INFORMATION.
        MessType mType = MessType.INFORMATION;
        for (MessType tt: MessType.values()) {
            if (type == tt.getId()) {
                mType = tt;
                break;
            }
        }
        Log.d("MessageAdapter", "getView " + position + "  " + mType);
        // A recycled convertView already has this type's layout, because the list recycles rows
        // separately per view type, so only new rows need inflating.
        if (convertView == null) {
            int layout = 0;
            switch (mType) {
                case LANSATOR_INCOMING:
                    layout = R.layout.message_left_lansator;
                    break;
                case LANSATOR_OUTGOING:
                    layout = R.layout.message_right_lansator;
                    break;
                case DIRECTION_INCOMING:
                    layout = R.layout.message_left_direction;
                    break;
                case DIRECTION_OUTGOING:
                    layout = R.layout.message_right_direction;
                    break;
                case INFORMATION:
                    layout = R.layout.message_information;
                    break;
                case LANSATOR_UPLOAD:
                    layout = R.layout.message_uploading;
                    break;

            }

            long c1 = System.currentTimeMillis();
            convertView = layoutInflater.inflate(layout, parent, false);
        }

        final Message message = messages.get(position);
        if (mType == MessType.INFORMATION) {
            TextView infoText = ViewHolder.get(convertView, R.id.infoText);
            // The resource string's placeholders are filled with getU, and with getK for added and
            // kicked; any other message type leaves infoText with its previous text.
            switch (message.getMessageType()) {
                case ADDED_TO_CONVERSATION:
                    String mess = (AppController.getInstance().getApplicationContext().getResources().getString(R.string.added_to_conversation));
                    mess = String.format(mess, message.getU(), message.getK());
                    infoText.setText(mess);
                    break;
                case LEFT_CONVERSATION:
                    String mess2 = (AppController.getInstance().getApplicationContext().getResources().getString(R.string.left_conversation));
                    mess2 = String.format(mess2, message.getU());
                    infoText.setText(mess2);
                    break;
                case KICKED_FROM_CONVERSATION:
                    String mess3 = (AppController.getInstance().getApplicationContext().getResources().getString(R.string.kicked_from_conversation));
                    mess3 = String.format(mess3, message.getU(), message.getK());
                    infoText.setText(mess3);
                    break;

            }
            return convertView;

        } else if (mType == MessType.LANSATOR_UPLOAD) {
            Log.d("getView", "LANSATOR_UPLOAD");
            ImageView thumb = ViewHolder.get(convertView, R.id.message_uplmsg_listImageSquare);
            View close = ViewHolder.get(convertView, R.id.message_uplmsg_close);
            final ProgressBar progress = ViewHolder.get(convertView, R.id.message_uplmsg_progress);

            // If the file cannot be decoded the bitmap is null and the thumbnail keeps its current
            // image.
            Bitmap bitmap = BitmapFactory.decodeFile(message.getThumb());
            if (bitmap != null) {
                thumb.setImageBitmap(bitmap);
            }

            // Cancelling stops the upload, removes the message from the shared list and refreshes,
            // so the row disappears.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    message.getUploadLansatorTask().stopUpload();
                    messages.remove(message);
                    notifyDataSetChanged();
                }
            });

            // Local listener captures this row's progress bar and message; onResponse does
            // nothing.
            class MyPutFileListener implements PutFileListener {

                @Override
                public void onResponse(String response) {
                }

                @Override
                public void onProgress(long transferredBytes, long totalSize) {
                    // The maximum is reset on every call, so 250000 of 1000000 transferred bytes
                    // fills a quarter of the bar.
                    progress.setMax((int) totalSize);
                    progress.setProgress((int) transferredBytes);
                }

                @Override
                public void finishedUploadWithResult(boolean b) {
                    // The message is removed whatever the result b is, so a failed upload also
                    // drops its row.
                    messages.remove(message);
                    notifyDataSetChanged();

                }
            }

            MyPutFileListener myPutFileListener = new MyPutFileListener();
            // A new listener is handed to the task each time this row is bound.
            message.getUploadLansatorTask().setPutFileListener(myPutFileListener);
            return convertView;


        } else if (mType == MessType.DIRECTION_OUTGOING) {
            // Outgoing text rows return here, without a sender, date or lansator binding.
            TextView text = ViewHolder.get(convertView, R.id.dirText);
            text.setText(message.getTextBody());
            hashTags.setLinks(text);
            return convertView;

        } else if (mType == MessType.DIRECTION_INCOMING) {
            // Unlike outgoing text, incoming text continues below to bind the date, sender name
            // and avatar.
            TextView text = ViewHolder.get(convertView, R.id.dirText);
            text.setText(message.getTextBody());
            hashTags.setLinks(text);
        }

        if (mType == MessType.LANSATOR_INCOMING || mType == MessType.DIRECTION_INCOMING) {
            TextView dateText = ViewHolder.get(convertView, R.id.listDate);
            // getDate holds seconds as a string; it is multiplied by 1000 to milliseconds, so
            // "120" becomes 120000, and a non-numeric value makes Long.valueOf throw
            // NumberFormatException.
            long seconds = Long.valueOf(message.getDate()) * 1000;
            CharSequence relativeDate =
                    CustomDateUtils.getRelativeTimeSpanString(
                            seconds,
                            System.currentTimeMillis(),
                            1L,
                            1,
                            this.context
                    );
            dateText.setText(relativeDate);

            TextView nameText = ViewHolder.get(convertView,
                    R.id.listuserTxt);
            // Carries the sender's user name and resolved display name, and is stored below as the
            // avatar view's tag.
            FeedUserItem users = new FeedUserItem();
            users.setUserName(message.getSender());
            users.setDisplayName(getDisplayNameFromParticipants(users.getUserName()));
            nameText.setText(users.getDisplayName());

            FeedProfileImageView profImg = ViewHolder.get(convertView,
                    R.id.listUserImage);
            // The thumbnail is null when the sender is neither a participant nor cached, and is
            // passed to setImageUrl unchanged.
            profImg.setImageUrl(getThumbFromParticipants(message.getSender()));
            profImg.setTag(users);


        }

        // Looked up for every type that reaches this point, but only lansator rows bind it.
        final FeedImageView lansator = ViewHolder.get(convertView, R.id.lansator);
        // Incoming text rows also reach this point but skip the lansator binding.
        if (mType == MessType.LANSATOR_INCOMING || mType == MessType.LANSATOR_OUTGOING) {
            final FeedItem item = message.getFeedItem();

            lansator.setSquare(true);

            final File cacheDir =
                    AppController.getInstance().getApplicationContext().getCacheDir();
            final File lansatorDir =
                    new File(cacheDir + "/" + item.getId());
            // Creates cacheDir/<id> if it is missing before the item is bound; a false result, as
            // when it already exists, is ignored.
            lansatorDir.mkdirs();
            lansator.setItem(item);

        }
        return convertView;

    }

    /**
     * Stored by reference without a refresh, so only rows bound afterwards use the new
     * participants.
     */
    public void setParticipants(ArrayList<FeedUserItem> participants) {
        this.participants = participants;
    }
}
