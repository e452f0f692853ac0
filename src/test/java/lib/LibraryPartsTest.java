/*
 * Robolectric tests that drive several library pieces from one test class: font loading through a
 * content provider the tests register themselves, the Material elevation overlay, dispatch of a
 * coroutine task to the main looper, adapting a deferred value into a future, building the sign-in
 * client, the analytics bridge and the binder wrapper. The font tests share the static font file
 * and TestFontProvider.opened, and fontRequest resets both, so each font test must call it before
 * reading what was opened. Work posted to the main looper runs only when a test idles that looper.
 */
package lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ContextThemeWrapper;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import com.dordatia.strobe.R;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.internal.measurement.p3_2;
import com.google.android.gms.signin.internal.SignInClientImpl;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.Firebase;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import analytics.firebase.AppMeasurementBridge;
import analytics.firebase.FirebaseAnalyticsKt;
import app.callback.ProviderCallback;
import app.dispatch.android.MainDispatchers;
import app.dispatch.core.DispatchedTask;
import app.dispatch.core.DispatchedTaskKtKt;
import app.dispatch.internal.DispatchedContinuation;
import app.fonts.FontLoader;
import app.signin.SignInConstants;
import app.signin.SignInOptions;
import coroutine.support.CoroutineSupport;
import dynamic.wrapper.ObjectWrapper;
import dynamic.wrapper.ObjectWrapperProxy;
import elevation.overlay.ElevationOverlayProvider;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    static final String AUTHORITY = "com.dordatia.strobe.test.fonts";
    static final String FILES = "content://" + AUTHORITY + "/file/";
    static final byte[] CERT = {1, 2, 3, 4};
    /**
     * Static because the provider instance built by Robolectric is not held by the tests;
     * fontRequest points it at a fresh temp file each time.
     */
    static File font;
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks posted here run only when a test idles the main looper, which lets a test check
     * state before and after delivery.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    /** Serves a regular (file 7) and a bold (file 8) font for "name=Test", noting what is opened. */
    public static class TestFontProvider extends ContentProvider {
        /**
         * Synchronized because the asynchronous test lets font loading run off the test thread.
         */
        static final List<Uri> opened = Collections.synchronizedList(new ArrayList<>());

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] args, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "file_id", "font_weight", "result_code"});
            // Rows come back only when the selection arguments contain "name=Test"; any other
            // query gets an empty cursor with the same four columns.
            if (Arrays.asList(args).contains("name=Test")) {
                // Each row is id, file id, weight and result code 0; the weight 400 row is file 7
                // and the weight 700 row is file 8, so a bold request should pick file 8.
                cursor.addRow(new Object[]{1, 7, 400, 0});
                cursor.addRow(new Object[]{2, 8, 700, 0});
            }
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            opened.add(uri);
            // Every URI opens the same temp file, whichever file id it names; only the recorded
            // URI tells the fonts apart.
            return ParcelFileDescriptor.open(font, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static class Callback extends FontLoader.FontCallback {
        /**
         * Holds a Typeface on success or an Integer reason on failure, in arrival order; looper
         * records which thread's looper delivered it.
         */
        final List<Object> got = Collections.synchronizedList(new ArrayList<>());
        volatile Looper looper;

        @Override public void onFontLoaded(Typeface typeface) { got.add(typeface); looper = Looper.myLooper(); }
        @Override public void onFailed(int reason) { got.add(reason); looper = Looper.myLooper(); }
    }

    /** Registers the provider in this package, which is signed with CERT; the request trusts cert. */
    List<FontRequest> fontRequest(byte[] cert) throws IOException {
        font = File.createTempFile("font", ".ttf");
        Files.write(font.toPath(), new byte[]{0, 1, 0, 0});
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = context.getPackageName();
        info.name = TestFontProvider.class.getName();
        // Registers the provider under AUTHORITY in this package and makes the package's
        // signatures exactly CERT, so a request trusting CERT matches and any other certificate
        // does not.
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[]{new Signature(CERT)};
        // Creates and attaches the provider instance so resolver queries on AUTHORITY reach
        // TestFontProvider.
        Robolectric.buildContentProvider(TestFontProvider.class).create(info);
        // Cleared after setup so a test sees only the files its own request opens.
        TestFontProvider.opened.clear();
        // The certificate list holds one set containing only cert.
        return Collections.singletonList(new FontRequest(AUTHORITY, context.getPackageName(), "name=Test",
                Collections.singletonList(Collections.singletonList(cert))));
    }

    @Test
    public void fontsFromSystemFamilyAndFromProvider() throws IOException {
        assertEquals(Typeface.create("serif", Typeface.NORMAL), FontLoader.loadSystemFonts(context, null,
                new FontLoader.FontFileInfo[]{new FontLoader.FontFileInfo("serif", null)}));

        List<FontRequest> request = fontRequest(CERT);
        // fetchFont's first font is the first cursor row, so its URI ends in file id 7.
        assertEquals(Uri.parse(FILES + 7),
                FontLoader.fetchFont(context, null, request.get(0)).getFirstFont()[0].getUri());

        Callback callback = new Callback();
        // With blocking true and a 5000 ms timeout the typeface comes back directly; Typeface.BOLD
        // selects the weight 700 row, so only file 8 is opened.
        Typeface typeface = FontLoader.requestFonts(context, request, Typeface.BOLD, true, 5000, main, callback);
        assertNotNull(typeface);
        assertEquals(Collections.singletonList(Uri.parse(FILES + 8)), TestFontProvider.opened);
        // The callback is posted to the main handler rather than called inline, so nothing arrives
        // until the looper is idled.
        assertTrue(callback.got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(typeface), callback.got);
    }

    @Test
    public void asyncFontRequestCallsBackOnHandler() throws Exception {
        Callback callback = new Callback();
        HandlerThread thread = new HandlerThread("callback");
        thread.start();
        // With blocking false the call returns null at once and the result reaches the callback
        // through the given handler.
        assertNull(FontLoader.requestFonts(context, fontRequest(CERT), Typeface.NORMAL, false, 0,
                new Handler(thread.getLooper()), callback));
        // Polls for at most 500 × 10 ms = 5 s, idling the main looper each round so that any work
        // posted there can run.
        for (int i = 0; i < 500 && callback.got.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        thread.quitSafely();
        assertEquals(1, callback.got.size());
        assertTrue(callback.got.get(0) instanceof Typeface);
        // The callback must run on the handler thread's looper, not on the main one.
        assertSame(thread.getLooper(), callback.looper);
    }

    @Test
    public void providerSignedWithOtherCertificateIsRefused() throws IOException {
        Callback callback = new Callback();
        // The request trusts only a certificate the package is not signed with, so it returns null
        // and fails without opening any file.
        assertNull(FontLoader.requestFonts(context, fontRequest(new byte[]{9}), Typeface.NORMAL, true, -1, main, callback));
        shadowOf(Looper.getMainLooper()).idle();
        // The failure reason is delivered only after the main looper is idled, and exactly once.
        assertEquals(Collections.singletonList(FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES), callback.got);
        assertTrue(TestFontProvider.opened.isEmpty());
    }

    @Test
    public void overlayForSurfaceColorAtElevation() {
        // Dark MaterialComponents: overlay on, surface #121212, overlay colour white; density 1.
        ElevationOverlayProvider provider = new ElevationOverlayProvider(
                new ContextThemeWrapper(context, R.style.Theme_MaterialComponents));
        // 4 dp: (4.5 ln 5 + 2)% of white is alpha 24, which over 0x12 gives 0x28.
        assertEquals(0xFF282828, provider.compositeOverlay(0xFF121212, 4f));
        // A colour other than the theme's surface colour is returned unchanged, even at 4 dp.
        assertEquals(0xFF123456, provider.compositeOverlay(0xFF123456, 4f));
    }

    @Test
    public void taskRunsOnMainDispatcher() {
        List<Object> resumed = new ArrayList<>();
        Continuation<String> continuation = new Continuation<String>() {
            @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            @Override public void resumeWith(Object result) { resumed.add(result); }
        };
        // Wraps the continuation so that resuming it goes through the main dispatcher rather than
        // happening inline.
        DispatchedContinuation<String> delegate =
                new DispatchedContinuation<>(MainDispatchers.INSTANCE.getMainDispatcher(), continuation);
        // The task reports state "done" with no exceptional result, so its delegate is expected to
        // resume with "done".
        DispatchedTaskKtKt.run(new DispatchedTask<String>(1) {
            @Override public Continuation<String> getDelegate() { return delegate; }
            @Override public Object takeState() { return "done"; }
            @Override public Throwable getExceptionalResult(Object state) { return null; }
        }, 1);
        // Dispatching onto the main looper defers the resume until that looper is idled.
        assertTrue(resumed.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("done"), resumed);
    }

    static ListenableFuture<?> future(CompletableDeferred<String> deferred) {
        // The returned future is completed by ProviderCallback from the deferred's outcome.
        return CallbackToFutureAdapter.getFuture(new ProviderCallback(deferred, "tag"));
    }

    @Test
    public void deferredValueCompletesFuture() throws Exception {
        // A null parent job makes the deferred independent of any other job.
        CompletableDeferred<String> deferred = CompletableDeferredKt.CompletableDeferred((Job) null);
        service.provider.ResultProvider provider = () -> future(deferred);
        ListenableFuture<?> future = provider.getResult();
        // The future stays pending until the deferred completes, then yields the same value.
        assertFalse(future.isDone());
        deferred.complete("value");
        assertEquals("value", future.get());
        // Checks that CoroutineSupport exposes the same suspension marker object as the Kotlin
        // intrinsics.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), CoroutineSupport.getCOROUTINE_SUSPENDED());
    }

    @Test
    public void deferredFailureAndCancellationReachFuture() throws Exception {
        CompletableDeferred<String> failed = CompletableDeferredKt.CompletableDeferred((Job) null);
        IOException cause = new IOException("no");
        // This deferred fails before its future exists, so an outcome that is already settled must
        // still reach the future.
        failed.completeExceptionally(cause);
        try {
            future(failed).get();
            fail();
        } catch (ExecutionException e) {
            // The future must rethrow the very exception instance the deferred failed with, as the
            // cause of an ExecutionException.
            assertSame(cause, e.getCause());
        }
        CompletableDeferred<String> cancelled = CompletableDeferredKt.CompletableDeferred((Job) null);
        ListenableFuture<?> future = future(cancelled);
        // Here cancellation comes after the future is created, so a later outcome must also
        // propagate.
        cancelled.cancel(null);
        assertTrue(future.isCancelled());
    }

    @Test
    public void signInBuilderBuildsClient() {
        // The connection callbacks are empty because building the client makes no connection; the
        // test checks only the client's type and its sign-in requirement.
        Api.Client client = SignInConstants.CLIENT_BUILDER.buildClient(context, Looper.getMainLooper(),
                new ClientSettings(null, Collections.emptySet(), Collections.emptyMap(), 0, null, "p", "c", null),
                SignInOptions.DEFAULT_OPTIONS, new GoogleApiClient.ConnectionCallbacks() {
                    @Override public void onConnected(Bundle bundle) { }
                    @Override public void onConnectionSuspended(int i) { }
                }, result -> { });
        assertTrue(client instanceof SignInClientImpl);
        assertTrue(client.requiresSignIn());
    }

    @Test
    public void analyticsCallsReachDelegate() {
        p3_2 delegate = new p3_2();
        // answers and members line up by index, each answer typed to what that delegate member
        // returns, for example "e" answers 25 and "B" answers 7L.
        List<Object> answers = Arrays.asList(Collections.emptyList(), 25, "b", "a", 7L, "A", "z", Collections.emptyMap());
        String[] members = {"u", "e", "b", "a", "B", "A", "z", "c"};
        for (int i = 0; i < members.length; i++) delegate.answers.put(members[i], answers.get(i));
        AppMeasurementBridge bridge = new AppMeasurementBridge(delegate);
        Bundle bundle = new Bundle();
        bridge.a("o", "n", bundle);
        bridge.b("o", "n", bundle);
        bridge.d(bundle);
        bridge.f("f");
        bridge.m("m");
        // The eight value calls, in this order, must return the eight answers unchanged.
        assertEquals(answers, Arrays.asList(bridge.c("o", "p"), bridge.e("o"), bridge.g(), bridge.h(),
                bridge.i(), bridge.j(), bridge.k(), bridge.l("o", "p", true)));
        // The delegate must have recorded the five void calls first, then the eight value calls,
        // each with the same arguments passed to the bridge.
        assertEquals(Arrays.asList(Arrays.asList("r", "o", "n", bundle), Arrays.asList("t", "o", "n", bundle),
                Arrays.asList("s", bundle), Arrays.asList("x", "f"), Arrays.asList("w", "m"),
                Arrays.asList("u", "o", "p"), Arrays.asList("e", "o"), Arrays.asList("b"), Arrays.asList("a"),
                Arrays.asList("B"), Arrays.asList("A"), Arrays.asList("z"), Arrays.asList("c", "o", "p", true)),
                delegate.calls);

        // A default FirebaseApp must exist before analytics can be fetched through
        // Firebase.INSTANCE.
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setApplicationId("1:1:android:1").build());
        FirebaseAnalytics analytics = FirebaseAnalyticsKt.getFirebaseAnalytics(Firebase.INSTANCE);
        assertNotNull(analytics);
        // Two calls through the extension must give the same instance.
        assertSame(analytics, FirebaseAnalyticsKt.getFirebaseAnalytics(Firebase.INSTANCE));
    }

    @Test
    public void wrapperRoundTrip() {
        ObjectWrapper local = new ObjectWrapper.Stub() { };
        // A local stub's own binder resolves back to the stub itself.
        assertSame(local, ObjectWrapper.Stub.asInterface(local.asBinder()));
        Binder other = new Binder();
        ObjectWrapper remote = ObjectWrapper.Stub.asInterface(other);
        // Any other binder is wrapped in a proxy that hands back that same binder.
        assertTrue(remote instanceof ObjectWrapperProxy);
        assertSame(other, remote.asBinder());
    }
}
