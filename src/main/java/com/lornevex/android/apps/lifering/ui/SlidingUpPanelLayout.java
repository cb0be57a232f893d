/*
 * Turns the layout's second child into a bottom sheet and reports its states to listeners as
 * PanelState values. onFinishInflate attaches a BottomSheetBehavior, sets its options, starts it
 * collapsed and ties the peek height to a toolbar inside the panel. The behavior's callback then
 * updates panelState and notifies listeners of slides and state changes. setPanelState maps
 * PanelState back to sheet states, and setTouchEnabled gates touches on the panel through a touch
 * listener.
 */
package com.lornevex.android.apps.lifering.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

public class SlidingUpPanelLayout extends CoordinatorLayout {
    /**
     * Listeners are called in the order added; addPanelSlideListener refuses null and duplicates.
     */
    private final List<PanelSlideListener> panelSlideListeners = new ArrayList<>();
    private PanelState panelState;
    /**
     * 90dp until the toolbar's measured height replaces it.
     */
    private int peekHeight;
    /**
     * Used as the expanded offset, the gap left above the sheet when it is fully expanded.
     */
    private int minPeekHeight;
    private View panelView;
    private BottomSheetBehavior<View> bottomSheetBehavior;
    private boolean touchEnabled;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        panelState = PanelState.COLLAPSED;
        touchEnabled = true;
        peekHeight = dpToPx(90);
        minPeekHeight = dpToPx(64);
    }

    /**
     * The method is looked up by reflection at run time; if it is missing or the call throws, the
     * exception is swallowed and the behavior keeps its default.
     */
    private void setSheetExpandedOffset(BottomSheetBehavior<View> behavior, int offsetPx) {
        try {
            behavior.getClass().getMethod("setExpandedOffset", int.class).invoke(behavior, offsetPx);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same reflective pattern as above, for the drag switch.
     */
    private void setSheetDraggable(BottomSheetBehavior<View> behavior, boolean draggable) {
        try {
            behavior.getClass().getMethod("setDraggable", boolean.class).invoke(behavior, draggable);
        } catch (Exception ignored) {
        }
    }

    private int dpToPx(int dp) {
        // The result is truncated: 90dp at density 2.75 is 247.5, giving 247.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // Bottom sheet states: 3 expanded, 4 collapsed, 5 hidden, 6 half expanded
    private PanelState toPanelState(int state) {
        switch (state) {
            case BottomSheetBehavior.STATE_EXPANDED:
                return PanelState.EXPANDED;
            case BottomSheetBehavior.STATE_COLLAPSED:
                return PanelState.COLLAPSED;
            case BottomSheetBehavior.STATE_HIDDEN:
                return PanelState.HIDDEN;
            case BottomSheetBehavior.STATE_HALF_EXPANDED:
                return PanelState.ANCHORED;
            // Any other state, such as dragging or settling, reports DRAGGING.
            default:
                return PanelState.DRAGGING;
        }
    }

    private void attachToolbarListener() {
        // Needs both the panel and the behavior, so it only acts once onFinishInflate has set
        // them.
        if (panelView == null || bottomSheetBehavior == null) {
            return;
        }
        final View toolbar = panelView.findViewById(R.id.sliding_toolbar);
        if (toolbar == null) {
            return;
        }
        toolbar.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int measuredHeight = v.getHeight();
                // Only a positive, changed height is applied, and without animation.
                if (measuredHeight > 0 && measuredHeight != peekHeight) {
                    peekHeight = measuredHeight;
                    bottomSheetBehavior.setPeekHeight(peekHeight, false);
                }
            }
        });

        // A posted one-time read also applies the toolbar height, without the change check.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                int measuredHeight = toolbar.getHeight();
                if (measuredHeight > 0) {
                    peekHeight = measuredHeight;
                    bottomSheetBehavior.setPeekHeight(peekHeight, false);
                }
            }
        });
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        if (listener != null && !panelSlideListeners.contains(listener)) {
            panelSlideListeners.add(listener);
        }
    }

    public PanelState getPanelState() {
        return panelState;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With fewer than two children no behavior exists, and setPanelState then only stores the
        // state.
        if (getChildCount() < 2) {
            return;
        }
        panelView = getChildAt(1);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) panelView.getLayoutParams();
        if (params == null) {
            // Missing params are replaced with full-size ones before gravity and behavior are set.
            params = new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        params.gravity = Gravity.BOTTOM;
        bottomSheetBehavior = new BottomSheetBehavior<>();
        bottomSheetBehavior.setHideable(true);
        // Hideable with the collapsed stop kept, dragging off, and fitToContents false, which
        // enables the 56 % half-expanded stop and the expanded offset.
        bottomSheetBehavior.setSkipCollapsed(false);
        setSheetDraggable(bottomSheetBehavior, false);
        bottomSheetBehavior.setFitToContents(false);
        setSheetExpandedOffset(bottomSheetBehavior, minPeekHeight);
        bottomSheetBehavior.setHalfExpandedRatio(0.56f);
        bottomSheetBehavior.setPeekHeight(peekHeight);
        params.setBehavior(bottomSheetBehavior);
        panelView.setLayoutParams(params);
        panelView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true while touch is disabled keeps the event from the panel's own
                // handling.
                return !touchEnabled;
            }
        });

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                for (PanelSlideListener listener : panelSlideListeners) {
                    listener.onPanelSlide(bottomSheet, slideOffset);
                }
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // The previous state is read before it is overwritten, so listeners get both.
                PanelState prevState = panelState;
                panelState = toPanelState(newState);
                for (PanelSlideListener listener : panelSlideListeners) {
                    listener.onPanelStateChanged(bottomSheet, prevState, panelState);
                }
            }
        });
        // Start collapsed
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        attachToolbarListener();
    }

    public void setPanelState(PanelState state) {
        // Without a behavior the state is only stored. Otherwise the callback stores it, after
        // reading the state it leaves, so listeners receive both.
        if (bottomSheetBehavior == null) {
            panelState = state;
            return;
        }
        switch (state) {
            case EXPANDED:
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            case COLLAPSED:
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
            case ANCHORED:
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                break;
            case HIDDEN:
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                break;
            // DRAGGING has no sheet state of its own and falls back to collapsed.
            default:
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
        }
        // Before layout the behavior takes the state without calling back.
        panelState = toPanelState(bottomSheetBehavior.getState());
    }

    public void setTouchEnabled(boolean enabled) {
        // Disabling makes the panel clickable and long-clickable while the touch listener consumes
        // events, and enabling reverses both; before inflation only the flag is stored.
        touchEnabled = enabled;
        if (panelView != null) {
            panelView.setClickable(!enabled);
            panelView.setLongClickable(!enabled);
        }
    }

    /**
     * Driven by the bottom sheet callback: slide offsets as they happen, and state pairs on each
     * change.
     */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        HIDDEN,
        DRAGGING,
        ANCHORED
    }
}
