/*
 * Asks, on a stepper step, whether contacts should be synchronised, and writes the answer to the
 * session User's sync flag. Picking the sync option sets the flag at once if contact permissions
 * are already held. Otherwise it requests them under code 100, and onRequestPermissionsResult
 * either sets the flag on a grant or clears the choice on a denial. onNextButtonHandler lets the
 * step pass only once an option is checked.
 */
package app.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.melvarex.dev.R;

import ivb.com.materialstepper.stepperFragment;

public class ContactSyncFragment extends stepperFragment {

    private User profile = null;
    private RadioGroup syncRadioGroup;
    /**
     * Being public static, this holds the bar from the most recently created view of any instance
     * of this class, not one per instance.
     */
    public static ProgressBar progressBar;

    @Override
    public boolean onNextButtonHandler() {
        // getCheckedRadioButtonId gives -1 when nothing is checked, which is also the state after
        // a denied permission clears the group.
        if(syncRadioGroup.getCheckedRadioButtonId() == -1) {
            Toast toast = Toast.makeText(getContext(), R.string.radio_group_select, Toast.LENGTH_LONG);
            toast.show();
            return false;
        }
        // The bar is shown only when the step is accepted, and this class never hides it again.
        progressBar.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = ServiceLocator.getInstance().getSession();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_step_rehber, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        syncRadioGroup = view.findViewById(R.id.step_rehber_radio_group);
        progressBar = view.findViewById(R.id.step_rehber_progress_bar);

        syncRadioGroup.setOnCheckedChangeListener(syncChangeListener);
    }

    /**
     * The decline option writes false directly, while the sync option writes true only when
     * permissions are already held; otherwise true waits for the permission callback.
     */
    private RadioGroup.OnCheckedChangeListener syncChangeListener =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.senkronizeet) {

                        if (PermissionUtils.hasAllPermissions(getActivity(), PermissionUtils.contactsPermissions)) {
                            profile.setSyncEnabled(true);
                        } else {
                            requestPermissions(PermissionUtils.contactsPermissions, 100);
                        }

                    } else if (checkedId == R.id.senkronizeetme) {
                        profile.setSyncEnabled(false);
                    }
                }
            };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if (PermissionUtils.allGranted(grantResults)) {
                profile.setSyncEnabled(true);
            } else {
                // The listener is removed around clearCheck so that clearing the group does not
                // run syncChangeListener, then put back so later choices still reach the profile.
                // The empty group then makes onNextButtonHandler reject the step.
                syncRadioGroup.setOnCheckedChangeListener(null);
                syncRadioGroup.clearCheck();
                syncRadioGroup.setOnCheckedChangeListener(syncChangeListener);
                if (PermissionUtils.anyPermissionMissing(getActivity(), permissions)) {
                    String message = getString(R.string.contact_warn_dialog);
                    PermissionUtils.showPermissionDialog(getActivity(), message, R.drawable.ic_person_24, false, -999);
                }
            }
        }
    }
}
