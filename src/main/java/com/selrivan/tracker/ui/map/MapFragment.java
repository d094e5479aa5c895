/*
 * Shows the map screen. Once the activity is created it finds the map and register button in the
 * activity's layout, then loads all members of the signed-in member's group on a background
 * thread. It adds a placemark labelled with the name of each member that has a location. The
 * register button swaps this fragment for RegisterFragment in the same container.
 */
package com.selrivan.tracker.ui.map;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mongodb.client.model.Filters;
import com.selrivan.tracker.MainActivity;
import com.selrivan.tracker.R;
import com.selrivan.tracker.dto.MemberDto;
import com.selrivan.tracker.service.ContextService;
import com.selrivan.tracker.service.entity.MemberService;
import com.selrivan.tracker.ui.logon.RegisterFragment;
import com.selrivan.tracker.util.ThreadUtil;
import com.yandex.mapkit.mapview.MapView;

import java.util.List;

public class MapFragment extends Fragment {
    /**
     * The shared session; member must be set before onActivityCreated runs, since its group is
     * read there.
     */
    private final ContextService.ContextData context = ContextService.Context;

    private FragmentActivity activity;
    private MapView mapView;
    private Button registerButton;

    private final View.OnClickListener registerButtonListener = view -> {
        Log.i("MapFragment", "registerButton click");
        // commitNow swaps the screen synchronously, so the register form is in place when the
        // click returns.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, RegisterFragment.newInstance()).commitNow();
    };

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are found through the activity; this works because the fragment's inflated view is
        // already attached to the container at this point.
        activity = getActivity();

        mapView = activity.findViewById(R.id.mapView);

        registerButton = activity.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(registerButtonListener);

        // Read on the main thread before the task starts, so the background lambda uses a plain
        // string.
        String group = context.member.getGroup();
        // The query runs off the main thread, and Promise.then posts the result back to the main
        // looper, so the map is changed only there; a failed query fires no then listener and
        // draws nothing.
        ThreadUtil.Do(() -> {
            return new MemberService(MainActivity.mongoService).readAll(Filters.eq("group", group));
        }).then(members -> {
            // The cast matches what readAll returns, since Promise carries results as Object.
            for (MemberDto member : (List<MemberDto>) members)
                if (member.getLocation() != null)
                    mapView.getMap().getMapObjects().addPlacemark(member.getLocation()).setText(member.getName());
        });
    }
}
