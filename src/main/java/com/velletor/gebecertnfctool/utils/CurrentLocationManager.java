/*
 * Reads the device's last known GPS location and returns it as a JSON object holding longitude and
 * latitude strings. When fine-location permission is missing, it asks the MainActivity for it and
 * returns null, so callers must try again after the permission result arrives. Each call that has
 * permission also starts GPS updates. Their listener unregisters itself at the first non-null fix.
 */
package com.velletor.gebecertnfctool.utils;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.velletor.gebecertnfctool.ui.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentLocationManager {

    private Context mContext;
    private MainActivity mActivity;
    private LocationManager mLocationManager;
    private Toast mToast;

    public CurrentLocationManager(Context context, MainActivity activity) {
        mContext = context;
        mActivity = activity;
        // Fetched once and shared by getCurrentLocation and the listener.
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registered by getCurrentLocation. Its only effect is to stop GPS updates once a non-null
     * location arrives; the other callbacks do nothing.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                mLocationManager.removeUpdates(mLocationListener);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    public JSONObject getCurrentLocation() {
        // Does not wait for the user. The result comes later through the activity's
        // onRequestPermissionsResult with request code 114.
        if (!isPermissionsGranted()) {
            requestPermissions();
            return null;
        }
        try {
            // Asks for GPS fixes at most every 500 ms and at least 1 m apart, which can refresh
            // the cached fix read on the next line.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, mLocationListener);
            Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Null when GPS has no cached fix yet, for example right after GPS is switched on.
            if (location == null) {
                return null;
            }
            JSONObject loc = new JSONObject();
            try {
                // Coordinates are stored as strings made from the doubles, e.g. "13.4" rather than
                // the number 13.4.
                loc.put("longitude", "" + location.getLongitude());
                loc.put("latitude", "" + location.getLatitude());
                return loc;
            } catch (JSONException e) {
                Log.e("Error", e.getLocalizedMessage());
                return null;
            }
        } catch (SecurityException e) {
            Log.e("Error", "Security exception");
            return null;
        }

    }

    /**
     * Only ACCESS_FINE_LOCATION is checked, the permission that GPS_PROVIDER needs.
     */
    private boolean isPermissionsGranted() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 114);
    }

    /**
     * Builds a dialog whose positive button opens the system location source settings and whose
     * negative button only closes it.
     */
    private void showSettingAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
        alertDialog.setTitle("GPS设置！");
        alertDialog.setMessage("GPS未启用，是否要进入设置画面？ ");
        alertDialog.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mActivity.startActivity(intent);
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
