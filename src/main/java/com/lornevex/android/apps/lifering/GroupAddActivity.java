/*
 * Lets the user create a group or edit one, chosen by the "edit_mode" and "position" extras. In
 * edit mode the controls are filled from the group-book entry at that position, and the name and
 * access choice are locked. Tappable option and chip views flip the AnimCheckBox fields, which
 * hold the real state, and refreshUi then restyles every view from those boxes. Save checks the
 * name, builds a GroupInfo into pendingGroup and updates the "ptt_group" preference. An edit is
 * written straight to the group book, while a new group is passed to GroupAuthorizeTask. The reply
 * comes back through statusReceiver, which is registered for the whole activity lifetime and
 * either stores pendingGroup or shows why it was refused.
 */
package com.lornevex.android.apps.lifering;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ui.AnimCheckBox;

import app.messages.GroupInfo;
import app.messages.LocationInit;

import java.util.ArrayList;

public class GroupAddActivity extends AppCompatActivity {
    EditText groupNameInput;
    ThemeSettings theme;
    TextView activeOption;
    TextView offOption;
    TextView openOption;
    TextView passwordOption;
    TextView c2Chip;
    TextView colChip;
    TextView cmdChip;
    TextView pttChip;
    TextView stealthChip;
    TextView deleteButton;
    /**
     * Trimmed text from the password dialog. It is reset to "" when the dialog is cancelled or the
     * open option is picked, and sent as "" to the authorize task when null or empty.
     */
    String password;

    EditText passwordInput;
    AnimCheckBox enableCheckBox;
    AnimCheckBox passwordCheckBox;
    AnimCheckBox readOnlyCheckBox;
    AnimCheckBox c2CheckBox;
    AnimCheckBox colCheckBox;
    AnimCheckBox cmdCheckBox;
    AnimCheckBox pttCheckBox;

    /**
     * Both values come from the launching intent; without extras, editMode stays false and
     * position stays -1, which every edit path treats as "no entry".
     */
    boolean editMode = false;
    int position = -1;
    /**
     * Set on each accepted save and read later by statusReceiver, which stores it on a positive
     * reply or removes it when an update reports an error; it stays null until a save gets past
     * validation.
     */
    GroupInfo pendingGroup = null;

