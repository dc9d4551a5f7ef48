/*
 * Lets the user edit a lansator's description, public or private visibility and location, then
 * sends the edit and leaves the screen. onCreateView reads a LansatorDescriptor from the arguments
 * and fills the views from it. It ends with handleLocationUI, which copies the descriptor's
 * address and coordinates into working fields. Location choices from the options dialog, the place
 * picker result or onLocationSelected change only those fields and refresh the shown name. Saving
 * runs updateInfo, which sends the fields through the app's data service, writes them into the
 * descriptor, calls the afterUpdating hook and pops the back stack.
 */
package com.beltevik.lansator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.data.LocationInfo;
import com.beltevik.lansator.feed.VolleyImageView;
import com.beltevik.lansator.location.LansatorLocationService;
import com.beltevik.lansator.location.NearbyLocationsFragment;
import com.beltevik.lansator.util.ComponentUtils;
import com.beltevik.lansator.util.LocationUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONException;
import org.json.JSONObject;

import fi.foyt.foursquare.api.entities.CompactVenue;

/**This class is used to edit the status of the lansator including
 * the description of the lansator and its location
 */
public class EditFragment extends Fragment {
    static final String TAG = EditFragment.class.getSimpleName();
    /**
     * Request code that onActivityResult matches to recognise the place picker's result; results
     * with any other code are ignored there.
     */
    private static final int PLACE_PICKER_REQUEST = 46572;
    String DEBUG_TAG = "EditFragment";
    ImageView changeIcon;
    LatoTextView changeLocation;
    TextView locationName;
    LansatorDescriptor lansatorDescriptor;
    /**
     * Mirrors the public switch; onCreateView replaces this default with the inverse of the
     * descriptor's isPrivate.
     */
    boolean isPublic = true;
    /**
     * Captured in onCreateView so that refreshLocationName can post to the UI thread through it.
     */
    Activity activity;
    private final boolean VERBOSE = false;
    private View view;
    private EditText descriptionView;
    private View saveBtn;
    /**
     * location, address, lat and lng hold the pending, unsaved location. null means the lansator has
     * none. updateInfo sends nulls as empty strings.
     */
    private LocationInfo location;
    private Double lng;
    private Double lat;
    String address;

    /**
     * True only when a pending latitude is set and is not exactly 0, so a place at latitude 0
     * counts as no location and the options dialog then asks for a fresh fix instead.
     */
    final boolean lansatorHasLocations() {
        return lat != null && lat != 0;
    }

    /**
     * Reads the service's latest fix and stops its updates whether or not a fix came. With a fix
     * it opens the place picker around it. If Google Play services is missing or needs repair, it
     * falls back to NearbyLocationsFragment with the coordinates as arguments. With no fix it only
     * shows the gps_on_failed toast.
     */
    final void getPositionAndGoToLocations(final LansatorLocationService locationService)  {
        LocationInfo locationInfo = locationService.getCurrentLocation();
        locationService.stopLocationUpdates();
        if(locationInfo != null) {
            LatLng latLng = new LatLng(
                    locationInfo.getLatitude(),
                    locationInfo.getLongitude()
            );
            // The bounds come from LocationUtils.toBounds with the fix and 500 as its size
            // argument, and are handed to the picker builder.
            LatLngBounds bounds = LocationUtils.toBounds(latLng, 500);
            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

            builder.a(bounds);

            try {
                // Start the Intent by requesting a result,
                // identified by a request code.
                startActivityForResult(builder.a(getActivity()), PLACE_PICKER_REQUEST);

            } catch (GooglePlayServicesRepairableException
                    | GooglePlayServicesNotAvailableException e) {
                DLog.e(TAG, e.getMessage());
                e.printStackTrace();

                // The coordinates go as strings under "latitude" and "longitude"; for example,
                // 48.2 becomes "48.2".
                Bundle bundle = new Bundle();
                bundle.putString("latitude",
                        String.valueOf(locationInfo.getLatitude()));
                bundle.putString("longitude",
                        String.valueOf(locationInfo.getLongitude()));
                Fragment f = new NearbyLocationsFragment();
                f.setArguments(bundle);
                // The nearby list is shown through ComponentUtils.transactionToFragment under the
                // tag "locations".
                ComponentUtils.transactionToFragment(f, getActivity(), "locations");

            }

        } else {
            // Uses the application context, so the toast does not depend on this fragment's
            // activity.
            Toast.makeText(
                    AppController.getInstance().getApplicationContext(),
                    getString(R.string.gps_on_failed),
                    Toast.LENGTH_SHORT
            ).show();
        }

    }

