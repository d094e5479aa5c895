/*
 * Login screen that checks a typed password against the member record stored for this device.
 * onActivityCreated opens the "tracker" database and builds a MemberService via ThreadUtil.Do.
 * Only after that finishes does it wire the password field and button, so tryToLogin never runs
 * with a null service. A successful lookup stores the member in the shared ContextService data and
 * replaces the container with the map screen.
 */
package com.selrivan.tracker.ui.logon;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selrivan.tracker.R;
import com.selrivan.tracker.dto.MemberDto;
import com.selrivan.tracker.service.ContextService;
import com.selrivan.tracker.service.MongoService;
import com.selrivan.tracker.service.entity.MemberService;
import com.selrivan.tracker.ui.map.MapFragment;
import com.selrivan.tracker.util.PermissionUtil;
import com.selrivan.tracker.util.ThreadUtil;
import com.mongodb.client.model.Filters;

import crawlink.Promise;

import org.bson.conversions.Bson;

public class LoginFragment extends Fragment {
    /**
     * Shared context object; tryToLogin writes the logged-in member here so later screens can read
     * it.
     */
    private final ContextService.ContextData context = ContextService.Context;

    private FragmentActivity activity;
    private MongoService mongoService;
    private MemberService memberService;

    private EditText passwordText;
    private Button tryToLoginButton;

    private final View.OnKeyListener passwordTextKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Escape clears the field; Enter starts a login only on ACTION_DOWN, so one press
            // (down then up) logs in once. Both keys return true on down and up so the field never
            // receives them; every other key returns false and types normally.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                Log.i("LoginFragment", "passwordText Esc key pressed");
                passwordText.setText("");
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                Log.i("LoginFragment", "passwordText Enter key pressed");
                if (event.getAction() == KeyEvent.ACTION_DOWN) tryToLogin();
                return true;
            }
            return false;
        }
    };
    private final View.OnClickListener tryToLoginButtonListener = view -> {
        Log.i("LoginFragment", "tryToLoginButton click");
        tryToLogin();
    };

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        ThreadUtil.Do(() -> {
            mongoService = new MongoService("tracker");
            memberService = new MemberService(mongoService);
        }).then(aVoid -> {

            passwordText = activity.findViewById(R.id.passwordText);
            passwordText.setOnKeyListener(passwordTextKeyListener);

            tryToLoginButton = activity.findViewById(R.id.tryToLoginButton);
            tryToLoginButton.setOnClickListener(tryToLoginButtonListener);

        }).error(error -> {
            // Errors are rethrown as RuntimeException. An error that is itself a
            // Promise.OnErrorListener is instead given a listener that rethrows whatever it
            // reports.
            if (!(error instanceof Promise.OnErrorListener))
                throw new RuntimeException(error.toString());
            else
                ((Promise.OnErrorListener) error).onError((Promise.OnErrorListener) throwable -> {
                    throw new RuntimeException(throwable.toString());
                });
        });
    }

    private void tryToLogin() {
        // Hashed the same way as LocationWorker's device id, so it matches the deviceId stored for
        // this device.
        String deviceId = PermissionUtil.MD5(PermissionUtil.getDeviceId(getContext()));
        String password = passwordText.getText().toString();
        ThreadUtil.Do(() -> {
            // Both fields must match; for example, the right device with a wrong password finds no
            // record.
            Bson bsonFilter = Filters.and(
                    Filters.eq("deviceId", deviceId),
                    Filters.eq("password", password));
            return memberService.read(bsonFilter);
        }).then(memberData -> {
            // A null result, meaning no matching member, does nothing: no message appears and the
            // login screen stays.
            if (memberData != null) {
                context.setMember((MemberDto) memberData);
                // commitNow swaps in the map synchronously, so this fragment has already been
                // replaced when the callback returns.
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, MapFragment.newInstance()).commitNow();
            }
        }).error(error -> Toast.makeText(activity, error.toString(), Toast.LENGTH_LONG).show());
    }
}
