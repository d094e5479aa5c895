/*
 * Starts the app: onCreate stores the hashed device id in the shared context, adds the last GPS
 * fix when location permission was already granted, schedules the periodic location work and shows
 * the logon screen in the container. The static MongoService is the database handle the screens
 * reach through this class.
 */
package com.selrivan.tracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.selrivan.tracker.service.ContextService;
import com.selrivan.tracker.service.MongoService;
import com.selrivan.tracker.service.worker.LocationWorker;
import com.selrivan.tracker.ui.logon.LogonFragment;
import com.selrivan.tracker.util.PermissionUtil;
import com.yandex.mapkit.geometry.Point;

import java.util.concurrent.TimeUnit;

public class MainActivity extends FragmentActivity {
    /**
     * Built when the class first loads, so the tracker.mongodb.uri property must be set before
     * then; later changes to the property don't reach this instance.
     */
    public static final MongoService mongoService = new MongoService("tracker");

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // The raw ANDROID_ID is stored only as its MD5 hex; the tests expect member documents
        // keyed by this hash.
        ContextService.Context.deviceId = PermissionUtil.MD5(PermissionUtil.getDeviceId(this));

        // The request is answered asynchronously, so the check below sees only permissions granted
        // before this start.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Null when no GPS fix is cached, and the context's location is then left as it was.
            Location location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null)
                ContextService.Context.deviceLocation = new Point(location.getLatitude(), location.getLongitude());
        }
        // KEEP leaves an already scheduled work of this name in place, so each launch doesn't
        // restart its period; 15 minutes is WorkManager's minimum interval.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("LocationWorker", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(LocationWorker.class, 15, TimeUnit.MINUTES).build());

        // On recreation the fragment manager restores the shown screen, so the logon screen is
        // added only on a first create.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, LogonFragment.newInstance()).commitNow();
    }
}
