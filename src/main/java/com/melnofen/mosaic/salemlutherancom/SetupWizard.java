/*
 * Runs a three-page, dialog-sized setup flow in which the user picks one or more organizations and
 * the sources of each are then selected. The activity owns the title, page label, search bar and
 * buttons, and forwards next, switch and search clicks to the school-selection page, which borrows
 * those same views in onCreateView. The selection page shows the organizations as a full list, a
 * text search or a map of the nearest ones, and it swaps these in one ViewFlipper. Choosing an
 * organization starts a per-organization source load. Next waits until no load is pending, submits
 * the selections, then moves the pager to the finished page. The static flags hasPlayServices,
 * locationProvider and mapEnabled are set by the activity and read by both nested fragments.
 */
package com.melnofen.mosaic.salemlutherancom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.PLApplication;
import net.parentlink.common.PLCallback;
import net.parentlink.common.PLLog;
import net.parentlink.common.model.BasicInfo;
import net.parentlink.common.model.Organization;
import net.parentlink.common.widget.ListRecyclerView;
import net.parentlink.common.widget.NonSwipeViewPager;
import net.parentlink.common.widget.OnRecyclerViewItemSelectedListener;

/**
 * The activity must be created before either nested fragment builds its views, because
 * SchoolSelectFragment casts getActivity() to this class and reads its private searchBar,
 * searchButton, nextButton and mapListSwitch fields directly.
 */
