package com.dordatia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.tabs.TabLayout;
import com.dordatia.strobe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start on this machine, with Robolectric as the host: builds MainActivity as Android
 * would, with the microphone permission granted and the microphone hearing -Dstart.tone (Hz) or
 * -Dstart.wav (a 16-bit PCM file), lets it run for a second, prints the action bar and the tabs and
 * writes the screen to target/start.png. Not part of the test run; see README.md.
 */
@RunWith(Start.Host.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Speaker.class)
public class Start {

    /** Robolectric 4.18.1 draws for real with its native runtime, which Linux on Arm lacks. */
    public static final class Host extends RobolectricTestRunner {
        static final boolean DRAWS = !("Linux".equals(System.getProperty("os.name"))
                && System.getProperty("os.arch").matches("aarch64|arm64"));

        static {
            if (DRAWS) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    public void start() throws IOException, InterruptedException {
        String wav = System.getProperty("start.wav", "");
        if (!wav.isEmpty()) {
            Microphone.playWav(new File(wav));
        } else {
            Microphone.play(Double.parseDouble(System.getProperty("start.tone", "0")));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ActionBar actionBar = activity.getSupportActionBar();
        System.out.println("Title:    " + actionBar.getTitle());
        System.out.println("Subtitle: " + actionBar.getSubtitle());
        TabLayout tabs = activity.findViewById(R.id.mainTabLayout);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            boolean selected = i == tabs.getSelectedTabPosition();
            labels.append(selected ? " [" : " ").append(tabs.getTabAt(i).getText()).append(selected ? "]" : "");
        }
        System.out.println("Tabs:    " + labels);

        if (!Host.DRAWS) {
            System.out.println("Screen:   not drawn, Robolectric has no native graphics on this machine");
            return;
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:   " + png.getAbsolutePath());
    }
}
