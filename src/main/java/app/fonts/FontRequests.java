package app.fonts;

import androidx.core.provider.FontRequest;

import java.util.Collections;
import java.util.List;

/**
 * Lists of font requests.
 */
public abstract class FontRequests {

    /**
     * An immutable list that holds only the given request.
     */
    public static List<FontRequest> of(FontRequest request) {
        return Collections.singletonList(request);
    }
}