public class SetupWizard extends PLActivity implements View.OnClickListener {
    /**
     * Last page, a static layout with no behavior of its own.
     */
    public static class FinishedFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.setup_wizard_done, container, false);
        }
    }

    /**
     * Middle page. One instance acts as the click, item-selection, location, editor-action and
     * text listener for its own lists and for the activity's search bar views, so the callbacks
     * below all share the fields of this instance.
     */
    public static class SchoolSelectFragment extends Fragment implements OnRecyclerViewItemSelectedListener, LocationListener,
            TextView.OnEditorActionListener, TextWatcher, View.OnClickListener {


        /**
         * Orders organizations nearest-first by straight-line distance in meters from a fixed
         * point. It reads getLocation() without a null check, so callers must sort only lists like
         * validMapOrgs() whose entries all have a location.
         */
        class OrgDistanceComparator implements Comparator<Organization> {

            /**
             * Reference point for every comparison. If it is null, distanceBetween returns 0 for
             * every entry, and compare then ranks all entries as equal.
             */
            private LatLng location;

            public OrgDistanceComparator(LatLng location) {
                this.location = location;
            }

            @Override
            public int compare(Organization lhs, Organization rhs) {
                LatLng loc1 = new LatLng(lhs.getLocation().getLatitude(), lhs.getLocation().getLongitude());
                float distance1 = distanceBetween(location, loc1);

                LatLng loc2 = new LatLng(rhs.getLocation().getLatitude(), rhs.getLocation().getLongitude());
                float distance2 = distanceBetween(location, loc2);
                // Floats are compared rather than subtracted so the result is always exactly -1, 0
                // or 1.
                if (distance1 < distance2) {
                    return -1;
                } else if (distance2 < distance1) {
                    return 1;
                }
                return 0;
            }
        }

        /**
         * Filters allOrgs off the UI thread. A new instance is made for each query because an
         * AsyncTask can run only once, and onQueryTextChange cancels any earlier one.
         */
        class SearchTask extends AsyncTask<Void, Void, List<Organization>> {
            @Override
            protected List<Organization> doInBackground(Void... params) {
                List<Organization> rows = new ArrayList<>();
                Editable e = searchEditText.getText();
                if (e != null) {
                    // Trimmed, case-insensitive substring match: typing "  LIN " matches a name
                    // such as "Lincoln Elementary" through "lin".
                    String query = e.toString().toLowerCase().trim();
                    for (Organization org : allOrgs) {
                        String name = org.getName().toLowerCase();
                        if (name.contains(query)) {
                            rows.add(org);
                        }
                    }
                }
                return rows;
            }

            @Override
            protected void onPostExecute(List<Organization> organizations) {
                // Cleared first so that onDestroyView and the next query do not cancel a task that
                // has already finished.
                searchTask = null;
                if (organizations.isEmpty()) {
                    showEmpty(getString(R.string.No_results));
                } else {
                    orgSearchResults.clear();
                    orgSearchResults.addAll(organizations);
                    // Sorted by Organization's natural order, the same order allOrgs uses, so the
                    // results read like the full list.
                    Collections.sort(orgSearchResults);
                    showSearchResults();
                }
            }
        }

        /**
         * Row for all three lists. It keeps the organization ID rather than the position, so
         * onItemSelected can toggle the right ID whichever list was tapped.
         */
        class SetupListViewHolder extends RecyclerView.ViewHolder {
            private Integer orgID;
            private CheckedTextView text;

            public SetupListViewHolder(View itemView) {
                super(itemView);
                text = (CheckedTextView) itemView;
            }

            public void setOrganization(Organization org) {
                orgID = org.getId();
                text.setText(org.getName());
                // The checkmark is derived from selectedOrgIDs on every bind, which is why
                // onItemSelected only has to notify the changed row.
                text.setChecked(selectedOrgIDs.contains(orgID));
            }
        }

        /**
         * Full list backed by allOrgs. It becomes non-empty only after the organizations-loaded
         * callback in onCreateView calls notifyDataSetChanged.
         */
        class ListAdapter extends RecyclerView.Adapter<SetupListViewHolder> {
            @Override
            public int getItemCount() {
                return allOrgs.size();
            }

            @Override
            public void onBindViewHolder(SetupListViewHolder holder, int position) {
                Organization org = allOrgs.get(position);
                holder.setOrganization(org);
            }

            @Override
            public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CheckedTextView v = (CheckedTextView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.new_list_row_checkable_right, parent, false);
                return new SetupListViewHolder(v);
            }
        }

        /**
         * List beneath the map, backed by mapSearchResults, which is refilled on each location
         * fix.
         */
        class MapListAdapter extends RecyclerView.Adapter<SetupListViewHolder> {
            @Override
            public int getItemCount() {
                return mapSearchResults.size();
            }

            @Override
            public void onBindViewHolder(SetupListViewHolder holder, int position) {
                Organization org = mapSearchResults.get(position);
                holder.setOrganization(org);
            }

            @Override
            public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CheckedTextView v = (CheckedTextView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.new_list_row_checkable_right, parent, false);
                return new SetupListViewHolder(v);
            }
        }

        /**
         * Backed by orgSearchResults, which SearchTask refills only when a query has at least one
         * match.
         */
        class SearchResultsAdapter extends RecyclerView.Adapter<SetupListViewHolder> {

            @Override
            public int getItemCount() {
                return orgSearchResults.size();
            }

            @Override
            public void onBindViewHolder(SetupListViewHolder holder, int position) {
                Organization org = orgSearchResults.get(position);
                holder.setOrganization(org);
            }

            @Override
            public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CheckedTextView v = (CheckedTextView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.new_list_row_checkable_right, parent, false);
                return new SetupListViewHolder(v);
            }
        }

        /**
         * Per-type cap used by getClosestOrgs. With three recognized types, at most six
         * organizations are shown near the user.
         */
        private static final int NUM_CLOSEST_SCHOOLS = 2;
        private List<Organization> allOrgs = new ArrayList<>();
        private ImageButton clearSearchButton;
        private PLUtil.SelectOrgsSourcesTask selectTask;
        private LatLng currentLocation;
        private TextView emptyText;
        private ListRecyclerView listView;
        private TextView loadingText;
        /**
         * Source-load tasks keyed by organization ID, at most one per ID. Entries leave when their
         * task completes, so an empty array means nothing is pending.
         */
        private SparseArray<PLUtil.LoadOrgSourcesAsyncTask> loadingTasks = new SparseArray<>();
        private LocationManager locationManager;
        private LinearLayout logoButton;
        private GoogleMap map;
        private SupportMapFragment mapFragment;
        private ListRecyclerView mapList;
        private List<Organization> mapSearchResults = new ArrayList<>();
        /**
         * Last mode the user asked for. It is set even before the organizations arrive, so
         * orgsLoaded() can open the right view later.
         */
        private boolean mapVisible = false;
        /**
         * Pixel size of the marker icon, read once in showMap. It stays 0 until a map is found,
         * and zoomMap compares it with the map view size.
         */
        private int markerHeight;
        private int markerWidth;
        private List<Marker> markers = new ArrayList<>();
        private List<Organization> orgSearchResults = new ArrayList<>();
        private boolean orgsLoaded = false;
        private RelativeLayout searchBar;
        private boolean searchBarActive = false;
        private ImageButton searchButton;
        private EditText searchEditText;
        private ListRecyclerView searchResultsList;
        private SearchTask searchTask;
        private Timer searchTimer;
        /**
         * IDs ticked across all three lists. The next button is enabled exactly while this is
         * non-empty.
         */
        private Set<Integer> selectedOrgIDs = new HashSet<>();
        private ViewFlipper viewFlipper;

        /**
         * Grows a bounding box outward by distances in meters. Each distance is divided by
         * metersPerDegreeAtDegreesLatitude at the edge's own latitude. Example: at latitude 60,
         * cos(60°) is 0.5, giving 55659.95 meters per degree, so 1000 m of north padding moves the
         * north edge up by about 0.018 degrees.
         */
        private LatLngBounds addPaddingToBounds(LatLngBounds original, double northMeters, double eastMeters, double southMeters, double westMeters) {
            // Calculate number of meters per degree at northeast
            double northeastMPD = metersPerDegreeAtDegreesLatitude(original.northeast.latitude);
            // Calculate number of meters per degree at southwest
            double southwestMPD = metersPerDegreeAtDegreesLatitude(original.southwest.latitude);

            // Convert padding from meters to degrees of latitude and longitude
            double northPadding = northMeters / northeastMPD;
            double eastPadding = eastMeters / northeastMPD;
            double southPadding = southMeters / southwestMPD;
            double westPadding = westMeters / southwestMPD;

            // Add padding to section visible on map
            LatLng northeast = new LatLng(original.northeast.latitude + northPadding, original.northeast.longitude + eastPadding);
            // North and east are added while south and west are subtracted, so with non-negative
            // padding the box can only grow.
            LatLng southwest = new LatLng(original.southwest.latitude - southPadding, original.southwest.longitude - westPadding);

            // LatLngBounds takes the southwest corner first.
            return new LatLngBounds(southwest, northeast);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * The box holds the user and every current marker. With no markers it shrinks to the
         * single user point, and zoomMap handles that case separately.
         */
        private LatLngBounds calculateBoundsForMarkers(LatLng userLocation) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(userLocation);
            for (Marker m : markers) {
                builder.include(m.getPosition());
            }
            return builder.build();
        }

        /**
         * Both methods route through setSearchBarActive, which also keeps the activity's title and
         * button visibility in step.
         */
        public void collapseSearch() {
            setSearchBarActive(false);
        }

        public void expandSearch() {
            setSearchBarActive(true);
        }

        /**
         * Picks up to NUM_CLOSEST_SCHOOLS organizations of each of the types ELEMENTARY, MIDDLE
         * and HIGH, nearest first. Any other type is skipped. Example: if the nearest five valid
         * entries are elementary, elementary, elementary, high and middle, the result is the first
         * two elementary, then the high, then the middle. The list is in distance order, and
         * onLocationChanged re-sorts it by name.
         */
        private List<Organization> getClosestOrgs(LatLng location) {
            List<Organization> closestOrgs = new ArrayList<>();
            List<Organization> validOrgs = validMapOrgs();
            // The sort uses the currentLocation field, not the location argument. Its only caller,
            // onLocationChanged, sets that field to the same point just before the call.
            Collections.sort(validOrgs, new OrgDistanceComparator(currentLocation));

            int numElemAdded = 0;
            int numMiddleAdded = 0;
            int numHighAdded = 0;

            for (Organization org : validOrgs) {
                // Ends the scan early once all three quotas are full, so the rest of a long list
                // is not checked.
                if (numElemAdded >= NUM_CLOSEST_SCHOOLS
                        && numMiddleAdded >= NUM_CLOSEST_SCHOOLS
                        && numHighAdded >= NUM_CLOSEST_SCHOOLS) {
                    break;
                }
                String schoolType = org.getType();
                switch (schoolType) {
                    case "ELEMENTARY":
                        if (numElemAdded < NUM_CLOSEST_SCHOOLS) {
                            closestOrgs.add(org);
                            numElemAdded++;
                        }
                        break;
                    case "MIDDLE":
                        if (numMiddleAdded < NUM_CLOSEST_SCHOOLS) {
                            closestOrgs.add(org);
                            numMiddleAdded++;
                        }
                        break;
                    case "HIGH":
                        if (numHighAdded < NUM_CLOSEST_SCHOOLS) {
                            closestOrgs.add(org);
                            numHighAdded++;
                        }
                        break;
                }
            }
            return closestOrgs;
        }

        /**
         * Starts one source load for an organization unless one is already pending for it. The
         * completion callback also finishes a deferred next click: when the last pending load ends
         * after next was pressed, the selection is submitted from here instead of from
         * onNextButtonClicked.
         */
        private void loadOrgSources(final Integer orgID) {
            if (loadingTasks.get(orgID) == null) {
                PLCallback<Void, Void> callback = new PLCallback<Void, Void>() {
                    @Override
                    public void onPostExecute(Void result) {
                        loadingTasks.remove(orgID);
                        if (loadingTasks.size() == 0 && isNextButtonClicked) {
                            runSelectOrgsSourcesTask();
                        }
                    }
                };
                // All source types are requested for the organization, matching
                // runSelectOrgsSourcesTask, which reads selections for every type.
                PLUtil.LoadOrgSourcesAsyncTask loadTask = PLUtil.loadOrgSources(orgID, EnumSet.allOf(SourceSelection.SourceType.class), callback);
                // Stored after the call returns, so the completion callback is assumed to run on a
                // later main-thread turn, by which point this entry exists to be removed.
                loadingTasks.put(orgID, loadTask);
            }
        }

        /**
         * Returns the number of meters per degree of longitude, given a latitude.
         *
         * @param latitude A latitude, in degrees.
         * @return The number of meters contained in one degree of longitude at that latitude.
         */
        private double metersPerDegreeAtDegreesLatitude(double latitude) {
            // Length in meters of 1 degree at the equator
            final double metersPerDegreeLatitude = 111319.9;
            // Meters corrected by magnitude of latitude
            return metersPerDegreeLatitude * Math.cos(Math.toRadians(latitude));
        }

        /**
         * Clearing the text fires onTextChanged with an empty string, which switches the flipper
         * back to the full list before the bar collapses.
         */
        @Override
        public void onClick(View v) {
            if (v == clearSearchButton) {
                searchEditText.setText("");
                if (searchEditText.getVisibility() == View.VISIBLE) {
                    collapseSearch();
                }
            } else if (v == logoButton) {
                if (searchEditText.getVisibility() == View.VISIBLE) {
                    collapseSearch();
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            // Child order in the flipper, as the show methods use it, is 0 loading, 1 empty
            // message, 2 search results, 3 map and 4 full list.
            View v = inflater.inflate(R.layout.setup_wizard_map, container, false);
            viewFlipper = (ViewFlipper) v.findViewById(R.id.setup_map_list_flipper);
            loadingText = (TextView) v.findViewById(R.id.loadingText);
            emptyText = (TextView) v.findViewById(android.R.id.empty);
            searchResultsList = (ListRecyclerView) v.findViewById(R.id.results_list);
            mapList = (ListRecyclerView) v.findViewById(R.id.closest_schools_list);
            listView = (ListRecyclerView) v.findViewById(R.id.setup_list);
            listView.setAdapter(new ListAdapter());
            mapList.setAdapter(new MapListAdapter());
            searchResultsList.setAdapter(new SearchResultsAdapter());
            listView.setOnItemSelectedListener(this);
            mapList.setOnItemSelectedListener(this);
            searchResultsList.setOnItemSelectedListener(this);
            SetupWizard activity = (SetupWizard) getActivity();
            // These views belong to the activity layout, not this fragment's, so the fragment
            // assumes the activity has finished onCreate.
            searchBar = activity.searchBar;
            searchButton = activity.searchButton;
            searchEditText = (EditText) searchBar.findViewById(R.id.pl__searchbar_textview);
            clearSearchButton = (ImageButton) searchBar.findViewById(R.id.pl__searchbar_clear_btn);
            logoButton = (LinearLayout) activity.findViewById(R.id.dialog_logo_button);
            logoButton.setOnClickListener(this);
            clearSearchButton.setOnClickListener(this);
            searchEditText.setOnEditorActionListener(this); // Set listener for action_search/go keypresses
            searchEditText.addTextChangedListener(this);

            // The loading screen stays until orgsLoaded() picks a view, even when the map is never
            // used.
            showLoading(getString(R.string.Getting_User_Location));

            // The tag string must match the one given to cancelOrgLoadedCallback in onDestroyView,
            // so a late result is not delivered to a destroyed view.
            Organization.loadOrganizationsWithCompletion("SetupWizard.SchoolSelectFragment",
                    new Organization.OrganizationsLoadedCallback() {
                        @Override
                        public void organizationsLoaded(List<Organization> orgs) {
                            allOrgs.addAll(orgs);
                            Organization loginOrg = PLUtil.getLoginOrg();
                            if (loginOrg != null) {
                                // The organization the user logged in through is left out of the
                                // choices.
                                allOrgs.remove(loginOrg);
                            }
                            Collections.sort(allOrgs);
                            listView.getAdapter().notifyDataSetChanged();
                            orgsLoaded();
                        }
                    });
            return v;
        }

        /**
         * Stops every asynchronous source that could call back into these views: the org-load
         * callback, location updates, pending source loads, the search debounce timer, a running
         * search and the final select task. super is called last.
         */
        @Override
        public void onDestroyView() {
            Organization.cancelOrgLoadedCallback("SetupWizard.SchoolSelectFragment");
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            if (loadingTasks.size() != 0) {
                for (int i = 0; i < loadingTasks.size(); i++) {
                    PLUtil.LoadOrgSourcesAsyncTask task = loadingTasks.valueAt(i);
                    task.cancel(true);
                }
            }
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            if (selectTask != null) {
                selectTask.cancel(true);
            }
            super.onDestroyView();
        }

        /**
         * Consumes every editor action, including the search or go key, so the keyboard action
         * does nothing extra. Searching is driven by onTextChanged instead.
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return true;
        }

        /**
         * Toggles the tapped organization. A newly added one starts its source load at once, so
         * the data is usually ready before next is pressed. Removing an ID leaves its load
         * running, and runSelectOrgsSourcesTask only uses IDs still in selectedOrgIDs.
         */
        @Override
        public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID) {
            Integer orgID = ((SetupListViewHolder) viewHolder).orgID;
            if (selectedOrgIDs.contains(orgID)) {
                selectedOrgIDs.remove(orgID);
            } else {
                selectedOrgIDs.add(orgID);
                loadOrgSources(orgID);
            }
            SetupWizard activity = (SetupWizard) getActivity();
            activity.nextButton.setEnabled(!selectedOrgIDs.isEmpty());
            // Only the tapped row is rebound, which redraws its checkmark from selectedOrgIDs.
            recyclerView.getAdapter().notifyItemChanged(index);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Updates are removed on the first fix, so each showMap call yields one recentering
            // rather than continuous tracking.
            locationManager.removeUpdates(this);
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            List<Organization> closestOrgs = getClosestOrgs(currentLocation);
            // The per-type nearest set is shown alphabetically, in Organization's natural order.
            Collections.sort(closestOrgs);
            mapSearchResults.clear();
            mapSearchResults.addAll(closestOrgs);
            // Markers must be rebuilt before zooming, because zoomMap frames the markers list. A
            // map that is not ready yet gets them from the fix after a later showMap.
            if (map != null) {
                updateMarkers();
                zoomMap(currentLocation);
            }
            mapList.getAdapter().notifyDataSetChanged();
        }

        /**
         * Records that next was pressed, so the completion callback in loadOrgSources knows to
         * submit when the last pending load ends.
         */
        private boolean isNextButtonClicked = false;

        /**
         * Submits now if no source load is pending, and otherwise waits for the last one. The
         * button is disabled first so a second tap cannot start a second submit.
         */
        public void onNextButtonClicked(View v) {
            collapseSearch();
            showLoading(getString(R.string.saving_settings));
            v.setEnabled(false);
            isNextButtonClicked = true;
            if (loadingTasks.size() == 0) {
                runSelectOrgsSourcesTask();
            }
        }

        @Override
        public void onPause() {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            super.onPause();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        /**
         * Debounces typing. Each change cancels the pending timer and any running search, and an
         * empty term returns to the full list at once. Otherwise the search runs 500 ms after the
         * last change. Example: typing "a" then "ab" within 500 ms runs only the "ab" search,
         * while "a" alone shows the two-character message.
         */
        public boolean onQueryTextChange(String query) {
            final String searchTerm = query.trim();
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            if (searchTerm.length() == 0) {
                showList();
            } else {
                showLoading(getString(R.string.searching));
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The Timer fires on its own thread, so the view changes and AsyncTask
                        // start are posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                searchTimer = null;
                                if (searchTerm.length() < 2) {
                                    showEmpty(getString(R.string.Please_enter_at_least_2_characters));
                                } else {
                                    searchTask = (SearchTask) new SearchTask().execute();
                                }
                            }
                        });
                    }
                }, 500);
            }
            // The return value is ignored by the only caller shown, onTextChanged.
            return true;
        }

        @Override
        public void onResume() {
            // Updates are requested again only in map mode, matching the removal in onPause.
            if (mapVisible && locationManager != null) {
                locationManager.requestLocationUpdates(locationProvider, 0, 0.0f, this);
            }
            super.onResume();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /**
         * Flips the mode and updates the activity's title and switch label. The switch label names
         * the other mode, so it reads "list" while the map is showing.
         */
        public void onSwitchButtonClicked(View button, View title) {
            mapVisible = !mapVisible;
            Button switchButton = (Button) button;
            TextView dialogTitle = (TextView) title;
            if (mapVisible) {
                dialogTitle.setText(R.string.Location);
                switchButton.setText(R.string.list);
                showMap();
            } else {
                dialogTitle.setText(R.string.Select);
                switchButton.setText(R.string.map);
                showList();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every edit, including clearing the text in code, goes through the debounce in
            // onQueryTextChange.
            onQueryTextChange(s.toString());
        }

        /**
         * Opens the view for the mode the user last asked for. If segueToMap ran before the
         * organizations arrived, showMap already stored map mode and returned early, so the map
         * opens here.
         */
        private void orgsLoaded() {
            orgsLoaded = true;
            if (mapVisible) {
                showMap();
            } else {
                showList();
            }
        }

        /**
         * Builds, for every SourceType, the list of IDs to select. Each list starts from the set
         * getSelectedIDs() returns, and the selected organizations' contributions are added to it.
         * The map is then handed to a task run through PLUtil.executeSerialAsyncTask, and its
         * completion moves the activity to the finished page.
         */
        private void runSelectOrgsSourcesTask() {
            Map<SourceSelection.SourceType, List<Integer>> sourceTypeListMap = new HashMap<>();
            SourceSelection.SourceType[] types = SourceSelection.SourceType.values();
            for (SourceSelection.SourceType type : types) {
                Set<Integer> sourceIDs = type.getSelectedIDs();
                if (SourceSelection.SingletonSourceTypes.contains(type)) {
                    // singleton source types are selected by org ID
                    sourceIDs.addAll(selectedOrgIDs);
                } else {
                    // select every source of this type belonging to the selected orgs
                    Set<Integer> orgsSourceIDs = sourceIDsForOrgsSourceType(selectedOrgIDs, type);
                    sourceIDs.addAll(orgsSourceIDs);
                }
                // The set is copied into a list because the task takes lists.
                sourceTypeListMap.put(type, new ArrayList<>(sourceIDs));
            }
            PLCallback<Void, Void> followCallback = new PLCallback<Void, Void>() {
                @Override
                public void onPostExecute(Void result) {
                    SetupWizard activity = (SetupWizard) getActivity();
                    // The activity is re-fetched at completion time. onDestroyView cancels
                    // selectTask, so the callback is meant to run only while this fragment's view
                    // exists.
                    activity.segueToFinish(null);
                }
            };
            // Kept in a field so onDestroyView can cancel it.
            selectTask = new PLUtil.SelectOrgsSourcesTask(sourceTypeListMap, followCallback);
            PLUtil.executeSerialAsyncTask(selectTask);
        }

        /**
         * Swaps the header between search mode and normal mode. The search bar and back arrow take
         * one visibility, and the title, page label, search button and map/list switch take the
         * opposite. The switch stays hidden whenever mapEnabled is false.
         */
        private void setSearchBarActive(boolean active) {
            SetupWizard activity = (SetupWizard) getActivity();
            searchBarActive = active;
            int sameAsSearchBar = active ? View.VISIBLE : View.GONE;
            int oppositeOfSearchBar = active ? View.GONE : View.VISIBLE;
            PLUtil.setSoftKeyboardVisible(searchEditText, active);
            activity.mapListSwitch.setVisibility(mapEnabled ? oppositeOfSearchBar : View.GONE);
            searchButton.setVisibility(oppositeOfSearchBar);
            activity.setDialogTitleVisibility(oppositeOfSearchBar);
            activity.setPagerVisibility(oppositeOfSearchBar);
            activity.setAbPreviousVisibility(sameAsSearchBar);
            searchBar.setVisibility(sameAsSearchBar);
            if (active) {
                searchEditText.requestFocus();
            } else {
                // Clearing here fires onTextChanged, which returns the flipper to the full list,
                // so collapsing a search always ends on the list.
                searchEditText.setText("");
                searchEditText.clearFocus();
            }
        }

        /**
         * A null argument keeps the message text already set, so callers can re-show the last
         * message.
         */
        public void showEmpty(@Nullable CharSequence text) {
            if (text != null) {
                emptyText.setText(text);
            }
            viewFlipper.setDisplayedChild(1);
        }

        /**
         * Does nothing visible until the organizations are loaded, but still records list mode so
         * orgsLoaded() opens the list. The search button is shown only on the school-selection
         * page with the search bar closed.
         */
        public void showList() {
            mapVisible = false;
            if (orgsLoaded) {
                viewFlipper.setDisplayedChild(4);
                listView.getAdapter().notifyDataSetChanged();
                SetupWizard activity = (SetupWizard) getActivity();
                if (activity.currentFragmentIndex == SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX && !searchBarActive) {
                    searchButton.setVisibility(View.VISIBLE);
                    searchBar.setVisibility(View.GONE);
                }
            }
        }

        public void showLoading(@Nullable CharSequence text) {
            if (text != null) {
                loadingText.setText(text);
            }
            viewFlipper.setDisplayedChild(0);
        }

        /**
         * Records map mode, then looks up the map until it is ready and sets it up. Location
         * updates are requested on every call.
         */
        public void showMap() {
            mapVisible = true;
            if (!orgsLoaded) return;

            viewFlipper.setDisplayedChild(3);
            mapList.getAdapter().notifyDataSetChanged();
            searchButton.setVisibility(View.INVISIBLE);
            searchBar.setVisibility(View.GONE);
            // The map is looked up on each call until it is ready, and set up on the call that
            // finds it.
            if (map == null) {
                // The map lives in a child fragment of this fragment's layout, so it is found
                // through the child fragment manager.
                mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.setup_map);
                if (mapFragment != null) {
                    // getMap() can return null while the map is still initializing, which leaves
                    // map null so a later call tries again.
                    map = mapFragment.getMap();
                }
                if (map != null) {
                    map.setMyLocationEnabled(true);
                    UiSettings settings = map.getUiSettings();
                    settings.setMyLocationButtonEnabled(false);
                    settings.setRotateGesturesEnabled(false);
                    settings.setTiltGesturesEnabled(false);
                    settings.setZoomControlsEnabled(false);
                    // The high-school icon's size is used for every marker type in zoomMap's
                    // padding choice.
                    Drawable markerDrawable = getResources().getDrawable(R.drawable.ic_locmark_highschool);
                    if (markerDrawable != null) {
                        markerWidth = markerDrawable.getIntrinsicWidth();
                        markerHeight = markerDrawable.getIntrinsicHeight();
                    }
                }
            }
            // The system service is fetched lazily on the first map display, so list-only use
            // never touches location.
            if (locationManager == null) {
                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            }
            // locationProvider is the static value chosen in the activity's onCreate. minTime and
            // minDistance of 0 ask for the first fix as soon as possible, and onLocationChanged
            // unregisters after it.
            locationManager.requestLocationUpdates(locationProvider, 0, 0.0f, this);
        }

        /**
         * The adapter is notified before the flip, so the results page never shows stale rows.
         */
        public void showSearchResults() {
            searchResultsList.getAdapter().notifyDataSetChanged();
            viewFlipper.setDisplayedChild(2);
        }

        /**
         * Collects the IDs of every source of one type that belongs to any of the given
         * organizations. A set is used, so a source returned more than once counts once. A type
         * not listed throws IllegalArgumentException, so runSelectOrgsSourcesTask must send only
         * the singleton types around this method.
         */
        @NonNull
        private Set<Integer> sourceIDsForOrgsSourceType(Set<Integer> orgIDs, SourceSelection.SourceType type) {
            Set<Integer> sourceIDs = new HashSet<>();
            List<? extends BasicInfo> results;
            switch (type) {
                case NEWS:
                    results = DatabaseUtil.getFeedsInMash(1, orgIDs);
                    break;
                case SPORTS:
                    results = DatabaseUtil.getFeedsInMash(2, orgIDs);
                    break;
                case CALENDAR:
                    // CALENDAR and CAFETERIA use the same query and differ only in the final flag.
                    results = DatabaseUtil.getCalendars(true, orgIDs, false);
                    break;
                case CAFETERIA:
                    results = DatabaseUtil.getCalendars(true, orgIDs, true);
                    break;
                case MEDIA:
                    results = DatabaseUtil.getMediaSources(orgIDs);
                    break;
                case MENUS:
                    results = DatabaseUtil.getCafeteriaMenus(orgIDs);
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected source type");
            }
            for (BasicInfo result : results) {
                sourceIDs.add(result.getId());
            }

            return sourceIDs;
        }

        /**
         * Rebuilds the map markers from mapSearchResults. map.clear() removes every overlay, so
         * markers is cleared too and stays in step with what is drawn. Organizations without a
         * location get no marker, so markers can be shorter than mapSearchResults.
         */
        private void updateMarkers() {
            map.clear();
            markers.clear();
            for (Organization org : mapSearchResults) {
                int resID;
                switch (org.getType()) {
                    case "ELEMENTARY":
                        resID = R.drawable.ic_locmark_elementary;
                        break;
                    case "MIDDLE":
                        resID = R.drawable.ic_locmark_middleschool;
                        break;
                    case "HIGH":
                        resID = R.drawable.ic_locmark_highschool;
                        break;
                    default:
                        resID = R.drawable.ic_locmark_blank_red;
                }
                if (org.getLocation() != null) {
                    Location loc = org.getLocation();
                    LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                    MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(resID))
                            .title(org.getName()).snippet(org.getAddressLine1()).position(latLng);
                    Marker marker = map.addMarker(options);
                    markers.add(marker);
                }
            }
        }

        /**
         * Returns the organizations that can be placed on the map: location present, latitude
         * within -90..90, longitude within -180..180, and not exactly (0, 0). getClosestOrgs
         * relies on this filter because its comparator reads every location without a null check.
         */
        private List<Organization> validMapOrgs() {
            List<Organization> orgs = new ArrayList<>();
            for (Organization org : allOrgs) {
                if (org.getLocation() != null) {
                    double latitude = org.getLocation().getLatitude();
                    double longitude = org.getLocation().getLongitude();
                    if (latitude < -90.0 || latitude > 90.0 ||
                            longitude < -180.0 || longitude > 180.0 ||
                            (latitude == 0.0 && longitude == 0.0)) {
                        // invalid coordinates
                    } else {
                        orgs.add(org);
                    }
                }
            }
            return orgs;
        }

        /**
         * Animates the camera over 1500 ms. With no markers it centers on the user at zoom 15.
         * Otherwise it frames the user and all markers with padding in meters, chosen by how big a
         * marker is relative to the map view.
         */
        private void zoomMap(LatLng userLocation) {
            CameraUpdate cu;
            View mapView = mapFragment.getView();
            // Defaults of 1 keep the ratio divisions below finite when the map view is missing.
            // They also make both ratios large, which picks the larger padding.
            int mapWidth = 1;
            int mapHeight = 1;
            if (mapView != null) {
                mapWidth = mapView.getMeasuredWidth();
                mapHeight = mapView.getMeasuredHeight();
            }
            LatLngBounds bounds = calculateBoundsForMarkers(userLocation);
            if (markers.isEmpty()) {
                cu = CameraUpdateFactory.newLatLngZoom(bounds.northeast, 15.0f);
            } else {
                float widthRatio = (float) markerWidth / mapWidth;
                float heightRatio = (float) markerHeight / mapHeight;
                // Larger markers get more room so their icons are not cut off at the edges.
                // Example: a 64 px tall icon on a 1000 px tall map gives 0.064, above 0.06, so
                // north padding is 1000 m. On a 1200 px map it is 0.053, so north padding is 600
                // m.
                float north = heightRatio > 0.06f ? 1000.0f : 600.0f;
                float east = widthRatio > 0.06f ? 400.0f : 300.0f;
                float south = 500.0f;
                // West mirrors east so the user stays horizontally balanced. South is fixed at 500
                // m.
                float west = east;
                bounds = addPaddingToBounds(bounds, north, east, south, west);
                // Padding is already in the bounds, so the pixel padding argument is 0.
                cu = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, 0);
            }
            map.animateCamera(cu, 1500, null);
        }
    }

    /**
     * First page. Its only dynamic parts are the organization label in the intro text and the
     * find-by-location button, which is hidden when maps cannot be used.
     */
    public static class WelcomeFragment extends Fragment {
        private Button findByMapButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.setup_wizard_welcome, container, false);
            if (rootView != null) {
                TextView tv = (TextView) rootView.findViewById(R.id.frag_text);
                // The organization label is lowercased to fit inside the surrounding sentence.
                tv.setText(getString(R.string.to_get_started, PLUtil.getOrgLabel(true).toLowerCase()));
                findByMapButton = (Button) rootView.findViewById(R.id.find_by_my_location);
            }
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The check runs on every resume because hasPlayServices is refreshed in the
            // activity's onResume and mapEnabled can drop to false in onCreate. Once hidden, the
            // button is never shown again here.
            if ((!hasPlayServices || !mapEnabled) && findByMapButton != null) {
                findByMapButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Serves the three fragments the activity holds instead of creating them on demand. The
     * positions it knows match the *_PAGE_INDEX constants, and getCount limits the pager to those
     * three, so the null default is not reached by the pager.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case WELCOME_FRAGMENT_PAGE_INDEX:
                    fragment = welcomeFragment;
                    break;
                case SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX:
                    fragment = schoolSelectFragment;
                    break;
                case FINISH_FRAGMENT_PAGE_INDEX:
                    fragment = finishedFragment;
                    break;
                default:
                    fragment = null;
            }
            return fragment;
        }
    }

    /**
     * These indices are both pager positions and values of currentFragmentIndex, which showList
     * compares against SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX.
     */
    public static final int FINISH_FRAGMENT_PAGE_INDEX = 2;
    public static final int SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX = 1;

    public static final int WELCOME_FRAGMENT_PAGE_INDEX = 0;
    /**
     * Evaluated once when the class loads, using the application context, so they do not follow
     * later configuration changes.
     */
    private static final float MAX_HEIGHT = PLUtil.dipsToPixels(PLApplication.getContext(), 700);
    private static final float MAX_WIDTH = PLUtil.dipsToPixels(PLApplication.getContext(), 400);

    /**
     * Straight-line distance in meters, computed by Location.distanceBetween into a one-element
     * array. If either point is null it returns 0, so such an entry sorts as if it were at the
     * reference point.
     */
    public static float distanceBetween(LatLng start, LatLng end) {
        float distance = 0.0f;
        if (!(start == null || end == null)) {
            float[] result = new float[1];
            Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, result);
            distance = result[0];
        }
        return distance;
    }

    /**
     * Static so the static nested fragments can read them. hasPlayServices is refreshed on every
     * activity resume. locationProvider is set in onCreate. mapEnabled starts true and is only
     * ever set to false in this class, so once a launch finds no provider it stays false for the
     * life of the process.
     */
    public static boolean hasPlayServices = false;
    public static String locationProvider = null;
    public static boolean mapEnabled = true;

    private ImageView abPrevious;
    private Button closeButton;
    /**
     * Tracks which page the wizard logic believes is showing, separately from the pager's own
     * current item.
     */
    private int currentFragmentIndex = WELCOME_FRAGMENT_PAGE_INDEX;
    private TextView dialogTitle;
    private FinishedFragment finishedFragment;
    private LinearLayout loadingView;
    private LinearLayout buttonBar;
    private Button mapListSwitch;
    private Button nextButton;
    private BroadcastReceiver onDataLoadedReceiver;
    private NonSwipeViewPager viewPager;
    private int playServicesStatus;
    private RelativeLayout searchBar;
    private ImageButton searchButton;
    private SchoolSelectFragment schoolSelectFragment;
    private TextView vpi;
    private WelcomeFragment welcomeFragment;

    public void exitSetupWizard(View v) {
        finish();
    }

    /**
     * Opens the fragment's search mode. The fragment then updates this activity's header views
     * through setSearchBarActive.
     */
    public void expandSearch() {
        schoolSelectFragment.expandSearch();
    }

    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    public boolean getHasPlayServices() {
        return hasPlayServices;
    }

    public Button getNextButton() {
        return nextButton;
    }

    /**
     * The fragment starts submitting and shows its saving screen, then the header is reset here so
     * search, switch and back arrow cannot interrupt while the submit runs.
     */
    public void nextButtonClicked(View v) {
        schoolSelectFragment.onNextButtonClicked(v);
        dialogTitle.setVisibility(View.VISIBLE);
        vpi.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.INVISIBLE);
        searchBar.setVisibility(View.GONE);
        mapListSwitch.setVisibility(View.GONE);
        abPrevious.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the four header and footer buttons registered in onCreate. Other views are
        // not routed here.
        switch (v.getId()) {
            case R.id.close:
                exitSetupWizard(v);
                break;
            case R.id.map_list_switch:
                onSwitchButtonClicked(v);
                break;
            case R.id.next:
                nextButtonClicked(v);
                break;
            case R.id.search_button:
                expandSearch();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragment is restored: the pager shows the ones made below, which the fields hold.
        super.onCreate(null);
        playServicesStatus = 10;  // undefined value
        // Chosen before any view exists, because a null result disables the map further down.
        locationProvider = PLUtil.getPreferredLocationProvider(this, null);
        PLLog.debug(this, "Using location provider " + locationProvider);
        setContentView(R.layout.setup_wizard_main);
        nextButton = (Button) findViewById(R.id.next);
        closeButton = (Button) findViewById(R.id.close);
        searchButton = (ImageButton) findViewById(R.id.search_button);
        searchBar = (RelativeLayout) findViewById(R.id.dialog_search_bar);
        mapListSwitch = (Button) findViewById(R.id.map_list_switch);
        dialogTitle = (TextView) findViewById(R.id.dialog_action_bar_title);
        vpi = (TextView) findViewById(R.id.vpi);
        viewPager = (NonSwipeViewPager) findViewById(R.id.pager);
        loadingView = (LinearLayout) findViewById(R.id.loading_overlay);
        buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        abPrevious = (ImageView) findViewById(R.id.ab_previous);

        mapListSwitch.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        searchBar.setVisibility(View.GONE);
        searchButton.setVisibility(View.INVISIBLE);
        dialogTitle.setText(getString(R.string.app_setup));
        vpi.setText(getString(R.string.setup_wizard_page_1_of_3));
        mapListSwitch.setVisibility(View.GONE);

        // Without a provider there is no way to get a fix, so every map entry point is hidden
        // through mapEnabled.
        if (locationProvider == null) {
            mapEnabled = false;
            PLLog.debug(this, "No location provider. Disabling map.");
        }

        // The adapter is set before the fragment fields are filled. This relies on the pager
        // asking for pages later, during layout, rather than inside setAdapter.
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        welcomeFragment = new WelcomeFragment();
        schoolSelectFragment = new SchoolSelectFragment();
        finishedFragment = new FinishedFragment();

        // The pager and buttons stay hidden behind the loading overlay until organizationsLoaded
        // is called back.
        loadingView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        buttonBar.setVisibility(View.GONE);

        // This activity is passed as the callback, and onDestroy cancels it under the same tag.
        Organization.loadOrganizationsWithCompletion("SetupWizard", this);
        setupWindow();
    }

    @Override
    protected void onDestroy() {
        Organization.cancelOrgLoadedCallback("SetupWizard");
        if (onDataLoadedReceiver != null) {
            PLUtil.unregisterReceiver(onDataLoadedReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, since Play Services can be installed or updated while the
        // wizard is in the background.
        int playAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        setPlayServicesStatus(playAvailable);
    }

    public void onSwitchButtonClicked(View button) {
        schoolSelectFragment.onSwitchButtonClicked(button, dialogTitle);
    }

    /**
     * Only reveals the wizard. The organization list itself is kept by the school-selection
     * fragment through its own callback.
     */
    @Override
    public void organizationsLoaded(List<Organization> organizations) {
        loadingView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
    }

    /**
     * Moves to the last page, hides next, and turns close into the finish action, which calls
     * finish() through exitSetupWizard.
     */
    public void segueToFinish(View v) {
        currentFragmentIndex = FINISH_FRAGMENT_PAGE_INDEX;
        viewPager.setCurrentItem(currentFragmentIndex);
        dialogTitle.setText(getString(R.string.app_setup));
        vpi.setText(getString(R.string.setup_wizard_page_3_of_3));
        nextButton.setVisibility(View.GONE);
        closeButton.setText(R.string.finish);
    }

    /**
     * Enters the selection page in list mode. The map/list switch is shown only when Play Services
     * is available and a location provider exists.
     */
    public void segueToList(View v) {
        currentFragmentIndex = SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX;
        viewPager.setCurrentItem(currentFragmentIndex);
        dialogTitle.setText(getString(R.string.Select));
        vpi.setText(getString(R.string.setup_wizard_page_2_of_3));
        nextButton.setVisibility(View.VISIBLE);
        if (hasPlayServices) {
            mapListSwitch.setVisibility(mapEnabled ? View.VISIBLE : View.GONE);
            mapListSwitch.setText(R.string.map);
        }
        schoolSelectFragment.showList();
    }

    /**
     * Enters the selection page in map mode. Unlike segueToList, this does not check
     * hasPlayServices. It hands off to showMap, which waits for the organizations if they are not
     * loaded yet.
     */
    public void segueToMap(View v) {
        currentFragmentIndex = SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX;
        viewPager.setCurrentItem(currentFragmentIndex);
        dialogTitle.setText(getString(R.string.Location));
        vpi.setText(getString(R.string.setup_wizard_page_2_of_3));
        nextButton.setVisibility(View.VISIBLE);
        mapListSwitch.setVisibility(mapEnabled ? View.VISIBLE : View.GONE);
        mapListSwitch.setText(R.string.list);
        schoolSelectFragment.showMap();
    }

    public void setAbPreviousVisibility(int visibility) {
        abPrevious.setVisibility(visibility);
    }

    public void setDialogTitleVisibility(int visibility) {
        dialogTitle.setVisibility(visibility);
    }

    /**
     * Controls the page label, the "page N of 3" text.
     */
    public void setPagerVisibility(int visibility) {
        vpi.setVisibility(visibility);
    }

    private void setPlayServicesStatus(int status) {
        playServicesStatus = status;
        // Only ConnectionResult.SUCCESS counts as available. Any other status, such as one needing
        // an update, hides the map options.
        hasPlayServices = (playServicesStatus == ConnectionResult.SUCCESS);
    }

    /**
     * Dims the activity behind at 0.75 and sizes the window as a dialog. It is 60 dp narrower and
     * 120 dp shorter than the screen, capped at MAX_WIDTH by MAX_HEIGHT. Example: on a 1080 px
     * wide screen where 60 dp is 180 px, the width becomes 900 px, below a 1200 px cap.
     */
    private void setupWindow() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.dimAmount = 0.75f;
        getWindow().setAttributes(layoutParams);

        // set window size -- not full sized
        Point size = PLUtil.getScreenSize();
        float height = size.y;
        float width = size.x;
        width -= PLUtil.dipsToPixels(this, 60);
        height -= PLUtil.dipsToPixels(this, 120);
        // restrict the dialog size
        if (width > MAX_WIDTH) width = MAX_WIDTH;
        if (height > MAX_HEIGHT) height = MAX_HEIGHT;
        getWindow().setLayout((int) width, (int) height);
        // Touches outside the window are ignored, so the wizard closes only through its close or
        // finish button.
        setFinishOnTouchOutside(false);
    }
}
