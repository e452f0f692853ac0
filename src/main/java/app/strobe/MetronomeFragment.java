/*
 * A TunerFragment of type METRONOME whose whole view is a MetronomeView built in code. The view
 * takes its tempo, beats per bar and clicks per beat from AppSettings when it is created. A
 * listener writes any later change back to AppSettings, so the values persist across recreations.
 * Pausing the fragment stops the metronome.
 */
package app.strobe;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.html.AppSettings;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import app.metronome.view.MetronomeView;

public final class MetronomeFragment extends TunerFragment {
    public static final CompanionObject Companion = new CompanionObject(null);
    /**
     * Stays null until onCreateView runs. Read it through getMetronomeView, which throws if it is
     * still unset.
     */
    public MetronomeView metronomeView;

    public MetronomeFragment() {
        super(AppSettings.TunerType.METRONOME);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This relies on onCreateView having already set metronomeView. Otherwise getMetronomeView
        // throws.
        getMetronomeView().stopMetronome();
    }

    
    /**
     * Returns the view if it has been set. Otherwise the Kotlin intrinsic throws
     * UninitializedPropertyAccessException, so the trailing return null is never reached.
     */
    public final MetronomeView getMetronomeView() {
        MetronomeView metronomeView = this.metronomeView;
        if (metronomeView != null) {
            return metronomeView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("metronomeView");
        return null;
    }
    
    public final void setMetronomeView(MetronomeView metronomeView) {
        // A null argument is rejected with the parameter name "<set-?>".
        Intrinsics.checkNotNullParameter(metronomeView, "<set-?>");
        this.metronomeView = metronomeView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Context context = requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
        // A new MetronomeView is created each time the fragment's view is created, replacing any
        // earlier one.
        setMetronomeView(new MetronomeView(context));
        AppSettings settings = AppSettings.INSTANCE;
        // The three stored settings are read from AppSettings and applied before the listener is
        // attached, so this initial load is not written straight back.
        getMetronomeView().applySettings(settings.getTempo(requireContext()), settings.getBeatsPerBar(requireContext()), settings.getClicksPerBeat(requireContext()));

        // Each callback saves one value to AppSettings through the fragment's context. These calls
        // assume the fragment is still attached, since requireContext throws otherwise.
        getMetronomeView().setOnMetronomeChangedListener(new MetronomeView.OnMetronomeChangedListener()
        {

            @Override
            public void onTempoChanged(int value) {
                AppSettings.INSTANCE.setTempo(MetronomeFragment.this.requireContext(), value);
            }

            @Override
            public void onClicksPerBeatChanged(int value) {
                AppSettings.INSTANCE.setClicksPerBeat(MetronomeFragment.this.requireContext(), value);
            }

            @Override
            public void onBeatsPerBarChanged(int value) {
                AppSettings.INSTANCE.setBeatsPerBar(MetronomeFragment.this.requireContext(), value);
            }
        });
        return getMetronomeView();
    }

    /**
     * Holds no members. The constructor that takes a DefaultConstructorMarker just delegates to
     * the no-argument one.
     */
    public static final class CompanionObject {
        public CompanionObject() {
        }
        public CompanionObject(DefaultConstructorMarker marker) {
            this();
        }
    }
}
