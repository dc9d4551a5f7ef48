/*
 * Edit form for a GalleryItem passed as the "galleryItem" serialized argument: onCreateView fills
 * the name, description, public switch and cover from it, and the action button writes the edited
 * values back, passes the item to onActionBtnClicked and goes back. A cover photo can come from
 * the camera or the picker; onActivityResult stores a bitmap and a file path for it, and
 * updateCoverLayout shows it and hides both picker buttons. Once a cover exists, the photo text
 * toggles those buttons.
 */
package com.beltevik.lansator.explore;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.beltevik.lansator.ComponentUtils;
import com.beltevik.lansator.GalleryItem;
import com.beltevik.lansator.LatoEditText;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.feed.VolleyImageView;

import java.io.ByteArrayOutputStream;

public class GalleryFragment extends Fragment {

    private static final String TAG = "GalleryFragment";

    /**
     * Read from the arguments and dereferenced without a null check, so the arguments must carry
     * it.
     */
    private GalleryItem gallery;

    /**
     * Request codes that let onActivityResult tell camera results from picker results.
     */
    private static final int CAPTURE_IMAGE = 1;
    private static final int PICK_IMAGE = 2;
    private View view;
    private boolean isNewGallery = false;
    /**
     * These view fields belong to this instance. Each onCreateView rebinds them to the newest
     * layout.
     */
    private TextView photoTextView;
    private ImageView capturePicture;
    private ImageView pickPicture;
    /**
     * Null until an image result arrives; while null, tapping the photo text does nothing.
     */
    private Bitmap coverBitmap;
    /**
     * Copied into the item on save only when set, so an untouched cover keeps the item's own path.
     */
    private String filePath;
    private com.beltevik.lansator.feed.VolleyImageView cover;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            gallery = (GalleryItem) bundle.getSerializable("galleryItem");
            Log.d(TAG, "onCreateView gallery= " + gallery);
        }

        view = inflater.inflate(R.layout.gallery_view, container, false);
        final TextView title = (TextView) view.findViewById(R.id.title);
        final View closeBtn = (View) view.findViewById(R.id.closeBtn);
        final LatoEditText gname = (LatoEditText) view.findViewById(R.id.name);
        final LatoEditText description = (LatoEditText) view.findViewById(R.id.description);
        final TextView actionBtn = (TextView) view.findViewById(R.id.action);
        final Switch publicSwitch = (Switch) view.findViewById(R.id.publicSwitch);
        photoTextView = (TextView) view.findViewById(R.id.photo_action);
        capturePicture = (ImageView) view.findViewById(R.id.take_picture);
        pickPicture = (ImageView) view.findViewById(R.id.gallery_picture);
        cover = (com.beltevik.lansator.feed.VolleyImageView) view.findViewById(R.id.cover);

        // The flag must be set before the view is created; otherwise the layout's own labels stay.
        if (isNewGallery) {
            title.setText(getString(R.string.m_CREATE_GALLERY));
            actionBtn.setText(getString(R.string.m_CREATE).toLowerCase());
        }

        gname.setText(gallery.getTitle());
        description.setText(gallery.getDescription());
        // Single-line mode makes Enter fire the Done IME action instead of adding a newline, while
        // turning off horizontal scrolling lets the text wrap across the 10 lines of height.
        description.setSingleLine(true);
        description.setLines(10);
        description.setHorizontallyScrolling(false);
        description.setImeActionLabel(getString(R.string.m_DONE), 0);
        publicSwitch.setChecked(gallery.isCategoryPublic());
        cover.setImageUrl(gallery.getThumb());

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComponentUtils.hideSoftKeyboard(getActivity());
                // onResume hides the tab action bar, so closing shows it again before going back.
                getActivity().getActionBar().show();
                getActivity().onBackPressed();
            }
        });

        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gallery.setCategoryPublic(publicSwitch.isChecked());
                gallery.setTitle(gname.getText().toString());
                gallery.setDescription(description.getText().toString());
                if (filePath != null) {
                    gallery.setFilePath(filePath);
                }

                onActionBtnClicked(gallery);
                // The fragment backs out right after the hook, so any saving has to happen inside
                // onActionBtnClicked.
                getActivity().onBackPressed();
            }
        });

        capturePicture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                captureImageIntent();
            }
        });

        pickPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImageIntent();
            }
        });

        photoTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                photoTextClicked();
            }
        });

        return view;
    }

    private void captureImageIntent() {
        // No output URI is given, so the camera returns only a small bitmap in the "data" extra.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, CAPTURE_IMAGE);
    }

    private void pickImageIntent() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, PICK_IMAGE);
    }

    private void photoTextClicked() {
        if (coverBitmap != null) {
            // Hidden buttons mean a cover is already set; showing them turns the text into Cancel,
            // and a second tap hides them again.
            if (View.GONE == capturePicture.getVisibility()) {
                photoTextView.setText(R.string.m_CANCEL);
                setButtonsVisibility(true);
            } else {
                photoTextView.setText(R.string.m_UPDATE_COVER_PHOTO);
                setButtonsVisibility(false);
            }
        }
    }

    private void setButtonsVisibility(boolean visibility) {
        capturePicture.setVisibility(visibility ? View.VISIBLE : View.GONE);
        pickPicture.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        TabActivity.actionBar.hide();
    }

    /**
     * Does nothing here; a subclass can override it to act on the edited item before the fragment
     * backs out.
     */
    protected void onActionBtnClicked(GalleryItem gallery) {

    }

    public boolean isNewGallery() {
        return isNewGallery;
    }

    public void setIsNewGallery(boolean isNewGallery) {
        this.isNewGallery = isNewGallery;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
            // The camera bitmap is inserted into MediaStore to get a content URI, whose file path
            // becomes filePath.
            coverBitmap = (Bitmap) data.getExtras().get("data");
            Uri tempUri = getImageUri(getActivity(), coverBitmap);
            if (tempUri != null) {
                filePath = getRealPathFromURI(tempUri);
            }
        } else if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {
                MediaStore.Images.Media.DATA
            };

            // The picked URI resolves to a path via its DATA column and the file is decoded; if
            // that works, the bitmap is inserted into MediaStore again and filePath switches to
            // the new copy.
            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            filePath = cursor.getString(columnIndex);
            cursor.close();

            Bitmap yourSelectedImage = filePath != null ? BitmapFactory.decodeFile(filePath) : null;
            if (yourSelectedImage != null) {
                coverBitmap = yourSelectedImage;
                Uri tempUri = getImageUri(getActivity(), coverBitmap);
                if (tempUri != null) {
                    filePath = getRealPathFromURI(tempUri);
                }
            }
        }

        // Runs for every result, including a cancel, but changes the views only when a cover
        // bitmap exists.
        updateCoverLayout();
    }

    private void updateCoverLayout() {

        if (coverBitmap != null) {
            cover.setImageBitmap(coverBitmap);
            photoTextView.setText(R.string.m_UPDATE_COVER_PHOTO);
            setButtonsVisibility(false);
        }
    }

    /**
     * Adds the bitmap to the shared image store and returns the new entry's content URI, or null.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Inserted with an empty title. The returned string is a content URI, or null when the
        // insert fails.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "", null);
        return path == null ? null : Uri.parse(path);
    }

    /**
     * Returns the DATA column, the file path behind a MediaStore entry, from the first row of the
     * query; the cursor must have a row and is closed before returning.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }
}
