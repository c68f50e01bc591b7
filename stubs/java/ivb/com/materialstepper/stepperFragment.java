/*
 * Stand-in for the materialstepper library's step fragment base (ivb.com.materialstepper). No
 * registry serves the library. progressMobileStepper shows one of these per step.
 */
package ivb.com.materialstepper;

import androidx.fragment.app.Fragment;

public abstract class stepperFragment extends Fragment {

    /** Called when Next is tapped on this step; true lets the stepper move on. */
    public abstract boolean onNextButtonHandler();
}
