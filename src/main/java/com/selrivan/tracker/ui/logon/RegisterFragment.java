/*
 * Registration and profile screen that joins this device to a named group, creating the group if
 * it does not exist. Pressing Enter in the name or group field moves focus to the next field and
 * keeps the keyboard open; Enter in the password field, or the save button, runs save. The save
 * button stays disabled until ThreadUtil.Do has built the member and group services. save then
 * validates the input, checks or creates the group, stores the member and opens the map. The
 * shared ContextService data supplies prefilled values and receives the saved group and member.
 */
package com.selrivan.tracker.ui.logon;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selrivan.tracker.MainActivity;
import com.selrivan.tracker.R;
import com.selrivan.tracker.dto.GroupDto;
import com.selrivan.tracker.dto.MemberDto;
import com.selrivan.tracker.service.ContextService;
import com.selrivan.tracker.service.entity.GroupService;
import com.selrivan.tracker.service.entity.MemberService;
import com.selrivan.tracker.ui.map.MapFragment;
import com.selrivan.tracker.util.PermissionUtil;
import com.selrivan.tracker.util.ThreadUtil;
import com.google.android.gms.common.util.Strings;

public class RegisterFragment extends Fragment {
    /**
     * Shared context; its member and group prefill the form, and save writes the saved group and
     * member back into it.
     */
    private final ContextService.ContextData context = ContextService.Context;

    private FragmentActivity activity;
    private MemberService memberService;
    private GroupService groupService;

    private EditText nameText;
    private EditText groupNameText;
    private EditText passwordText;
    private Button cancelButton;
    private Button saveButton;

