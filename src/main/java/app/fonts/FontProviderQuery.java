/*
 * Resolves each font request to its content provider, checks the provider's package and signing
 * certificates against the request, then queries the provider and turns each row into a
 * FontFileInfo. query() calls getProvider() and then queryProvider() for each request in list
 * order, and wraps the arrays in a FontResult that FontRequestWorker.getFontSync reads. A
 * certificate mismatch on any request ends the whole query with an empty result, and a missing or
 * misnamed provider ends it with an exception.
 */
package app.fonts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat.Columns;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Asks font providers for the font files that answer font requests.
 */
public abstract class FontProviderQuery {

    /**
     * Queries each request's provider and gives one array of files per request, in order. A
     * provider that is missing, or is not in the package the request names, throws
     * IOException; one whose package is not signed with one of the request's certificate sets
     * gives STATUS_WRONG_CERTIFICATES and no files. Files the provider reports a failure for are
     * left out.
     */
    public static FontLoader.FontResult query(Context context, List<FontRequest> requests,
                                              CancellationSignal signal) throws IOException {
        // Each array sits at its request's index, so getFontSync can try the requests as fallbacks
        // in order.
        List<FontLoader.FontFileInfo[]> fonts = new ArrayList<>();
        for (FontRequest request : requests) {
            ProviderInfo provider = getProvider(context.getPackageManager(), request,
                    context.getResources());
            // A null provider means no certificate set matched. Returning here drops the arrays
            // gathered for earlier requests, and getFontSync turns this status into
            // FAIL_REASON_WRONG_CERTIFICATES.
            if (provider == null) {
                return FontLoader.FontResult.ofFonts(FontFamilyResult.STATUS_WRONG_CERTIFICATES,
                        new ArrayList<>());
            }
            fonts.add(queryProvider(context, request, provider.authority, signal));
        }
        return FontLoader.FontResult.ofFonts(FontFamilyResult.STATUS_OK, fonts);
    }

    /**
     * The request's provider, or null when its package's signatures match none of the request's
     * certificate sets.
     */
    private static ProviderInfo getProvider(PackageManager packageManager, FontRequest request,
                                            Resources resources) throws IOException {
        String authority = request.getProviderAuthority();
        ProviderInfo info = packageManager.resolveContentProvider(authority, 0);
        // These checks throw FileNotFoundException, an IOException, which getFontSync reports as
        // FAIL_REASON_PROVIDER_NOT_FOUND.
        if (info == null) {
            throw new FileNotFoundException("No package found for authority: " + authority);
        }
        // Refuses a provider whose authority resolves to a package other than the one the request
        // names.
        if (!info.packageName.equals(request.getProviderPackage())) {
            throw new FileNotFoundException("Found content provider " + authority
                    + ", but package was not " + request.getProviderPackage());
        }
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(info.packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new FileNotFoundException("No package found: " + info.packageName);
        }
        List<String> signatures = new ArrayList<>();
        if (packageInfo.signatures != null) {
            for (Signature signature : packageInfo.signatures) {
                signatures.add(signature.toCharsString());
            }
        }
        // Sorting both sides makes the comparison ignore order. A package signed with B and A
        // matches a set listing A then B, but a set must hold exactly the package's signatures, no
        // more and no fewer.
        Collections.sort(signatures);
        // Certificates given in code win; otherwise they are read from the array resource the
        // request names.
        List<List<byte[]>> certificates = request.getCertificates() != null
                ? request.getCertificates()
                : FontResourcesParserCompat.readCerts(resources, request.getCertificatesArrayResId());
        for (List<byte[]> certificateSet : certificates) {
            List<String> expected = new ArrayList<>();
            for (byte[] certificate : certificateSet) {
                expected.add(new Signature(certificate).toCharsString());
            }
            Collections.sort(expected);
            if (expected.equals(signatures)) {
                return info;
            }
        }
        return null;
    }

    private static FontLoader.FontFileInfo[] queryProvider(Context context, FontRequest request,
                                                           String authority,
                                                           CancellationSignal signal) {
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .build();
        // File rows are addressed under a "file" segment of the provider's uri, so a file id of 7
        // gives the authority's content uri followed by file/7.
        Uri fileBaseUri = uri.buildUpon().appendPath("file").build();
        List<FontLoader.FontFileInfo> fonts = new ArrayList<>();
        // Try-with-resources closes the cursor on every exit, including the early return and a
        // thrown query.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{
                        Columns._ID, Columns.FILE_ID, Columns.TTC_INDEX,
                        Columns.VARIATION_SETTINGS, Columns.WEIGHT, Columns.ITALIC,
                        Columns.RESULT_CODE},
                "query = ?", new String[]{request.getQuery()}, null, signal)) {
            // A null cursor yields an empty array, which getFontSync skips when it looks for a
            // typeface.
            if (cursor == null) {
                return new FontLoader.FontFileInfo[0];
            }
            // getColumnIndex gives -1 for a column the provider left out, and each use below then
            // falls back to a default.
            int resultCodeColumn = cursor.getColumnIndex(Columns.RESULT_CODE);
            int idColumn = cursor.getColumnIndex(Columns._ID);
            int fileIdColumn = cursor.getColumnIndex(Columns.FILE_ID);
            int ttcIndexColumn = cursor.getColumnIndex(Columns.TTC_INDEX);
            int weightColumn = cursor.getColumnIndex(Columns.WEIGHT);
            int italicColumn = cursor.getColumnIndex(Columns.ITALIC);
            int variationColumn = cursor.getColumnIndex(Columns.VARIATION_SETTINGS);
            while (cursor.moveToNext()) {
                // A provider without a result code column is taken to report every row as OK.
                int resultCode = resultCodeColumn != -1 ? cursor.getInt(resultCodeColumn)
                        : Columns.RESULT_CODE_OK;
                // Rows with any other code are skipped, so the array can be shorter than the
                // cursor.
                if (resultCode != Columns.RESULT_CODE_OK) {
                    continue;
                }
                // Without a file id the row's own id names the file under the provider's uri.
                Uri fileUri = fileIdColumn == -1
                        ? ContentUris.withAppendedId(uri, cursor.getLong(idColumn))
                        : ContentUris.withAppendedId(fileBaseUri, cursor.getLong(fileIdColumn));
                // Missing columns default to ttc index 0, weight 400, upright and no variation
                // settings; italic is true only for the value 1. The last argument is the row's
                // position among the kept rows, so after one skipped row it is one less than the
                // cursor position.
                fonts.add(new FontLoader.FontFileInfo(fileUri,
                        ttcIndexColumn != -1 ? cursor.getInt(ttcIndexColumn) : 0,
                        weightColumn != -1 ? cursor.getInt(weightColumn) : 400,
                        italicColumn != -1 && cursor.getInt(italicColumn) == 1,
                        variationColumn != -1 ? cursor.getString(variationColumn) : null,
                        fonts.size()));
            }
        }
        return fonts.toArray(new FontLoader.FontFileInfo[0]);
    }
}
