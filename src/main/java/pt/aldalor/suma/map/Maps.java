/*
 * Shows points of interest from the app database as map markers and as rows in a bottom-sheet
 * list, keeping only the points whose tag equals the stored "concelho_name" preference. The child
 * SupportMapFragment is looked up or created after a short delay, and onMapReady then loads the
 * points, fills the list and adds markers; marker icons are fetched with Glide on a background
 * thread and the markers are added on the main thread. A GoogleApiClient connects in onResume and
 * disconnects in onPause; once connected it requests location updates, and each fix rewrites every
 * stored point's distance in the database before the list and markers are rebuilt without moving
 * the camera. markerMap and infosMap link markers and points in both directions, so a list tap can
 * bounce a marker and a marker tap can open an overlay with directions and a link to the detail
 * screen. The IMap methods draw GPX tracks as polylines.
 */
package pt.aldalor.suma.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import needle.Needle;

import pt.aldalor.backend.database.tables.InterestPoint;
import pt.aldalor.backend.database.tables.image.Image;
import pt.aldalor.suma.App;
import pt.aldalor.suma.MainActivity;
import pt.aldalor.suma.R;
import pt.aldalor.suma.Utils;
import pt.aldalor.suma._libraries.MapBehavior;
import pt.aldalor.suma._libraries.augmented_reality.ARActivity;

import static pt.aldalor.suma.ConstantsKt.AR_PERMISSIONS;

public class Maps extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        IMap, OnMapReadyCallback, LocationListener, ResultCallback<LocationSettingsResult> {

    /**
     * Zoom used for the first item, for a target point whose own zoom is missing or out of range,
     * and as the fallback in general.
     */
    private static final int DEFAULT_ZOOM = 13;
    /**
     * Zoom used when a list row's target icon is tapped.
     */
    private static final int DEFAULT_ZOOM_CLICKED = 16;
    /**
     * Row limit passed to the database's getPOIs; the tag filter runs after this limit is applied.
     */
    private static final long MAX_RESULTS = 10000;
    private static final float MAX_VISIBILITY_TOP_BAR = 1f;

    /**
     * Request code matched in onRequestPermissionsResult to show the access-denied toast when
     * location is refused.
     */
    private static final int LOCATION_PERMISSIONS = 125;

    /**
     * Filled only on the first onResume, and only if the client is connected and location
     * permission is held; onLocationChanged uses its own parameter instead.
     */
    Location location;

    /**
     * Behaviour of the bottom sheet holding the list; a tap on a row's target icon collapses it.
     */
    MapBehavior mapBehavior;

    /**
     * Starts true in onCreate and is then set by the sheet callback; a marker tap reads it to
     * decide whether the list's height is taken off the overlay.
     */
    private boolean isListVisible;

    /**
     * Container of the map fragment; the marker overlay is added to it and removed from it as a
     * ViewGroup.
     */
    private View map;
    private ListView listView;
    private SharedPreferences preferences;
    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;
    private boolean polygonVisible;
    /**
     * Kept from the first putGPXPointsinMap overload, which also saves polygonVisible to
     * preferences.
     */
    private Polyline polygon, polygon2;

    /**
     * Balanced-power request with a 90 s interval and updates no more often than every 60 s; it is
     * used both for the settings check and for the location updates.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setInterval(90000).setFastestInterval(60000);

    /**
     * Built in onCreate from REQUEST before checkLocationSettings reads it.
     */
    private LocationSettingsRequest mLocationSettingsRequest;


    /**
     * Marker to point; filled as markers are added, read by marker taps and the info window
     * adapter, and cleared on each location refresh after its markers are removed.
     */
    private Map<Marker, InterestPoint> markerMap;
    /**
     * Point to marker, the reverse of markerMap, looked up with the point objects from items when
     * a list row's target icon is tapped.
     */
    private Map<InterestPoint, Marker> infosMap;

    protected Map<String, Marker> markers;
    public Activity activity;