    /**
     * Escape clears the name; Enter on ACTION_DOWN moves focus to the group field. Both keys
     * return true on down and up, so Enter never reaches the field itself.
     */
    private final View.OnKeyListener nameTextKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                Log.i("RegisterFragment", "nameText Esc key pressed");
                nameText.setText("");
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                Log.i("RegisterFragment", "nameText Enter key pressed");
                if (event.getAction() == KeyEvent.ACTION_DOWN) ThreadUtil.Do(() -> {
                }).then(aVoid -> {
                    // Focus changes only if requestFocus succeeds; the keyboard is forced visible
                    // before the name field gives up focus.
                    if (groupNameText.requestFocus()) {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        nameText.clearFocus();
                    }
                });
                return true;
            }
            return false;
        }
    };
    /**
     * Same pattern as the name listener, moving focus from the group name to the password.
     */
    private final View.OnKeyListener groupNameTextKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                Log.i("RegisterFragment", "groupNameText Esc key pressed");
                groupNameText.setText("");
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                Log.i("RegisterFragment", "groupNameText Enter key pressed");
                if (event.getAction() == KeyEvent.ACTION_DOWN) ThreadUtil.Do(() -> {
                }).then(aVoid -> {
                    if (passwordText.requestFocus()) {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        groupNameText.clearFocus();
                    }
                });
                return true;
            }
            return false;
        }
    };
    /**
     * Escape clears the password; Enter on ACTION_DOWN submits the form through save.
     */
    private final View.OnKeyListener passwordTextKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                Log.i("LoginFragment", "passwordText Esc key pressed");
                passwordText.setText("");
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                Log.i("LoginFragment", "passwordText Enter key pressed");
                if (event.getAction() == KeyEvent.ACTION_DOWN) save();
                return true;
            }
            return false;
        }
    };
    private final View.OnClickListener cancelButtonListener = view -> {
        Log.i("LoginFragment", "cancelButton click");
        // Cancel returns to the map only when a member is already registered; without one there is
        // nothing to go back to, and the button is also disabled below.
        if (context.member == null) return;
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, MapFragment.newInstance()).commitNow();
    };
    private final View.OnClickListener saveButtonListener = view -> {
        Log.i("LoginFragment", "saveButton click");
        save();
    };

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.register_fragment, container, false);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        nameText = activity.findViewById(R.id.nameText);
        nameText.setOnKeyListener(nameTextKeyListener);

        groupNameText = activity.findViewById(R.id.groupText);
        groupNameText.setOnKeyListener(groupNameTextKeyListener);

        passwordText = activity.findViewById(R.id.passwordText);
        passwordText.setOnKeyListener(passwordTextKeyListener);

        cancelButton = activity.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(cancelButtonListener);
        cancelButton.setEnabled(context.member != null);

        saveButton = activity.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(saveButtonListener);
        // Kept disabled until the services below exist, since save uses both of them.
        saveButton.setEnabled(false);

        // Member values are applied first, so when a group is also present its name wins in the
        // group field and its password is filled in.
        if (context.member != null) {
            nameText.setText(context.member.getName());
            groupNameText.setText(context.member.getGroup());
        }

        if (context.group != null) {
            groupNameText.setText(context.group.getName());
            passwordText.setText(context.group.getPassword());
        }

        ThreadUtil.Do(() -> {
            memberService = new MemberService(MainActivity.mongoService);
            groupService = new GroupService(MainActivity.mongoService);
        }).then(aVoid -> {
            saveButton.setEnabled(true);
        });
    }

    private void save() {
        String name = nameText.getText().toString();
        // Each field must contain a non-whitespace character; the first empty one shows a toast
        // and stops before any database work.
        if (Strings.isEmptyOrWhitespace(name)) {
            Toast.makeText(activity, "Введите имя!", Toast.LENGTH_LONG).show();
            return;
        }
        String groupName = groupNameText.getText().toString();
        if (Strings.isEmptyOrWhitespace(groupName)) {
            Toast.makeText(activity, "Введите название группы!", Toast.LENGTH_LONG).show();
            return;
        }
        String password = passwordText.getText().toString();
        if (Strings.isEmptyOrWhitespace(password)) {
            Toast.makeText(activity, "Введите пароль группы!", Toast.LENGTH_LONG).show();
            return;
        }

        // Lookups and writes run inside ThreadUtil.Do, while toasts and the fragment swap go
        // through runOnUiThread so they run on the UI thread. A return inside this lambda only
        // leaves the lambda, so nothing further is saved and the form stays open.
        ThreadUtil.Do(() -> {
            GroupDto group = groupService.load(groupName);
            if (group == null) {
                // A new group needs a score of at least 5 from PermissionUtil.getPasswordStrength;
                // a lower score shows the rules toast and creates nothing.
                if (PermissionUtil.getPasswordStrength(password) < 5) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, "Пароль должен содержать не менее 1 буквенного символа верхнего регистра, " +
                                    "не менее 1 буквенного символа нижнего регистра, " +
                                    "не менее 1 числового символа и состоять из восьми или более символов!",
                                    Toast.LENGTH_LONG).show());
                    return;
                }
                group = new GroupDto();
                group.setName(groupName);
                group.setPassword(password);
                groupService.save(group);
                context.setGroup(group);
            } else {
                // An existing group can be joined only with its exact stored password, compared
                // case-sensitively with String.equals; for example, "Abc12345" is rejected when
                // "abc12345" is stored.
                if (!password.equals(group.getPassword())) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, "Введите верный пароль группы \"" + groupName + "\" !",
                                    Toast.LENGTH_LONG).show());
                    return;
                }
                // The name is unchanged because the group was loaded by it; the group is saved
                // again and becomes the current group.
                group.setName(groupName);
                groupService.save(group);
                context.setGroup(group);
            }

            MemberDto member = new MemberDto();
            // The device id and location come from the shared context rather than being computed
            // here. The member keeps the group password, which is the value LoginFragment matches
            // on.
            member.setDeviceId(context.deviceId);
            member.setName(name);
            member.setGroup(groupName);
            member.setPassword(password);
            member.setLocation(context.deviceLocation);
            // The member is saved and put into the context before the map opens, so the map screen
            // can read it.
            memberService.save(member);
            context.setMember(member);

            activity.runOnUiThread(() -> activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, MapFragment.newInstance())
                    .commitNow());
        });
    }


}
