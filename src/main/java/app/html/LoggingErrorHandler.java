/*
 * A SAX error handler that only logs: errors and fatal errors at error level, warnings at warning
 * level, all under the HtmlUtil tag. None of its methods rethrows, so parsing goes on past errors
 * reported as recoverable.
 */
package app.html;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public final class LoggingErrorHandler implements ErrorHandler {
    @Override // org.xml.sax.ErrorHandler
    public void error(SAXParseException exception) {
        Intrinsics.checkNotNullParameter(exception, "e");
        Log.e("HtmlUtil", "error: " + exception.getMessage());
    }

    @Override // org.xml.sax.ErrorHandler
    public void fatalError(SAXParseException exception) {
        Intrinsics.checkNotNullParameter(exception, "e");
        Log.e("HtmlUtil", "fatalError: " + exception.getMessage());
    }

    @Override // org.xml.sax.ErrorHandler
    public void warning(SAXParseException exception) {
        Intrinsics.checkNotNullParameter(exception, "e");
        Log.w("HtmlUtil", "warning: " + exception.getMessage());
    }
}
