/*
 * Periodically reads this device's position and stores it against its hashed device id through a
 * shared MemberService. doWork creates that service lazily. Then, inside ThreadUtil.Await, it
 * prepares a Looper, holds a partial wake lock, asks forceGetCurrentLocation for a fix and passes
 * any non-null result to writeLocation. The service and the hashed id are static fields, so every
 * worker instance in the process shares them, and the class lock guards both creating the service
 * and writing updates.
 */
package com.selrivan.tracker.service.worker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selrivan.tracker.MainActivity;
import com.selrivan.tracker.dto.MemberDto;
import com.selrivan.tracker.service.entity.MemberService;
import com.selrivan.tracker.util.PermissionUtil;
import com.selrivan.tracker.util.ThreadUtil;
import com.yandex.mapkit.geometry.Point;

import java.util.Date;

public class LocationWorker extends Worker {
    /**
     * Created once per process by doWork using double-checked locking; volatile makes other
     * threads see the fully constructed instance.
     */
    public static volatile MemberService memberService = null;
    private static volatile String deviceId = null;

    public LocationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // Overwritten on every construction with the MD5 of the device id; writeLocation reads
        // this static value.
        deviceId = PermissionUtil.MD5(PermissionUtil.getDeviceId(getApplicationContext()));
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.e("LocationWorker", String.join(", ", getTags()));

        if (memberService == null) {
            synchronized (LocationWorker.class) {
                if (memberService == null)
                    memberService = new MemberService(MainActivity.mongoService);
            }
        }

        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        PowerManager.WakeLock wakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());

        try {
            // Any Throwable from this block is swallowed, including one from Looper.prepare or
            // from the location or database calls, so the work always reports success and is never
            // retried.
            ThreadUtil.Await(() -> {
                Looper.prepare();
                try {
                    // The 5000 ms timeout limits how long the CPU is kept awake if the block
                    // stalls; the finally releases the lock sooner on a normal exit.
                    wakeLock.acquire(5000);
                    Location location = forceGetCurrentLocation(locationManager);
                    if (location != null)
                        writeLocation(location);
                } finally {
                    wakeLock.release();
                }
            });
        } catch (Throwable ignored) {
        }

        return Result.success();
    }

    @SuppressLint("MissingPermission")
    private Location forceGetCurrentLocation(LocationManager locationManager) {
        // Either fine or coarse permission is enough; with neither, null is returned and doWork
        // writes nothing.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Log.e("LocationWorker", "Thread iteration time = " + new Date().toString());
            // ask every provider for a fresh fix so the last known locations get refreshed
            locationManager.getAllProviders().forEach(provider ->
                    locationManager.requestSingleUpdate(provider, location -> {
                    }, Looper.getMainLooper()));

            // The requests above deliver asynchronously to no-op listeners, so these reads return
            // whatever each provider had cached before. Providers are tried in the order GPS,
            // network, passive, fused; for example, if GPS has nothing and network holds a fix,
            // the network fix is returned.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
            return location;
        }
        return null;
    }

    private void writeLocation(Location location) {
        Log.e("LocationWorker", "Thread iteration writeLocation = " + location.toString());
        MemberDto memberDto = new MemberDto();
        memberDto.setDeviceId(deviceId);
        // Only the device id and position are set; Point takes latitude first, then longitude.
        memberDto.setLocation(new Point(location.getLatitude(), location.getLongitude()));
        // This is the same lock as the lazy creation in doWork, so updates from concurrent workers
        // run one at a time.
        synchronized (LocationWorker.class) {
            memberService.updateLocation(memberDto);
        }
    }
}