    /**
     * Every point returned by the database; items holds only the ones with the matching tag and is
     * the list adapter's data.
     */
    private List<InterestPoint> itemsUnSorted;
    private List<InterestPoint> items;
    /**
     * Height of the sheet recorded each time it expands; a marker tap subtracts it from the map
     * height while the list is visible.
     */
    private int listHeight;

    /**
     * Makes onResume try to read the last location only once per fragment instance.
     */
    private boolean FIRST_TIME = true;
    /**
     * Pixel gap above a row when the list scrolls to it with setSelectionFromTop.
     */
    private static final int OFFSET = 50;
    /**
     * Snippet set on every point marker, by which the info window adapter tells point markers from
     * others.
     */
    private static final String POINT = "dummy";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The lists and maps are created here, before any map or location callback can touch them.
        super.onCreate(savedInstanceState);
        items = new ArrayList<>();
        itemsUnSorted = new ArrayList<>();
        activity = getActivity();
        isListVisible = true;
        preferences = App.Companion.getInstance().preferences;

        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();

        markerMap = new HashMap<>();
        infosMap = new HashMap<>();
        markers = new HashMap<>();

        // The settings request has to exist before checkLocationSettings passes it to the settings
        // API.
        buildLocationSettingsRequest();
        checkLocationSettings();
    }

    /**
     * Refills both lists in place, so an adapter already holding items sees the change only after
     * notifyDataSetChanged. A point is kept when its tag equals the stored preference, or the
     * default when the key is absent; a point with a null tag is never kept, since equals returns
     * false for null.
     */
    private void getPointsOfInterest() {

        itemsUnSorted.clear();
        items.clear();

        itemsUnSorted.addAll(App.Companion.getInstance().getDatabase().getPOIs(MAX_RESULTS));

        for (int i = 0; i < itemsUnSorted.size(); i++) {
            if (preferences.getString("concelho_name", "").equals(itemsUnSorted.get(i).getTag())) {
                items.add(itemsUnSorted.get(i));
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.maps, container, false);

        // The window stays awake while this view exists; onDestroyView clears the flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        map = view.findViewById(R.id.map);
        listView = view.findViewById(R.id.listViewMap);

        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        // The empty view is shown instead of the list while items has no rows.
        listView.setEmptyView(view.findViewById(android.R.id.empty));


        Utils.INSTANCE.navigationBar(view, getString(R.string.map), activity);

        setupBottomSheet(view);


        // After 50 ms the map fragment is found or created off the main thread, then getMapAsync
        // is called on the main thread; isAdded is checked at each step because the fragment may
        // have been detached meanwhile. commitAllowingStateLoss lets the commit go through even
        // after the state has been saved.
        new Handler().postDelayed(() -> Needle.onBackgroundThread().execute(() -> {
            if (isAdded()){
                SupportMapFragment mapsFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
                if (mapsFragment == null) {
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    mapsFragment = SupportMapFragment.newInstance();
                    transaction.replace(R.id.map, mapsFragment).commitAllowingStateLoss();
                }

                final SupportMapFragment readyFragment = mapsFragment;

                Needle.onMainThread().execute(() -> {
                    if (isAdded()) {
                        readyFragment.getMapAsync(Maps.this);
                    }
                });
            }

        }), 50);

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // AR starts only when the request code is AR_PERMISSIONS and the helper reports the
        // results as granted; for location, only a refusal gets a response, a toast.
        if (requestCode == AR_PERMISSIONS && Utils.INSTANCE.checkGrantedPermissions(grantResults)) {
            startActivity(new Intent(getActivity(), ARActivity.class));

        } else if (requestCode == LOCATION_PERMISSIONS && !Utils.INSTANCE.checkGrantedPermissions(grantResults)) {
            Toast.makeText(getActivity(), getString(R.string.acess_denied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports whether the GPS provider is on; network or other providers are not considered.
     */
    protected boolean verifyGPS() {
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Sets up the sheet holding the list: the arrows point up or down and the header text changes
     * with its state, and tapping the header toggles it.
     */
    private void setupBottomSheet(View view) {

        view.findViewById(R.id.map_points).setVisibility(View.VISIBLE);

        View checkPoisView = view.findViewById(R.id.check_pois);
        ImageView leftArrow = view.findViewById(R.id.left_arrow);
        ImageView rightArrow = view.findViewById(R.id.right_arrow);

        TextView checkPoisText = view.findViewById(R.id.check_pois_text);

        mapBehavior = MapBehavior.from(view.findViewById(R.id.map_points));


        mapBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull final View bottomSheet, final int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        leftArrow.setRotation(90);
                        rightArrow.setRotation(90);

                        isListVisible = true;
                        // Measured on expansion, so listHeight stays 0 until the sheet has been
                        // expanded once.
                        listHeight = bottomSheet.getHeight();

                        checkPoisText.setText(R.string.pontos_interesse);

                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        leftArrow.setRotation(-90);
                        rightArrow.setRotation(-90);

                        isListVisible = false;

                        checkPoisText.setText(R.string.ver_pois);

                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:

                        break;
                }


            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // The sheet starts collapsed, showing only its header.
        mapBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        checkPoisView.setOnClickListener(view1 -> {

            // Any state other than expanded, including dragging or settling, leads to expanding.
            if (mapBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mapBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                mapBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

        });
    }



    @Override
    public void onPause() {
        super.onPause();
        // Updates can be removed only through a connected client, so this happens before
        // disconnecting; onConnected requests them again after the next connect.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onResume() {
        super.onResume();
        // connect() is asynchronous. Location updates start in onConnected, not here, and the last
        // location can be read only once connected.
        mGoogleApiClient.connect();
        mGoogleApiClient.isConnected();
        // Runs once, on the first resume, whatever its outcome.
        if (FIRST_TIME) {

            if (Utils.INSTANCE.checkLocationPermissions(this) && mGoogleApiClient.isConnected()) {
                location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            }
            // Cleared even when no location was read, so later resumes do not try again.
            FIRST_TIME = false;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the keep-screen-on flag set in onCreateView.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Keeps the map for the marker, camera and polyline calls; those calls must not run before
        // this point.
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        // items has to be filled before setupPointsOfInterest builds the adapter and markers from
        // it.
        getPointsOfInterest();

        if (getView() != null) {
            // The loading message goes and the AR button appears only once the map is ready.
            getView().findViewById(R.id.loading_message).setVisibility(View.GONE);

            ImageView ar_button = getView().findViewById(R.id.ar_button);
            ar_button.setVisibility(View.VISIBLE);

            ar_button.setOnClickListener(v -> {
                // Starts AR at once only if the helper reports camera and location granted; a
                // later grant under AR_PERMISSIONS is handled in onRequestPermissionsResult.
                if (Utils.INSTANCE.checkCameraAndLocationPermissions(Maps.this)) {
                    startActivity(new Intent(getActivity(), ARActivity.class));
                }
            });
        }

        // The my-location layer and button are turned on only if fine location is already granted
        // when the map becomes ready.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);

            // Clears the checked row and scrolls the list to its top; returning false lets the map
            // also do its default move to the user's position.
            mMap.setOnMyLocationButtonClickListener(() -> {

                if (listView != null && listView.getAdapter() != null) {
                    listView.setItemChecked(listView.getCheckedItemPosition(), false);
                    listView.setSelection(0);
                }
                return false;
            });
        }

        // Moves the map's my-location button (view id 2) to the bottom right corner
        try {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) ((ImageView) ((View) map.getParent())
                    .findViewById(Integer.parseInt("2"))).getLayoutParams();
            // The button is moved from the top to the bottom right, 10 dp from the right edge and
            // 60 dp from the bottom; if the view is absent or its layout params are of another
            // type, the exception is swallowed and the button keeps its place.
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlp.setMargins(0, 0, Utils.INSTANCE.dpToPx(10, getActivity()), Utils.INSTANCE.dpToPx(60, getActivity()));

        } catch (Exception exception) {
        }

        // true lets the camera jump to a target point, the first point or the fallback view.
        setupPointsOfInterest(true);
    }

    @Override
    public void putGPXPointsinMap(List<LatLng> points, LatLngBounds bounds) {
        // Two polylines over the same points, black at width 3 and red at width 5; both are kept
        // in fields.
        polygon2 = mMap.addPolyline(new PolylineOptions().addAll(points).color(Color.BLACK).width(3));
        polygon = mMap.addPolyline(new PolylineOptions().addAll(points).color(Color.RED).width(5));
        polygonVisible = true;

        SharedPreferences.Editor editor = preferences.edit();
        // The track's visibility is saved to preferences as well as kept in the field.
        editor.putBoolean("polygonVisible", polygonVisible);
        editor.apply();

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Fits the bounds into the full screen width and half its height with 13 px padding; on a
        // 1080 x 1920 display the box is 1080 x 960.
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, size.x, size.y / 2, 13));
    }

    @Override
    public void putGPXPointsinMap(Boolean animateCamera, LatLngBounds bounds, List<LatLng> pointsInGPXAsync) {

        // Runs the drawing on the UI thread so callers on other threads can use it, and only while
        // the fragment is added.
        if (isAdded()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Padding of 20 left, 100 top, 20 right and 150 bottom pixels also shrinks
                        // the area newLatLngBounds fits into.
                        mMap.setPadding(20, 100, 20, 150);
                        // Two lines over the same points, the primary colour at width 8 and black
                        // at width 3; any exception is printed and the remaining steps are
                        // skipped.
                        mMap.addPolyline(new PolylineOptions().addAll(pointsInGPXAsync).color(getResources().getColor(R.color.colorPrimary)).width(8));
                        mMap.addPolyline(new PolylineOptions().addAll(pointsInGPXAsync).color(getResources().getColor(R.color.black)).width(3));
                        if (animateCamera) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 13));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    //onConnected is called by GoogleApiClient once connected
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        try {
            // Updates are requested only with fine location; any exception from the request is
            // printed and no updates follow.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onLocationChanged(final Location location) {
        Log.d("location", "changed");

        // Every point in the table gets a new distance, not only the filtered ones, and the list
        // is rebuilt only afterwards, in onPostExecute.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    for (InterestPoint point : App.Companion.getInstance().getDatabase().getInterestPointsDao().queryForAll()) {
                        try {
                            // Location's string argument is its provider name; the point title
                            // fills it here and plays no part in the distance.
                            Location pointLocation = new Location(point.getTitle());
                            double latitude = Double.parseDouble(point.getLatitude());
                            double longitude = Double.parseDouble(point.getLongitude());

                            pointLocation.setLatitude(latitude);
                            pointLocation.setLongitude(longitude);

                            // distanceTo gives metres from the point to the new fix; a point whose
                            // coordinates fail to parse is skipped by the inner catch while the
                            // others continue.
                            float distance = pointLocation.distanceTo(location);
                            point.setDistance(distance);

                            App.Companion.getInstance().getDatabase().getInterestPointsDao().update(point);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } catch (SQLException e) {
                    // A failing queryForAll stops the whole distance pass; onPostExecute still
                    // runs and rebuilds from the stored values.
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread, and only while the fragment is added, as it touches
                // views and the map.
                if (isAdded()) {

                    // The checked row is read before items is refilled; -1 means no row is
                    // checked.
                    int checkedPos = -1;
                    if (listView != null) {
                        checkedPos = listView.getCheckedItemPosition();
                    }

                    // Reloads items from the database so the rows and markers show the distances
                    // just written.
                    getPointsOfInterest();

                    if (mMap != null) {
                        // false: markers are re-added but the camera is not moved, so the user's
                        // view is kept. The old markers go first.
                        for (Marker marker : markerMap.keySet()) {
                            marker.remove();
                        }
                        // Both maps are emptied together so that no entry outlives the markers
                        // just removed.
                        markerMap.clear();
                        infosMap.clear();
                        setupPointsOfInterest(false);

                        final int finalCheckedPos = checkedPos;

                        // 500 ms later the old checked position is re-applied by index, so it
                        // marks whichever point now sits at that index in the rebuilt list.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.setItemChecked(finalCheckedPos, true);
                                listView.setSelectionFromTop(finalCheckedPos, OFFSET);
                            }
                        }, 500);

                    }

                }
            }
        }.execute();


    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * The first call makes the adapter, whose constructor schedules selection of row 0; later
     * calls only notify it, since items is the same list instance.
     */
    private void updateListAdapter() {
        if (listView.getAdapter() == null) {
            listView.setAdapter(new OrderAdapter(activity));
        } else {
            ((OrderAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(REQUEST);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Sends the settings check with the client and request from onCreate; the result goes to
     * onResult below, which takes no action.
     */
    private void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        mLocationSettingsRequest
                );
        result.setResultCallback(this);
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {


    }

    /**
     * Updates follow REQUEST's intervals and arrive in onLocationChanged; the status callback only
     * logs.
     */
    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            Log.d("Maps", "Result");
                        }
                    });
        }
    }

    /**
     * Builds a custom window only for markers whose snippet is POINT; returning null from both
     * methods leaves other markers with the map's default window.
     */
    private class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(final Marker marker) {

            if (marker.getSnippet().equals(POINT)) {

                final View vi = LayoutInflater.from(activity).inflate(R.layout.maps_point_window, new LinearLayout(activity), false);
                ((TextView) vi.findViewById(R.id.title)).setText(marker.getTitle());
                // The point comes from markerMap, so the window also checks and scrolls to that
                // point's list row; getPosition gives -1 when the point is not in items.
                final InterestPoint item = markerMap.get(marker);
                ((TextView) vi.findViewById(R.id.distance)).setText(item.getDistance());

                int pos = ((OrderAdapter) listView.getAdapter()).getPosition(item);

                listView.setItemChecked(pos, true);
                listView.setSelectionFromTop(pos, OFFSET);

                try {
                    // A stored local file is loaded through a file URI and otherwise the image's
                    // source link is used; with no image row the window shows no picture.
                    Image image = App.Companion.getInstance().getDatabase().lookupFirstImageFor(item);

                    if (image != null) {
                        File file = image.getImageFile();

                        int width = Utils.INSTANCE.dpToPx(190, activity);
                        int height = Utils.INSTANCE.dpToPx(100, activity);
                        if (file != null) {

                            Glide.with(Maps.this)
                                    .load("file://" + file.getPath())
                                    .apply(new RequestOptions().override(width, height)
                                            .centerCrop()
                                            .placeholder(R.drawable.image_not_found))
                                    .into(new SimpleTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                            ((ImageView) vi.findViewById(R.id.image)).setImageDrawable(resource);
                                            // The map draws an info window as a still image, so it
                                            // is hidden and shown again to redraw it with the
                                            // loaded picture.
                                            if (marker.isInfoWindowShown()) {
                                                marker.hideInfoWindow();
                                                marker.showInfoWindow();
                                            }
                                        }
                                    });

                        } else {
                            Glide.with(Maps.this)
                                    .load(image.getSourceLink())
                                    .apply(new RequestOptions().override(width, height)
                                            .centerCrop()
                                            .placeholder(R.drawable.image_not_found))
                                    .into(new SimpleTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                            ((ImageView) vi.findViewById(R.id.image)).setImageDrawable(resource);
                                            if (marker.isInfoWindowShown()) {
                                                marker.hideInfoWindow();
                                                marker.showInfoWindow();
                                            }
                                        }
                                    });
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return (vi);
            }
            return (null);
        }

        @Override
        public View getInfoContents(final Marker marker) {
            return null;
        }
    }

    /**
     * List adapter that reads items directly, so it reflects whatever items holds at each redraw.
     */
    private class OrderAdapter extends BaseAdapter {

        private final Context context;

        OrderAdapter(Context context) {
            this.context = context;

            int positionToSelect;

            // items.get(0) is found at index 0 by indexOf, so for a list of three points row 0 is
            // checked and scrolled to 50 px from the top after 100 ms; with no points nothing is
            // selected.
            if (!items.isEmpty()) {
                InterestPoint interestPoint = items.get(0);
                positionToSelect = getPosition(interestPoint);
            } else {
                positionToSelect = -1;
            }

            if (positionToSelect != -1) {

                final int pos = positionToSelect;

                listView.postDelayed(() -> {
                    listView.setItemChecked(pos, true);
                    listView.setSelectionFromTop(pos, OFFSET);
                }, 100);
            }

            Log.d("Maps", "Veio ao construtor");
        }

        @Override
        public int getCount() {
            // Guards against a null list; items is set in onCreate and only refilled in place
            // after that.
            return items != null ? items.size() : 0;
        }

        @Override
        public InterestPoint getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses indexOf, and so the points' equals, returning -1 when the point is not present.
         */
        int getPosition(InterestPoint interestPoint) {
            return items.indexOf(interestPoint);
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            // A recycled row is reused; every field below is reset, so old values do not carry
            // over.
            if (v == null) {
                v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.maps_list_item, parent, false);
            }

            final InterestPoint item = getItem(position);

            ((TextView) v.findViewById(R.id.title)).setText(item.getTitle());
            TextView desc = v.findViewById(R.id.description);

            // The description line is hidden when the point has no summary.
            if (item.getSummary() != null) {
                desc.setText(item.getSummary());
                desc.setVisibility(View.VISIBLE);
            } else {
                desc.setVisibility(View.GONE);
            }


            ((TextView) v.findViewById(R.id.distance)).setText(item.getDistance());

            final View target = v.findViewById(R.id.target);

            // Tapping the target checks the row, collapses the sheet, moves the camera to the
            // point at zoom 16 and bounces its marker; if coordinates fail to parse only the
            // camera move is skipped.
            target.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listView.setItemChecked(position, true);
                    mapBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                    if (Utils.INSTANCE.itemHasValidCoordinates(item)) {
                        try {
                            LatLng latLng = new LatLng(Double.parseDouble(item.getLatitude()),
                                    Double.parseDouble(item.getLongitude()));

                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    latLng, DEFAULT_ZOOM_CLICKED));

                        } catch (NumberFormatException ignored) {
                        }

                        // A point whose marker was never added, for example because its
                        // coordinates failed to parse, has no entry here and gets no bounce.
                        if (infosMap.containsKey(item)) {
                            Marker marker = infosMap.get(item);
                            animateMarker(marker, target);
                        }

                    }
                }
            });

            // The checked row gets the faded colour and every other row white, which also clears
            // the highlight from recycled views.
            if (listView.getCheckedItemPosition() == position) {
                v.setBackgroundColor(ContextCompat.getColor(context, R.color.faded));
            } else {
                v.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
            }
            return v;
        }

    }

    /**
     * Sets up the list, adds one marker per point and, with animateCamera true, moves the camera;
     * the click listener is set again on every call.
     */
    private void setupPointsOfInterest(boolean animateCamera) {


        updateListAdapter();

        // A row tap opens the detail screen for that row's point.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                InterestPoint item = ((OrderAdapter) listView.getAdapter()).getItem(i);
                startMapDetail(item.getId());
            }
        });

        // Glide's submit().get() blocks until the bitmap is ready, so this loop must stay off the
        // main thread. Each marker is then added on the main thread. The loop reads a copy, as the
        // main thread refills items on each location fix.
        final List<InterestPoint> points = new ArrayList<>(items);
        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {

                for (int i = 0; i < points.size(); i++) {
                    final InterestPoint item = points.get(i);
                    // Icons are scaled to a 28 dp square.
                    final int PIN_SIZE = Utils.INSTANCE.dpToPx(28, activity);

                    try {

                        List<InterestPoint> hiddenPoints = null;

                        if (hiddenPoints == null || !hiddenPoints.contains(item)) {

                            final Bitmap image;
                            // A non-empty marker image on the point is loaded; otherwise the
                            // bundled point-marker drawable is used.
                            if (item.getPointMarker() != null && !item.getPointMarker().isEmpty()) {

                                image = Glide.with(Maps.this).asBitmap().load(item.getPointMarker())
                                        .apply(new RequestOptions().override(PIN_SIZE)).submit().get();
                            } else {

                                image = Glide.with(Maps.this).asBitmap().
                                        load(R.drawable.ic_maps_point_marker)
                                        .apply(new RequestOptions().override(PIN_SIZE)).submit().get();
                            }

                            Needle.onMainThread().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Each marker carries the title, the POINT snippet and the
                                        // parsed coordinates; if parsing fails no marker is added
                                        // and neither map gets an entry.
                                        Marker marker = mMap.addMarker(new MarkerOptions()
                                                .title(item.getTitle())
                                                .snippet(POINT)
                                                .position(new LatLng(Double.parseDouble(item.getLatitude()), Double.parseDouble(item.getLongitude())))
                                                .icon(BitmapDescriptorFactory.fromBitmap(image)));
                                        markerMap.put(marker, item);


                                        infosMap.put(item, marker);
                                    } catch (NumberFormatException ignored) {
                                    }
                                }
                            });

                        }
                    } catch (Exception e) {
                        // A failure for one point, for example an icon that fails to load, is
                        // printed and the loop goes on to the next point.
                        e.printStackTrace();
                    }

                }
            }
        });

        if (animateCamera) {
            Boolean moveToFirstItem = true;

            try {
                if (!items.isEmpty()) {

                    // Each point whose option1 is "target" moves the camera, so with several
                    // targets the last one wins.
                    for (int i = 0; i < items.size(); i++) {

                        if (items.get(i).getOption1() != null && items.get(i).getOption1().equals("target")) {
                            moveToFirstItem = false;

                            if (items.get(i).getOption3() != null) {
                                // option3 is read as a zoom and used only if strictly between 10
                                // and 20: "15" gives zoom 15 while "20" or "8" gives DEFAULT_ZOOM
                                // 13. A non-numeric value throws NumberFormatException, which the
                                // outer catch takes, ending the camera step.
                                float zoom = Float.valueOf(items.get(i).getOption3());

                                if (zoom > 10 && zoom < 20) {
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(items.get(i).getLatitude()), Double.parseDouble(items.get(i).getLongitude())), zoom));
                                } else {
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(items.get(i).getLatitude()), Double.parseDouble(items.get(i).getLongitude())), DEFAULT_ZOOM));
                                }
                            } else {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(items.get(i).getLatitude()), Double.parseDouble(items.get(i).getLongitude())), DEFAULT_ZOOM));
                            }

                        }
                    }
                    // With no target the camera centres on the first point at zoom 13.
                    if (moveToFirstItem) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(items.get(0).getLatitude()), Double.parseDouble(items.get(0).getLongitude())), DEFAULT_ZOOM));
                    }
                } else {
                    // With no points the camera goes to a fixed coordinate at zoom 7.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.2204519, -8.1988817), 7));

                }
            } catch (NumberFormatException ignored) {

            }
        }


        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {

                // Only point markers react; the marker is hidden while a full-width overlay with
                // title, distance, image and buttons is added to the map container, and
                // WINDOW_VISIBLE is saved as true. Returning false keeps the map's default
                // marker-click handling.
                if (markerMap.containsKey(marker)) {
                    try {

                        final InterestPoint item = markerMap.get(marker);

                        marker.setVisible(false);

                        preferences.edit().putBoolean("WINDOW_VISIBLE", true).apply();

                        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        final View vi = inflater.inflate(R.layout.maps_point_window_info_directions, new LinearLayout(activity), false);

                        vi.setTag("infoWindow");

                        int height = map.getHeight();

                        // With the list visible the overlay leaves room for it: a map of 1600 px
                        // with a 600 px sheet gives an overlay 1000 px tall.
                        int finalHeight = isListVisible ? height - listHeight : height;

                        ViewGroup.LayoutParams parms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, finalHeight);

                        vi.setLayoutParams(parms);

                        ((TextView) vi.findViewById(R.id.title)).setText(item.getTitle());
                        ((TextView) vi.findViewById(R.id.distance)).setText(item.getDistance());

                        ImageView image = vi.findViewById(R.id.image);
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        try {

                            Image itemImage = App.Companion.getInstance().getDatabase().lookupFirstImageFor(item);
                            // Only the image's source link is used here; without an image or link,
                            // or on a database error, the placeholder is shown.
                            if (itemImage != null && itemImage.getSourceLink() != null) {

                                int width = Utils.INSTANCE.dpToPx(190, getActivity());
                                int height2 = Utils.INSTANCE.dpToPx(100, getActivity());
                                Glide.with(Maps.this)
                                        .load(itemImage.getSourceLink())
                                        .apply(new RequestOptions().override(width, height2)
                                                .centerCrop().placeholder(R.drawable.image_not_found))
                                        .into(image);
                            } else {
                                image.setImageResource(R.drawable.image_not_found);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                            image.setImageResource(R.drawable.image_not_found);
                        }

                        // Tapping the window shows the marker again, removes the overlay and opens
                        // the detail screen; WINDOW_VISIBLE is not reset on this path.
                        vi.findViewById(R.id.infoWindow).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                marker.setVisible(true);
                                ((ViewGroup) map).removeView(vi);
                                startMapDetail(item.getId());
                            }
                        });

                        // A touch outside the window restores the marker, removes the overlay and
                        // sets WINDOW_VISIBLE back to false; returning false leaves the touch
                        // unconsumed.
                        vi.findViewById(R.id.outsideView).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                marker.setVisible(true);
                                ((ViewGroup) map).removeView(vi);
                                preferences.edit().putBoolean("WINDOW_VISIBLE", false).apply();
                                return false;
                            }
                        });

                        // Directions open a maps address with the point's coordinates as the
                        // destination; if no app can handle it the exception is ignored.
                        vi.findViewById(R.id.directions).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + item.getLatitude() + "," + item.getLongitude()));
                                    startActivity(intent);
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        ((ViewGroup) map).addView(vi);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                return false;
            }
        });

    }

    /**
     * Opens the detail fragment with the point id and the map title as its theme; the cast means
     * the host activity has to be MainActivity.
     */
    private void startMapDetail(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("theme", getString(R.string.map));

        Fragment mapDetailFragment = new MapDetailFragment();
        mapDetailFragment.setArguments(bundle);
        ((MainActivity) activity).performTransaction(mapDetailFragment);
    }

    /**
     * Drops the marker from 100 px above its spot with a bounce over 1600 ms, one frame every 10
     * ms, starting 100 ms after the call. The tap target stays disabled until the bounce ends.
     */
    private void animateMarker(final Marker marker, final View target) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final long duration = 1600L;

        final Projection projection = mMap.getProjection();
        final LatLng markerLatLng = marker.getPosition();
        Point startPoint = projection.toScreenLocation(markerLatLng);
        startPoint.offset(0, -100);
        // The 100 px offset is in screen pixels, so the start point is found through the current
        // projection and the height in degrees depends on the zoom.
        final LatLng startLatLng = projection.fromScreenLocation(startPoint);

        final Interpolator interpolator = new BounceInterpolator();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (target != null)
                    target.setEnabled(false);

                long elapsed = SystemClock.uptimeMillis() - start;
                // Elapsed time is turned into a 0 to 1 fraction before the bounce curve is
                // applied; at 800 ms the fraction is 0.5.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                // Blends from the raised start (t = 0) to the true position (t = 1); the last
                // frame puts the marker back on its spot.
                double lng = t * markerLatLng.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * markerLatLng.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                // Frames stop once the curve reaches 1, which re-enables the target.
                if (t < 1.0) {
                    // Post again 10ms later.
                    handler.postDelayed(this, 10);
                } else {
                    if (target != null)
                        target.setEnabled(true);
                }
            }
        }, 100);
    }

}
