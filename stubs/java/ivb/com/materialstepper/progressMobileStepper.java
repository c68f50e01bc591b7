/*
 * Stand-in for the materialstepper library's progressMobileStepper (ivb.com.materialstepper). No
 * registry serves the library. A screen built in code: a progress bar, the current step fragment,
 * and Back / Next buttons. Next asks the step's onNextButtonHandler() and moves on, or, on the
 * last step, calls onStepperCompleted(). The subclass lists its step classes in init().
 */
package ivb.com.materialstepper;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class progressMobileStepper extends AppCompatActivity {

    private final List<stepperFragment> steps = new ArrayList<>();
    private int current;
    private int containerId;
    private ProgressBar progress;
    private Button back, next;

    /** The step fragment classes (subclasses of stepperFragment), in order. */
    public abstract List<Class> init();

    /** Called when Next is accepted on the last step. */
    public abstract void onStepperCompleted();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        back = new Button(this);
        back.setText("Back");
        back.setOnClickListener(v -> show(current - 1));
        next = new Button(this);
        next.setOnClickListener(v -> {
            if (steps.get(current).onNextButtonHandler()) {
                if (current == steps.size() - 1) {
                    onStepperCompleted();
                } else {
                    show(current + 1);
                }
            }
        });
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(back, new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(next, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(progress, new LinearLayout.LayoutParams(-1, -2));
        root.addView(container, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);

        try {
            for (Class<?> c : init()) {
                steps.add((stepperFragment) c.getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("a step can't be created", e);
        }
        progress.setMax(steps.size());
        show(0);
    }

    private void show(int step) {
        current = step;
        getSupportFragmentManager().beginTransaction().replace(containerId, steps.get(step)).commitNow();
        progress.setProgress(step + 1);
        back.setVisibility(step == 0 ? View.INVISIBLE : View.VISIBLE);
        next.setText(step == steps.size() - 1 ? "Finish" : "Next");
    }
}
