/*
 * Entry screen with two buttons that replace the container fragment with either the login or the
 * registration screen. Each transaction uses commitNow, so the swap is applied before the click
 * handler returns.
 */
package com.selrivan.tracker.ui.logon;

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

import com.selrivan.tracker.R;
import com.selrivan.tracker.service.ContextService;

public class LogonFragment extends Fragment {
    private final ContextService.ContextData context = ContextService.Context;
    private FragmentActivity activity;

    private Button loginButton;
    private Button registerButton;

    private final View.OnClickListener loginButtonListener = view -> {
        Log.i("LogonFragment", "loginButton click");
        // The replaced fragment is discarded, not added to the back stack.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, LoginFragment.newInstance()).commitNow();
    };
    private final View.OnClickListener registerButtonListener = view -> {
        Log.i("LogonFragment", "registerButton click");
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, RegisterFragment.newInstance()).commitNow();
    };

    public static LogonFragment newInstance() {
        return new LogonFragment();
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.logon_fragment, container, false);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        // Views are looked up through the activity; this works because the fragment's inflated
        // layout is already attached by onActivityCreated, and the ids must exist in
        // logon_fragment.
        loginButton = activity.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(loginButtonListener);

        registerButton = activity.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(registerButtonListener);
    }
}