    /**
     * Copies the descriptor's location into the working fields. Choices then change only those
     * fields until updateInfo writes back. Requires lansatorDescriptor and activity to be set first.
     */
    private void handleLocationUI(final View view) {
        locationName = (TextView) view.findViewById(R.id.location_name);
        address = lansatorDescriptor.getAddress();
        lat = lansatorDescriptor.getLatitude();
        lng = lansatorDescriptor.getLongitude();
        // Shows the copied address at once, or the default text when there is none.
        refreshLocationName();

        changeIcon = (ImageView) view.findViewById(R.id.location_icon);
        // The icon and the change text both open the same options dialog.
        changeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationOptions();
            }
        });

        changeLocation = (LatoTextView) view.findViewById(R.id.location_change);
        changeLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationOptions();
            }
        });
    }

    /**
     * Posts through runOnUiThread, so it may be called from any thread, but it needs activity and
     * locationName to be set first. A null or empty address shows no_location_default, as after
     * clearing the location.
     */
    private void refreshLocationName() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (address != null && !address.isEmpty()) {
                    locationName.setText(address);
                } else {
                    locationName.setText(getString(R.string.no_location_default));
                }
            }
        });
    }

    /**
     * Builds a dialog with three actions: close, clear the location, or choose a nearby place.
     * Choosing either requests a new fix first or opens the place picker around the descriptor's
     * stored coordinates.
     */
    final void showLocationOptions() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_location_options);
        dialog.setCancelable(true);

        // The mask equals the flags, so only these two bits are switched on. FLAG_NOT_FOCUSABLE
        // keeps the dialog from taking input focus, and FLAG_WATCH_OUTSIDE_TOUCH lets its window
        // receive touches outside it.
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                , WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );

        View dialogCloseButton =
                dialog.findViewById(R.id.location_options_close);

        View dontUseLocationButton =
                dialog.findViewById(R.id.dont_use_location);

        View nearbyLocationsButton =
                dialog.findViewById(R.id.nearby_locations);

        dialogCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing leaves the pending location unchanged.
                dialog.cancel();
            }
        });

        dontUseLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes null as the venue; when toLocationInfo gives null for it,
                // onLocationSelected clears address, lat and lng, so the next save sends empty
                // strings.
                onLocationSelected(null);
                dialog.dismiss();
            }
        });

        nearbyLocationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // With no stored location, a new fix is requested and read 1000 ms later. A fix
                // slower than that ends in the gps_on_failed message. If the fragment has left its
                // activity by then, the updates are only stopped.
                if(!lansatorHasLocations()) {
                    final LansatorLocationService locationService = new LansatorLocationService();
                    locationService.startLocationUpdates(getActivity());
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                locationService.stopLocationUpdates();
                                return;
                            }
                            getPositionAndGoToLocations(locationService);
                        }
                    }, 1000);
                } else {
                    // The picker here is centred on the descriptor's saved coordinates, not on any
                    // pending location chosen since the screen opened.
                    LatLng latLng = new LatLng(
                            lansatorDescriptor.getLatitude(),
                            lansatorDescriptor.getLongitude()
                    );
                    LatLngBounds bounds = LocationUtils.toBounds(latLng, 500);
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

                    builder.a(bounds);

                    try {
                        // Start the Intent by requesting a result,
                        // identified by a request code.
                        startActivityForResult(builder.a(getActivity()), PLACE_PICKER_REQUEST);

                    } catch (GooglePlayServicesRepairableException
                            | GooglePlayServicesNotAvailableException e) {
                        // Same fallback as in getPositionAndGoToLocations, but with the
                        // descriptor's coordinates.
                        DLog.e(TAG, e.getMessage());
                        e.printStackTrace();

                        Bundle bundle = new Bundle();
                        bundle.putString("latitude",
                                String.valueOf(lansatorDescriptor.getLatitude()));
                        bundle.putString("longitude",
                                String.valueOf(lansatorDescriptor.getLongitude()));
                        Fragment f = new NearbyLocationsFragment();
                        f.setArguments(bundle);
                        ComponentUtils.transactionToFragment(f, getActivity(), "locations");

                    }
                }
            }
        });

        dialog.show();

        // After showing, the window is pinned to the bottom, stretched to full width and given a
        // height that fits its content. copyFrom keeps the window's other attributes, such as the
        // flags set above.
        WindowManager.LayoutParams manager = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM); // call this on the window, not on the view
        manager.copyFrom(window.getAttributes());
        manager.width = WindowManager.LayoutParams.MATCH_PARENT;
        manager.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(manager);
    }

    /**
     * Sends the edit, then updates the local descriptor and leaves without waiting for the reply;
     * the server's answer is never applied locally, but a failed or rejected edit shows a message
     * when it comes. Visibility goes as "1" or "0". A missing address is sent as "" but stored
     * locally as "-".
     */
    final void updateInfo() {
        // The descriptor's id names the lansator; every other value comes from the pending fields.
        // For example, lat 59.9 goes as "59.9" and a cleared lat as "".
        AppController.getInstance().getDataService().editLansator(
                lansatorDescriptor.lansatorId,
                descriptionView.getText().toString(),
                isPublic ? "1" : "0",
                address != null ? address : "",
                lat != null ? lat.toString() : "",
                lng != null ? lng.toString() : "",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                // A success value of 0 or less shows the error toast, and a
                                // positive one is silent. A missing or non-numeric success key, or
                                // a body that is not JSON, throws JSONException, which is only
                                // logged.
                                if (jsonResponse.getInt("success") <= 0) {
                                    Toast.makeText(AppController.getInstance().getApplicationContext(),
                                            R.string.m_SOMETHING_WENT_WRONG, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                DLog.printErrorWithStackTrace(e);
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures also show the toast; the local descriptor,
                        // already changed below, is not rolled back.
                        Toast.makeText(AppController.getInstance().getApplicationContext(),
                                R.string.m_SOMETHING_WENT_WRONG, Toast.LENGTH_SHORT).show();
                    }
                }
        );

        // update descriptor for display
        lansatorDescriptor.isPrivate = !isPublic;
        lansatorDescriptor.status = descriptionView.getText().toString();
        if (address != null) {
            lansatorDescriptor.setAddress(address);
        } else {
            lansatorDescriptor.setAddress("-");
        }

        AppController.getInstance().setCommentsChanged(true);

        // Subclasses receive the modified descriptor before the fragment leaves the back stack.
        afterUpdating(lansatorDescriptor);

        // remove keyboard
        ComponentUtils.hideSoftKeyboard(getActivity());

        // popBackStack is queued rather than run at once, unlike the back button's
        // popBackStackImmediate.
        getFragmentManager().popBackStack();
    }

    /**
     * Empty hook called by updateInfo with the already changed descriptor, before the server has
     * answered.
     */
    protected void afterUpdating(final LansatorDescriptor updatedDescriptor) {
        // Override in extending classes
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PLACE_PICKER_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // Only an OK result is read, so a cancelled picker keeps the pending location.
                    // The place's address and coordinates are taken as they come, without the zero
                    // or null checks that onLocationSelected makes.
                    Place place = PlacePicker.a(data, getActivity());
                    location = LocationUtils.toLocationInfo(place);
                    address = location.getAddress();
                    lat = location.getLatitude();
                    lng = location.getLongitude();
                    refreshLocationName();
                }
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        activity = getActivity();
        view = inflater.inflate(R.layout.fragment_edit, container, false);

        // The "LansatorDescriptor" argument is required. Without arguments lansatorDescriptor stays null
        // and the thumb access below throws NullPointerException.
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getString("id");
            lansatorDescriptor = (LansatorDescriptor) bundle.getSerializable("LansatorDescriptor");
        }

        View back = view.findViewById(R.id.edit_back);
        saveBtn = view.findViewById(R.id.editSaveBtn);

        VolleyImageView preview = (VolleyImageView) view.findViewById(R.id.lansator_preview);
        // The thumbnail is optional; without it the preview keeps whatever its layout shows.
        if (lansatorDescriptor.thumb != null) {
            preview.setImageBitmap(lansatorDescriptor.thumb.bitmap);
        }

        descriptionView = (EditText) view.findViewById(R.id.edit_description);
        final TextView remainingView = (TextView) view.findViewById(R.id.remaining_chars);
        descriptionView.setText(lansatorDescriptor.status);
        // The counter shows the configured maximum minus the current length; for example, with a
        // maximum of 140 and a 25-character status it shows 115.
        remainingView.setText(String.format(getResources().getString(R.string.characters_left_string),
                getResources().getInteger(R.integer.max_lansator_description_length) - descriptionView.getText().length()));
        // Single-line mode keeps Enter from adding a newline. setLines(10) sizes the box to ten
        // lines, and turning horizontal scrolling off lets the text wrap inside it.
        descriptionView.setSingleLine(true);
        descriptionView.setLines(10);
        descriptionView.setHorizontallyScrolling(false);
        descriptionView.setImeActionLabel(getString(R.string.done), EditorInfo.IME_ACTION_UNSPECIFIED);
        descriptionView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Recomputes the counter after every edit with the same formula as the initial
                // text.
                if (remainingView != null) {
                    remainingView.setText(String.format(getResources().getString(R.string.characters_left_string),
                            getResources().getInteger(R.integer.max_lansator_description_length) - editable.length()));
                }
            }
        });

        ComponentUtils.setTextColors(getActivity(), descriptionView, false);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Leaves without saving; nothing from this screen is written to the descriptor or
                // sent.
                getFragmentManager().popBackStackImmediate();
            }
        });

        Switch isPublicSwitch = (Switch) view.findViewById(R.id.switchPublic);
        // The switch starts as the inverse of isPrivate, and its listener only updates isPublic;
        // the descriptor changes only when updateInfo runs.
        isPublic = !lansatorDescriptor.isPrivate;
        isPublicSwitch.setChecked(isPublic);
        isPublicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                isPublic = b;
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                updateInfo();
            }
        });

        // Set up touch listener for non-text box views to hide keyboard.
        ComponentUtils.setupUI(getActivity(), view);

        // Last because it reads lansatorDescriptor and activity, both set above.
        handleLocationUI(view);
        return view;
    }

    /**
     * Applies a venue from the nearby list. A null LocationInfo clears the pending location. A
     * result at exactly 0,0, or one with no address, is ignored and the previous values stay. For
     * example, lat 0 and lng 12.5 with an address is accepted. The shown name is refreshed in
     * every case.
     */
    public void onLocationSelected(CompactVenue venue) {
        location = LocationUtils.toLocationInfo(venue);
        if(location == null) {
            //set values to null -> lansator has no location
            address = null;
            lat = null;
            lng = null;
        } else if(location.getLatitude() != 0 || location.getLongitude() != 0) {
            if(location.getAddress() != null) {
                address = location.getAddress();
                lat = location.getLatitude();
                lng = location.getLongitude();
            }
        }
        refreshLocationName();
    }

}