    /**
     * Each call builds a fresh EditText prefilled with the last password, caps it at 50 characters
     * and swallows Enter so the key adds no newline. The dialog cannot be cancelled by tapping
     * outside, so only OK or Cancel close it. OK trims the text into password, then reopens the
     * dialog after a toast when it is empty or contains a character outside the allowed class. For
     * example, "pass word" is refused because of the inner space. Because password is assigned
     * before these checks, a refused value prefills the reopened dialog.
     */
    public void showPasswordDialog(final Context context) {
        passwordInput = new EditText(this);
        passwordInput.setTextColor(theme.text);
        if (password != null && password.length() > 0) {
            passwordInput.setText(password);
        }
        styleEditText(passwordInput);
        InputFilter[] filterArray = new InputFilter[1];

        filterArray[0] = new InputFilter.LengthFilter(50);
        passwordInput.setFilters(filterArray);
        passwordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setCancelable(false);
        alert.setMessage(R.string.password_rest_dialog)
                .setView(passwordInput)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            password = passwordInput.getText().toString().trim();
                            // Reopening by recursion is how the dialog stays up after bad input;
                            // each retry builds a new input view and replaces passwordInput.
                            if (password.length() <= 0) {
                                Toast.makeText(LifeRingApplication.getInstance(), R.string.please_enter_text,
                                        Toast.LENGTH_SHORT).show();
                                showPasswordDialog(context);
                            } else {
                                if (passwordInput.getText().toString().trim()
                                        .matches("^.*[^a-zA-Z0-9!@#:;?'$&()-_><=].*$")) {
                                    Toast.makeText(context, R.string.alphanumeric_only,
                                            Toast.LENGTH_SHORT).show();
                                    showPasswordDialog(context);
                                }

                            }

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the dialog undoes the access choice, so the form falls back
                        // to an open group with no password.
                        passwordCheckBox.setChecked(false);
                        password = "";
                        refreshUi();
                    }
                });

        DialogStyler.createStyledDialog(alert, context);
    }

    /**
     * Toggling the soft keyboard would open it when it is closed, so the toggle runs only while an
     * editor is taking input; it is called from the Done action, from container touches and from a
     * valid save.
     */
    public void dismissKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            imm.toggleSoftInputFromWindow(view.getWindowToken(), 1, 1);
        }
    }

    /**
     * Back closes without saving and plays the reverse of the grow-from-bottom entry animation;
     * the cancel button, the home item and deleteGroup use the same exit pair.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(com.cyvavia.media.android.R.anim.abc_fade_in, R.anim.shrink_to_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.grow_from_bottom, com.cyvavia.media.android.R.anim.abc_fade_out);
        setContentView(R.layout.group_add_activity);
        // The theme has to be loaded before any styling, because styleButton, refreshUi and the
        // other style helpers all read its colours and sizes.
        theme = ThemeSettings.load(this);
        // Clearing translucency and drawing system-bar backgrounds lets the status and navigation
        // bar colours set in refreshUi take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        Bundle args = getIntent().getExtras();
        if (args != null) {
            editMode = args.getBoolean("edit_mode", false);
            position = args.getInt("position", -1);
        }
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        // The default title and home icon are hidden and replaced by a custom bar holding the
        // title, cancel and save views.
        final View customActionBarView = LayoutInflater.from(this).inflate(
                R.layout.group_add_action_bar, null);
        final Button cancelButton = customActionBarView
                .findViewById(R.id.group_add_cancel_button);
        final Button doneMenuItemButton = customActionBarView.findViewById(R.id.group_add_save_button);
        final TextView title = customActionBarView
                .findViewById(R.id.group_add_title);

        // Both bar buttons share one listener, which branches on the view id.
        cancelButton.setOnClickListener(clickListener);
        doneMenuItemButton.setOnClickListener(clickListener);

        ab.setCustomView(customActionBarView);
        ab.setDisplayShowCustomEnabled(true);
        ab.setBackgroundDrawable(new ColorDrawable(theme.toolbar));
        customActionBarView.setBackgroundColor(theme.toolbar);
        styleButton(cancelButton);
        styleButton(doneMenuItemButton);
        title.setTextColor(theme.toolbarText);
        title.setTypeface(theme.darkMode ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
        title.setTextSize(18.0f);
        // The custom view sits directly in the support Toolbar; zero content insets let it span
        // the full width.
        final Toolbar parent = (Toolbar) customActionBarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        groupNameInput = findViewById(R.id.add_group_name);

        enableCheckBox = findViewById(R.id.add_group_enable_checkbox);
        passwordCheckBox = findViewById(R.id.add_group_password_checkbox);
        readOnlyCheckBox = findViewById(R.id.add_group_read_only_checkbox);
        c2CheckBox = findViewById(R.id.add_group_c2_checkbox);
        colCheckBox = findViewById(R.id.add_group_col_checkbox);
        cmdCheckBox = findViewById(R.id.add_group_cmd_checkbox);
        pttCheckBox = findViewById(R.id.add_group_ptt_checkbox);
        activeOption = findViewById(R.id.add_group_active_option);
        offOption = findViewById(R.id.add_group_off_option);
        openOption = findViewById(R.id.add_group_open_option);
        passwordOption = findViewById(R.id.add_group_password_option);
        c2Chip = findViewById(R.id.add_group_c2_chip);
        colChip = findViewById(R.id.add_group_col_chip);
        cmdChip = findViewById(R.id.add_group_cmd_chip);
        pttChip = findViewById(R.id.add_group_ptt_chip);
        stealthChip = findViewById(R.id.add_group_stealth_chip);
        deleteButton = findViewById(R.id.add_group_delete_button);
        // bindListeners attaches handlers to the views found just above, so it has to run after
        // all the findViewById calls.
        bindListeners();

        // The entry is loaded only when a position was passed. Edit mode with position -1 falls
        // into the else branch, where the inner !editMode block is skipped and only the stealth
        // and PTT boxes are cleared.
        if (editMode && position != -1) {

            // Reads from LocationInit's group book at the given index, so the position must be
            // inside its entry list.
            GroupInfo editingGroup = LocationInit.getGroupBook().getEntries().get(position);

            TextView title2 = customActionBarView.findViewById(R.id.group_add_title);
            title2.setText("Edit Group");
            groupNameInput.setText(editingGroup.getIdentity().getName());
            groupNameInput.setSelection(editingGroup.getIdentity().getName().length());
            // The name cannot change while editing; the duplicate check and the "ptt_group"
            // preference both match groups by name.
            groupNameInput.setEnabled(false);
            groupNameInput.setFocusableInTouchMode(false);
            groupNameInput.setFocusable(false);
            groupNameInput.clearFocus();
            // Each box mirrors one GroupInfo flag: admin to enable, active to password, pinned to
            // read-only (the Stealth chip), muted to C2, hidden to Col and archived to Cmd. The
            // save path passes the same boxes to the GroupInfo constructor, so both places must
            // change together.
            enableCheckBox.setCheckedAnimated(editingGroup.isAdmin(), false);
            // The access box is set and then disabled; the open and password options check
            // isEnabled, so the access choice cannot be changed while editing.
            passwordCheckBox.setChecked(editingGroup.isActive());
            passwordCheckBox.setEnabled(false);
            readOnlyCheckBox.setCheckedAnimated(editingGroup.isPinned(), false);
            c2CheckBox.setCheckedAnimated(editingGroup.isMuted(), false);
            colCheckBox.setCheckedAnimated(editingGroup.isHidden(), false);
            cmdCheckBox.setCheckedAnimated(editingGroup.isArchived(), false);
            // PTT shows checked only when this group's name equals the stored "ptt_group" value;
            // when nothing is stored the comparison is against "".
            if (editingGroup.getIdentity().getName()
                    .equals(PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance())
                            .getString("ptt_group", ""))) {
                pttCheckBox.setCheckedAnimated(true, false);
            } else {
                pttCheckBox.setCheckedAnimated(false, false);
            }
        }
        else {
            if (!editMode) {
                groupNameInput.setFocusableInTouchMode(true);
                groupNameInput.requestFocus();
                // On ACTION_DOWN the keyboard is toggled and the cursor shown; returning true
                // consumes the press, so the field's own touch handling does not run for it.
                groupNameInput.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, android.view.MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInputFromWindow(v.getWindowToken(), 1, 1);
                            groupNameInput.setCursorVisible(true);
                            return true;
                        }
                        return false;
                    }
                });
                passwordCheckBox.setCheckedAnimated(false, false);
                passwordCheckBox.setEnabled(true);
                // Checking the box opens the password dialog and keeps any earlier password; the
                // only path that reaches the reset below is unchecking, which clears the password.
                passwordCheckBox.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(boolean isChecked) {
                        if (isChecked) {
                            if (isChecked) {
                                showPasswordDialog(GroupAddActivity.this);
                                return;
                            } else {

                                if (passwordInput != null) {
                                    if (passwordInput.isShown()) {
                                        passwordInput.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                        password = "";
                    }
                });
            }
            readOnlyCheckBox.setCheckedAnimated(false, false);

            pttCheckBox.setCheckedAnimated(false, false);
        }
        // Runs after every box has its starting state, so options and chips show the loaded or
        // default values.
        refreshUi();
        groupNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done uppercases the name in place to match the form the save path stores, then
                // hides the cursor and keyboard. Returning true stops the default Done handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    groupNameInput.setText(groupNameInput.getText().toString().toUpperCase());
                    groupNameInput.clearFocus();
                    groupNameInput.setCursorVisible(false);
                    dismissKeyboard(v);
                    return true;
                }
                return false;
            }
        });
        ((LinearLayout) findViewById(R.id.add_group_containter))
                .setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, android.view.MotionEvent event) {
                        // Returning false lets the touch continue to other handling after the
                        // keyboard is dismissed.
                        dismissKeyboard(v);
                        groupNameInput.setCursorVisible(false);
                        return false;
                    }
                });
        // Both the authorization reply and the update result arrive on this receiver. Registering
        // it as not exported keeps broadcasts from other apps out, while the app's own
        // sendBroadcast still reaches it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_AUTHORIZE");
        intentFilter.addAction("com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_UPDATED");
        registerReceiver(statusReceiver, intentFilter, android.content.Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so replies are handled for as long as the activity
        // exists, even while it is in the background.
        unregisterReceiver(statusReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                finish();
                overridePendingTransition(com.cyvavia.media.android.R.anim.abc_fade_in, R.anim.shrink_to_bottom);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.group_add_save_button: {

                    // The name is uppercased and then trimmed, so " alpha " becomes "ALPHA". A
                    // name that is empty after trimming stops the save with only a toast.
                    String groupName = groupNameInput.getText().toString().toUpperCase().trim();

                    if (groupName.isEmpty()) {
                        Toast.makeText(GroupAddActivity.this, "Group name cannot be empty", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    groupNameInput.setText(groupName);

                    // Only inner spaces can remain after trimming. For "MY GROUP", indexOf(" ") is
                    // 2, so the cursor lands at 3, just after the space.
                    if (groupName.contains(" ")) {

                        Toast toast = Toast.makeText(GroupAddActivity.this,
                                "No Spaces Allowed in Group Names",
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        InputMethodManager keyboard = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(groupNameInput, InputMethodManager.SHOW_IMPLICIT);
                        groupNameInput.setSelection(groupName.indexOf(" ") + 1);
                        groupNameInput.setCursorVisible(true);
                        return;
                    }

                    ArrayList<GroupInfo> groups = LocationInit.getGroupBook().getEntries();

                    // A name clash counts unless it is the group being edited itself
                    boolean count = false;
                    for (int i = 0; i < groups.size(); i++) {
                        // The condition reduces to a name match where either no edit is in
                        // progress or the matching index is not the one being edited. When editing
                        // entry 2 named "ALPHA", index 2 itself is skipped, but another "ALPHA" at
                        // index 5 still blocks the save.
                        if ((groups.get(i).getIdentity().getName().equals(groupName)
                                && !editMode)
                                || (groups.get(i).getIdentity().getName().equals(groupName)
                                && (editMode && position != i))) {

                            Toast toast = Toast.makeText(GroupAddActivity.this,
                                    "Group already exists, please modify to continue.",
                                    Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            InputMethodManager keyboard = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            keyboard.showSoftInput(groupNameInput, InputMethodManager.SHOW_IMPLICIT);
                            groupNameInput.setSelection(groupName.length());
                            groupNameInput.setCursorVisible(true);
                            // After a clash on a new group, the access choice is reset, so a
                            // password has to be entered again.
                            if (!editMode && passwordCheckBox.isChecked()) {
                                passwordCheckBox.setChecked(false);
                            }
                            count = true;
                            break;
                        }
                    }
                    if (!count) {

                        groupNameInput.clearFocus();
                        groupNameInput.setCursorVisible(false);
                        dismissKeyboard(v);

                        // Arguments go in the order name, read-only, 0L, enable, C2, Col, Cmd,
                        // password; the edit branch of onCreate reads the same flags back.
                        GroupInfo newGroup = new GroupInfo(groupName,
                                readOnlyCheckBox.isChecked(), 0L,
                                enableCheckBox.isChecked(), c2CheckBox.isChecked(),
                                colCheckBox.isChecked(), cmdCheckBox.isChecked(),
                                passwordCheckBox.isChecked());

                        pendingGroup = newGroup;
                        // A checked PTT box stores this name with a synchronous commit. If PTT is
                        // unchecked during an edit and this group is the stored one (or the
                        // default PTT group when none is stored), the preference is cleared. A new
                        // group saved without PTT leaves the preference untouched.
                        if (pttCheckBox.isChecked()) {
                            SharedPreferences pref = PreferenceManager
                                    .getDefaultSharedPreferences(LifeRingApplication.getInstance());
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putString("ptt_group", groupName);
                            edit.commit();
                        } else if (editMode && groupName.equals(
                                PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance())
                                        .getString("ptt_group",
                                                LifeRingApplication.getInstance().getDefaultPttGroup()))) {
                            SharedPreferences pref = PreferenceManager
                                    .getDefaultSharedPreferences(LifeRingApplication.getInstance());
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putString("ptt_group", "");
                            edit.commit();
                        }

                        // Edits skip authorization: the entry is replaced at its index, flagged as
                        // changed and saved right away.
                        if (editMode && position != -1) {
                            LifeRingApplication.getInstance().getGroupBook().updateGroup(pendingGroup, position);

                            overridePendingTransition(com.cyvavia.media.android.R.anim.abc_fade_in, R.anim.shrink_to_bottom);
                            LifeRingApplication.getInstance().setGroupsChanged(true);
                            LifeRingApplication.getInstance().getGroupBook().saveGroups();
                        } else {

                            overridePendingTransition(com.cyvavia.media.android.R.anim.abc_fade_in, R.anim.shrink_to_bottom);
                            // Only a new group is authorized. Edit mode with position -1 reaches
                            // this else branch but sends nothing.
                            if (!editMode) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    new GroupAuthorizeTask().execute(groupName,
                                            password == null || password.length() <= 0 ? ""
                                                    : password);
                                } else {
                                    // From Honeycomb on, plain execute runs tasks one at a time,
                                    // so the thread pool is named to let the task start without
                                    // waiting behind others.
                                    new GroupAuthorizeTask().executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR, groupName,
                                            password == null || password.length() <= 0 ? ""
                                                    : password);
                                }
                            }
                        }
                    }
                }
                    break;
                // Cancel leaves without touching the group book; any pendingGroup is simply
                // dropped.
                case R.id.group_add_cancel_button:

                    finish();
                    overridePendingTransition(com.cyvavia.media.android.R.anim.abc_fade_in, R.anim.shrink_to_bottom);
                    break;
            }
        }
    };
    final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // The reply code arrives as a string in the "resp" extra. A value that is not a
                // number throws inside the inner try, and a code outside 0 to 4 matches no case,
                // so both leave the form unchanged.
                if ("com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_AUTHORIZE"
                        .equals(action)) {
                    if (intent.hasExtra("resp")) {
                        try {
                            String responseHeader = intent.getStringExtra("resp");
                            int responseCode = Integer.parseInt(responseHeader);
                            // 0 and 1 accept the group, 2 to 4 reject it
                            switch (responseCode) {
                                case 0:
                                    // A null pendingGroup means no accepted save happened in this
                                    // activity, so there is nothing to store.
                                    if (pendingGroup == null) {
                                        Toast.makeText(LifeRingApplication.getInstance(),
                                                R.string.group_create_failed, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The update branch needs editMode with a valid position,
                                        // but edit saves never start authorization, so replies
                                        // after a new-group save take the add path.
                                        if (editMode && position != -1) {
                                            LifeRingApplication.getInstance().getGroupBook().updateGroup(pendingGroup,
                                                    position);
                                        } else {
                                            LifeRingApplication.getInstance().getGroupBook().addGroup(pendingGroup);
                                        }
                                        // Groups are flagged as changed only when the enable box
                                        // is checked; the save below runs either way.
                                        if (enableCheckBox.isChecked()) {
                                            LifeRingApplication.getInstance().setGroupsChanged(true);
                                        }
                                        LifeRingApplication.getInstance().getGroupBook().saveGroups();
                                        // the group is stored: the update closes the screen
                                        sendBroadcast(new Intent("com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_UPDATED"));
                                    }
                                    break;
                                case 1:

                                    if (pendingGroup == null) {
                                        Toast.makeText(LifeRingApplication.getInstance(),
                                                R.string.group_create_failed, Toast.LENGTH_SHORT).show();
                                    } else {
                                        if (editMode && position != -1) {
                                            LifeRingApplication.getInstance().getGroupBook().updateGroup(pendingGroup,
                                                    position);
                                        } else {
                                            LifeRingApplication.getInstance().getGroupBook().addGroup(pendingGroup);
                                        }
                                        if (enableCheckBox.isChecked()) {
                                            LifeRingApplication.getInstance().setGroupsChanged(true);
                                        }
                                        LifeRingApplication.getInstance().getGroupBook().saveGroups();
                                        // the group is stored: the update closes the screen
                                        sendBroadcast(new Intent("com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_UPDATED"));
                                    }
                                    break;
                                // Every refusal code (4 exists, 3 password required, 2
                                // authentication failed) unchecks the access box on a new group
                                // and keeps the screen open for another try.
                                case 4:
                                    if (!editMode && passwordCheckBox.isChecked()) {
                                        passwordCheckBox.setChecked(false);
                                    }
                                    Toast.makeText(LifeRingApplication.getInstance(),
                                            R.string.group_already_exists, Toast.LENGTH_SHORT).show();
                                    break;
                                case 3:
                                    if (!editMode && passwordCheckBox.isChecked()) {
                                        passwordCheckBox.setChecked(false);
                                    }
                                    Toast.makeText(LifeRingApplication.getInstance(),
                                            R.string.password_required_response, Toast.LENGTH_SHORT)
                                            .show();
                                    break;
                                case 2:
                                    if (!editMode && passwordCheckBox.isChecked()) {
                                        passwordCheckBox.setChecked(false);
                                    }
                                    Toast.makeText(LifeRingApplication.getInstance(),
                                            R.string.authentication_failed, Toast.LENGTH_SHORT)
                                            .show();
                                    break;

                            }
                        } catch (Exception ex) {

                            ex.printStackTrace();
                        }
                    }
                } else if ("com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_UPDATED"
                        .equals(action)) {
                    // An update without an "error" extra means success and closes the screen; the
                    // broadcast sent after storing a group carries no extra, so it always takes
                    // this path.
                    String errMsg = intent.getStringExtra("error");
                    if (errMsg == null) {
                        finish();
                    } else {

                        // When an error is reported, the group that was just added is removed
                        // again and the message is shown, leaving the form open.
                        LifeRingApplication.getInstance().getGroupBook().removeGroup(pendingGroup);
                        Toast.makeText(LifeRingApplication.getInstance(), errMsg, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Rounds dp times screen density; 4dp at density 2.75 gives 11 px.
     */
    private int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps the low 24 RGB bits and replaces the alpha byte with the clamped fraction of 255. For
     * example, 0.10 gives round(25.5) = 26 = 0x1A, so 0xFF3366CC becomes 0x1A3366CC.
     */
    private int withAlpha(int color, float alpha) {
        return (color & 0x00FFFFFF)
                | (Math.round(Math.max(0f, Math.min(1f, alpha)) * 255) << 24);
    }

    /**
     * Accented cards get a 10% accent fill and an accent border, and plain cards use plainFill.
     * The stroke is never thinner than 1 px; in light mode a plain card's 0dp stroke becomes 1 px
     * in the fill colour, so it blends into the card.
     */
    private void styleCard(View view, boolean accented) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(accented ? withAlpha(theme.accent, 0.10f) : theme.plainFill);
        background.setCornerRadius(dpToPx(theme.darkMode ? 4f : theme.cornerRadius));
        int strokeWidth = Math.max(1, dpToPx((theme.darkMode || accented) ? 1f : 0f));
        background.setStroke(strokeWidth, accented ? theme.accent : (theme.darkMode ? theme.strokeColor : theme.plainFill));
        view.setBackground(background);
    }

    /**
     * Called once from onCreate; in dark mode the label is also rewritten in upper case.
     */
    private void styleButton(Button button) {
        button.setTextColor(theme.textAccent);
        button.setTypeface(theme.darkMode ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
        button.setTextSize(theme.darkMode ? 13f : 15f);
        if (theme.darkMode) {
            button.setText(button.getText().toString().toUpperCase());
        }
    }

    /**
     * Shared by the group name field and the password dialog input, so both match the current
     * theme.
     */
    private void styleEditText(EditText editText) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(theme.surface);
        background.setCornerRadius(dpToPx(theme.darkMode ? 4f : 9f));
        background.setStroke(Math.max(1, dpToPx(1f)), theme.strokeColor);
        editText.setBackground(background);
        editText.setTextColor(theme.text);
        editText.setHintTextColor(theme.hint);
        editText.setTextSize(theme.darkMode ? 12f : theme.textSize);
        editText.setTypeface(theme.darkMode ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
    }

    private void styleLabel(TextView label) {
        label.setTextColor(theme.hint);
        label.setTextSize(10f);
        label.setTypeface(theme.darkMode ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
    }

    /**
     * The chip only flips its checkbox and restyles; the checkbox state is what the save path
     * reads.
     */
    private void bindToggle(TextView chip, final AnimCheckBox checkBox) {
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setCheckedAnimated(!checkBox.isChecked(), false);
                refreshUi();
            }
        });
    }

    /**
     * Each option pair is styled with opposite flags, so exactly one of them shows as selected.
     */
    private void styleOption(TextView option, boolean selected) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(selected ? withAlpha(theme.textAccent, 0.14f) : theme.surface);
        background.setCornerRadius(dpToPx(theme.darkMode ? 4f : 9f));
        option.setBackground(background);
        option.setTextColor(selected ? theme.textAccent : theme.hint);
        option.setTextSize(theme.darkMode ? 12f : theme.textSize);
        option.setTypeface(theme.darkMode ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
    }

    private void styleChip(TextView chip, boolean selected, String label) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(selected ? withAlpha(theme.textAccent, 0.08f) : theme.surface);
        background.setCornerRadius(dpToPx(theme.darkMode ? 4f : 9f));
        background.setStroke(Math.max(1, dpToPx(1f)), selected ? theme.textAccent : theme.strokeColor);
        chip.setBackground(background);
        chip.setText((selected ? "\u2713 " : "") + label);
        chip.setTextColor(selected ? theme.textAccent : theme.hint);
        chip.setTextSize(theme.darkMode ? 10f : theme.smallTextSize);
        chip.setTypeface(theme.darkMode ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
    }

    /**
     * Rebuilds every background drawable from the current box states and is called after each
     * change. The delete button is shown only in edit mode.
     */
    private void refreshUi() {
        findViewById(R.id.add_group_containter).setBackgroundColor(theme.background);
        styleCard(findViewById(R.id.group_name_card), false);
        styleCard(findViewById(R.id.group_status_card), false);
        styleCard(findViewById(R.id.group_access_card), false);
        styleCard(findViewById(R.id.group_capabilities_card), false);
        styleEditText(groupNameInput);
        styleLabel(findViewById(R.id.group_name_label));
        styleLabel(findViewById(R.id.group_status_label));
        styleLabel(findViewById(R.id.group_access_label));
        styleLabel(findViewById(R.id.group_capabilities_label));
        ((TextView) findViewById(R.id.group_access_help)).setTextColor(theme.hint);
        ((TextView) findViewById(R.id.group_access_help)).setTextSize(theme.darkMode ? 10f : theme.smallTextSize);
        ((TextView) findViewById(R.id.group_access_help)).setTypeface(theme.darkMode ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.NORMAL);
        styleOption(activeOption, enableCheckBox.isChecked());
        styleOption(offOption, !enableCheckBox.isChecked());
        styleOption(openOption, !passwordCheckBox.isChecked());
        styleOption(passwordOption, passwordCheckBox.isChecked());
        styleChip(c2Chip, c2CheckBox.isChecked(), "C2");
        styleChip(colChip, colCheckBox.isChecked(), "Col");
        styleChip(cmdChip, cmdCheckBox.isChecked(), "Cmd");
        styleChip(pttChip, pttCheckBox.isChecked(), "PTT");
        styleChip(stealthChip, readOnlyCheckBox.isChecked(), "Stealth");
        deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        styleDeleteButton();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(theme.toolbar);
            getWindow().setNavigationBarColor(theme.background);
        }
    }

    /**
     * Does nothing unless editing a position inside the entry list. The PTT preference is cleared
     * when it names this group, using the default PTT group when nothing is stored. The group is
     * then deleted from the application's group book by name with "" as the second argument,
     * flagged as changed, and the screen closes.
     */
    private void deleteGroup() {
        if (!editMode || position < 0 || position >= LocationInit.getGroupBook().getEntries().size()) {
            return;
        }
        GroupInfo group = LocationInit.getGroupBook().getEntries().get(position);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance());
        if (group.getIdentity().getName().equals(pref.getString("ptt_group", LifeRingApplication.getInstance().getDefaultPttGroup()))) {
            pref.edit().putString("ptt_group", "").commit();
        }
        LifeRingApplication.getInstance().getGroupBook().deleteGroup(group.getIdentity().getName(), "");
        LifeRingApplication.getInstance().setGroupsChanged(true);
        finish();
        overridePendingTransition(com.cyvavia.media.android.R.anim.abc_fade_in, R.anim.shrink_to_bottom);
    }

    private void styleDeleteButton() {
        styleCard(deleteButton, true);
        deleteButton.setTextColor(theme.accent);
        deleteButton.setTextSize(theme.darkMode ? 12f : theme.textSize);
        deleteButton.setTypeface(theme.darkMode ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
    }

    /**
     * Active and off set the enable box directly. Open and password return early while the access
     * box is disabled, which is always the case during an edit; open also clears the stored
     * password. The five chips map one-to-one to their boxes, with Stealth driving the read-only
     * box.
     */
    private void bindListeners() {
        activeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableCheckBox.setCheckedAnimated(true, false);
                refreshUi();
            }
        });
        offOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableCheckBox.setCheckedAnimated(false, false);
                refreshUi();
            }
        });
        openOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!passwordCheckBox.isEnabled()) {
                    return;
                }
                passwordCheckBox.setCheckedAnimated(false, false);
                password = "";
                refreshUi();
            }
        });
        passwordOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!passwordCheckBox.isEnabled()) {
                    return;
                }
                passwordCheckBox.setCheckedAnimated(true, false);
                refreshUi();
            }
        });
        bindToggle(c2Chip, c2CheckBox);
        bindToggle(colChip, colCheckBox);
        bindToggle(cmdChip, cmdCheckBox);
        bindToggle(pttChip, pttCheckBox);
        bindToggle(stealthChip, readOnlyCheckBox);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteGroup();
            }
        });
    }
}
