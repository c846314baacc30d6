/*
 * Runs Android Geocoder lookups on AsyncTask's shared thread pool, either from a coordinate to one
 * address turned into text by StringUtils.decodeAddress, or from a place name to up to 20 Address
 * objects. Results reach an OnResult on the main thread through onPostExecute. Each started task
 * is kept in a list so removeTasks can cancel them all; only removeTasks empties that list.
 */
package com.dorsavik.android.orbit.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocoderHelper {
    private Context context;
    private List<GeocoderTask> tasks;

    public GeocoderHelper(Context context) {
        this.context = context;
        tasks = new ArrayList<>();
    }

    public void addGeocoderTasks(double lat, double lon, OnResult resultCallback) {
        GeocoderTask task = new GeocoderTask(context, resultCallback, false);
        // The coordinates travel as strings and are parsed back with Double.valueOf in
        // doInBackground.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(lat), String.valueOf(lon));

        tasks.add(task);
    }

    public void addGeocoderTasks(String address, OnResult resultCallback) {
        GeocoderTask task = new GeocoderTask(context, resultCallback, true);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);

        tasks.add(task);
    }

    public void removeTasks() {
        for (GeocoderTask task :
                tasks) {
            if(!task.isCancelled())
                task.cancel(true);
        }
        tasks.clear();
    }

    static class GeocoderTask extends AsyncTask<String, Void, List<Address>> {
        /**
         * A weak reference lets the Context be collected while a lookup is pending; if it is gone,
         * the task gives no callback.
         */
        private WeakReference<Context> contextRef;
        private OnResult resultCallback;
        private boolean byName;

        public GeocoderTask(Context context, OnResult resultCallback, boolean byName) {
            this.resultCallback = resultCallback;
            this.byName = byName;
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected List<Address> doInBackground(String... args) {
            if (isCancelled() || contextRef.get() == null)
                return null;
            // Results are always requested in Locale.US, whatever the device language is.
            Geocoder geocoder = new Geocoder(contextRef.get(), Locale.US);

            List<Address> addresses = null;
            // byName picks the lookup: a reverse lookup asks for one result, a name lookup for up
            // to 20. IOException and IllegalArgumentException are swallowed, leaving addresses
            // null.
            try {
                if (!byName)
                    addresses = geocoder.getFromLocation(Double.valueOf(args[0]), Double.valueOf(args[1]), 1);
                else
                    addresses = geocoder.getFromLocationName(args[0], 20);
            } catch (IOException | IllegalArgumentException e) {
            }

            // An empty list is turned into null so onPostExecute treats it as a failure.
            if (addresses == null || addresses.size() == 0)
                return null;
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            super.onPostExecute(addresses);

            // When the Context has been collected, no method of the callback is called, not even
            // onFailed.
            if (contextRef.get() == null)
                return;

            if (addresses != null) {
                // A name lookup delivers the whole list; a reverse lookup delivers only the first
                // address, as decoded text.
                if (byName)
                    resultCallback.onSucess(addresses);
                else
                    resultCallback.onSucess(StringUtils.decodeAddress(addresses.get(0)));
            } else {
                // Every failure, whether an error or no match, reports the same empty message.
                resultCallback.onFailed("");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * A class with empty bodies rather than an interface, so callers override only the overloads
     * they need.
     */
    public static class OnResult {
        public void onSucess(String address) {
        }

        public void onSucess(List<Address> addresses) {
        }

        public void onFailed(String msg) {
        }
    }
}
