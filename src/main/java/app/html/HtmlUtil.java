/*
 * Converts a small XHTML-style document into Android styled text. parseHtml builds a
 * namespace-aware SAX reader and feeds it an HtmlContentHandler, which ignores everything outside
 * body and appends text and spans to one SpannableStringBuilder as start, text and end events
 * arrive. Each open element is pushed with the output offset where it began, and its end event
 * styles the range from there to the current end. Classes pass from parent to child and are
 * filtered against include and exclude strings. withProSuffix builds a clickable upgrade suffix,
 * which list items marked premium receive when the context is not pro.
 */
package app.html;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dordatia.BaseActivity;
import com.dordatia.strobe.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class HtmlUtil {
    public static final HtmlUtil INSTANCE = new HtmlUtil();

    /**
     * Returns the text, a space and the suffix_pro string, with only the suffix clickable. For
     * text "Tuner" and a three-character suffix, the result has length 9 and the link covers
     * offsets 6 to 9.
     */
    public final SpannableString withProSuffix(BaseActivity baseActivity, CharSequence text) {
        Intrinsics.checkNotNullParameter(baseActivity, "activity");
        Intrinsics.checkNotNullParameter(text, "text");
        String suffix = baseActivity.getResources().getString(R.string.suffix_pro);
        Intrinsics.checkNotNullExpressionValue(suffix, "getString(...)");
        SpannableString spannableString = new SpannableString(TextUtils.concat(text, " ", suffix));
        // The span excludes both edges, so text later inserted at either edge is not part of the
        // link.
        spannableString.setSpan(new ActivityLinkSpan(baseActivity), spannableString.length() - suffix.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Fills in defaults from the mask: bit 4 empties includeClass and bit 8 empties excludeClass.
     * The other arguments have no defaults, and the handler argument is ignored.
     */
    public static Spanned parseHtml$default(HtmlUtil htmlUtil, Context context, InputStream inputStream, String includeClass, String excludeClass, int mask, Object handler) {
        if ((mask & 4) != 0) {
            includeClass = "";
        }
        if ((mask & 8) != 0) {
            excludeClass = "";
        }
        return htmlUtil.parseHtml(context, inputStream, includeClass, excludeClass);
    }

    /**
     * Parses the whole stream and returns whatever the handler built. A read or XML error partway
     * through is logged, and the output up to that point is still returned. Empty text comes back
     * only when the reader itself cannot be created. context is not checked and may be null, in
     * which case images and premium suffixes are left out.
     */
    public final Spanned parseHtml(Context context, InputStream inputStream, String includeClass, String excludeClass) {
        Intrinsics.checkNotNullParameter(inputStream, "inputStream");
        Intrinsics.checkNotNullParameter(includeClass, "includeClass");
        Intrinsics.checkNotNullParameter(excludeClass, "excludeClass");
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the reader fill localName, which the handler matches tags
            // on. Without it, localName may be empty.
            factory.setNamespaceAware(true);
            XMLReader xmlReader = factory.newSAXParser().getXMLReader();
            Intrinsics.checkNotNullExpressionValue(xmlReader, "getXMLReader(...)");
            HtmlContentHandler htmlContentHandler = new HtmlContentHandler(context, includeClass, excludeClass);
            xmlReader.setContentHandler(htmlContentHandler);
            // This handler only logs, so errors reported as recoverable do not stop the parse. An
            // exception thrown by the parser still ends it and is caught just below.
            xmlReader.setErrorHandler(new LoggingErrorHandler());
            try {
                xmlReader.parse(new InputSource(inputStream));
            }
            catch (IOException e) {
                Log.e("HtmlUtil", "I/O exception reading XML document: " + e.getMessage());
            }
            catch (SAXException e) {
                Log.e("HtmlUtil", "XML exception reading document: " + e.getMessage());
            }
            // The builder is returned as it stands, even after a caught exception, so a broken
            // document gives its rendered prefix.
            return htmlContentHandler.getOutput();
        }
        catch (SAXException e) {
            Log.e("HtmlUtil", "Couldn't create XMLReader: " + e.getMessage());
            return new SpannableString("");
        }
        catch (ParserConfigurationException e) {
            Log.e("HtmlUtil", "Couldn't create XMLReader: " + e.getMessage());
            return new SpannableString("");
        }
    }

    /**
     * SAX callbacks that render body content into output. The callbacks share four pieces of
     * state: inBody, which gates all work; tagStack, which holds open elements; and the two
     * spacing flags pendingSpace and afterParagraph. Start tags mostly open spacing and record the
     * element, text events append characters, and end tags apply spans over the element's range.
     */
    public static final class HtmlContentHandler implements ContentHandler {
        /**
         * May be null. Pro status is read from it only when it is a BaseActivity, and images need
         * it for display size and drawables.
         */
        public final Context context;
        public final String excludeClass;
        public final String includeClass;
        /**
         * Set by the body start tag and cleared by the body end tag. Elements and text outside
         * body produce nothing.
         */
        public boolean inBody;
        public SpannableStringBuilder output;
        /**
         * True when whitespace was dropped at the end of an earlier text run or made up a whole
         * run. The next non-blank text then starts with one space. Block tags clear it so a new
         * line does not begin with a space.
         */
        public boolean pendingSpace;
        /**
         * Open elements, innermost at the front through addFirst and removeFirst. first() is
         * therefore the element enclosing the current text and the parent whose classes a new
         * element inherits.
         */
        public ArrayDeque<TagStart> tagStack;
        /**
         * Set when a p closes and cleared by every renderable start tag. As a result, only a p
         * that directly follows a closed p gets the extra spacer, even if loose text lies between
         * them.
         */
        public boolean afterParagraph;

        public HtmlContentHandler(Context context, String includeClass, String excludeClass) {
            Intrinsics.checkNotNullParameter(includeClass, "includeClass");
            Intrinsics.checkNotNullParameter(excludeClass, "excludeClass");
            output = new SpannableStringBuilder();
            tagStack = new ArrayDeque<TagStart>();
            this.context = context;
            this.includeClass = includeClass;
            this.excludeClass = excludeClass;
        }

        /**
         * Appends a newline whose height is scaled by size, giving a thin spacer line; for
         * example, 0.25 gives a quarter-height gap. The span excludes its end, so text
         * appended later does not inherit the size.
         */
        public final void appendLine(float size) {
            int start = output.length();
            output.append('\n');
            int end = output.length();
            output.setSpan(new RelativeSizeSpan(size), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        /**
         * Exclusion wins over inclusion. An element is hidden when its classes contain a non-empty
         * excludeClass. Otherwise it is shown when includeClass is empty or present. Classes match as
         * whole attribute values, so class="free premium" matches neither "free" nor "premium".
         */
        public final boolean isRenderable(TagStart tagStart) {
            Set classes = tagStart.getClasses();
            // Example: with excludeClass "free" and classes {"free"}, the first test fails and the
            // result is false. With excludeClass empty, includeClass "pro" and classes empty, the
            // result is also false. Because classes include those of ancestors, anything inside a
            // hidden element is hidden too.
            if (excludeClass.length() <= 0 || !classes.contains(excludeClass)) {
                return includeClass.length() == 0 || classes.contains(includeClass);
            }
            return false;
        }

        @Override // org.xml.sax.ContentHandler
        public void characters(char[] chars, int start, int length) {
            Intrinsics.checkNotNullParameter(chars, "chars");
            // Text is kept only inside body and within an open element that passes isRenderable.
            // Text placed directly in body, with no element open, is dropped.
            if (inBody && !tagStack.isEmpty() && isRenderable(tagStack.first())) {
                // Collapse leading and trailing whitespace into at most one pending space
                int count = length;
                int offset = start;
                boolean leadingSpace = false;
                // Only space, tab and newline count as whitespace here. Carriage returns and other
                // characters are kept as text.
                while (count > 0 && ((chars[offset] == ' ') || (chars[offset] == '\t') || (chars[offset] == '\n'))) {
                    count--;
                    offset++;
                    leadingSpace = true;
                }
                boolean trailingSpace = false;
                while (count > 0 && ((chars[offset + count - 1] == ' ') || (chars[offset + count - 1] == '\t') || (chars[offset + count - 1] == '\n'))) {
                    count--;
                    trailingSpace = true;
                }
                // A chunk of only whitespace adds no text but leaves a space pending. A
                // zero-length chunk changes nothing.
                if (count == 0) {
                    if (leadingSpace || trailingSpace) {
                        this.pendingSpace = true;
                        return;
                    }
                    return;
                }
                // Example: with pendingSpace true, the chunk "  word " appends " word" and sets
                // pendingSpace again. Runs between words therefore collapse to one space even when
                // the parser splits text into several chunks. Whitespace inside a chunk, as in "a
                // b", is copied unchanged.
                if (leadingSpace || this.pendingSpace) {
                    this.output.append(' ');
                    this.pendingSpace = false;
                }
                // concatToString takes an end index, not a length, so the end is offset plus
                // count.
                this.output.append(StringsKt.concatToString(chars, offset, offset + count));
                if (trailingSpace) {
                    this.pendingSpace = true;
                }
            }
        }

        @Override // org.xml.sax.ContentHandler
        public void endDocument() {
        }

        @Override // org.xml.sax.ContentHandler
        public void endElement(String uri, String localName, String qName) {
            Intrinsics.checkNotNullParameter(uri, "s");
            Intrinsics.checkNotNullParameter(localName, "s1");
            Intrinsics.checkNotNullParameter(qName, "s2");
            // End tags outside body are ignored, so head content never touches the stack.
            if (inBody) {
                String tag = localName.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(tag, "toLowerCase(...)");
                // body was never pushed, so closing it only clears the flag and leaves the stack
                // alone.
                if (Intrinsics.areEqual(tag, "body")) {
                    inBody = false;
                }
                else if (!tagStack.isEmpty()) {
                    // Pops the innermost open element. Its recorded start offset anchors every
                    // span below, and its classes decide whether it renders.
                    TagStart tagStart = tagStack.removeFirst();
                    Intrinsics.areEqual(tag, tagStart.getName());
                    // A hidden element adds nothing at its end, just as its start tag and its text
                    // added nothing.
                    if (isRenderable(tagStart)) {
                        // Dispatch on the tag's hash code, then confirm the name
                        switch (tag.hashCode()) {
                            case 98:
                                if (tag.equals("b")) {
                                    // The span runs from where the element
                                    // began to the current end.
                                    this.output.setSpan(new StyleSpan(Typeface.BOLD), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    return;
                                }
                                break;
                            case 104387:
                                if (tag.equals("img")) {
                                    // The id was chosen at the start tag. Zero means the src was
                                    // missing or not recognised, and the image is then skipped
                                    // without output.
                                    int imgDrawableId = tagStart.getImgDrawableId();
                                    Context context = this.context;
                                    if (context != null && imgDrawableId != 0) {
                                        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
                                        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
                                        Drawable drawable = ContextCompat.getDrawable(context, imgDrawableId);
                                        if (drawable != null) {
                                            int intrinsicWidth = drawable.getIntrinsicWidth();
                                            int intrinsicHeight = drawable.getIntrinsicHeight();
                                            // Scales down only, never up, to fit within 60% of
                                            // screen width and 30% of screen height, using the
                                            // smaller factor to keep the aspect ratio. Example: a
                                            // 1000x400 drawable on a 1080x1920 screen gives a
                                            // width scale of 648/1000 = 0.648 and a height scale
                                            // of min(1, 576/400) = 1, so the bounds become
                                            // 648x259.
                                            double widthScale = Math.min(1.0d, (widthPixels * 0.6d) / intrinsicWidth);
                                            double heightScale = Math.min(1.0d, (heightPixels * 0.3d) / intrinsicHeight);
                                            double scale = Math.min(widthScale, heightScale);
                                            drawable.setBounds(new Rect(0, 0, (int) (intrinsicWidth * scale), (int) (intrinsicHeight * scale)));
                                            // The "#" is a placeholder character that the
                                            // ImageSpan draws over. The newline before it puts the
                                            // image on its own line, and the centre alignment span
                                            // on that character centres it.
                                            this.output.append("\n#");
                                            this.output.setSpan(new ImageSpan(drawable), this.output.length() - 1, this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                            this.output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), this.output.length() - 1, this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                            // Ends the image line so the following text starts
                                            // below it.
                                            this.output.append('\n');
                                            return;
                                        }
                                        return;
                                    }
                                    return;
                                }
                                break;
                            case 3453:
                                if (tag.equals("li")) {
                                    Context context = this.context;
                                    BaseActivity baseActivity = context instanceof BaseActivity ? (BaseActivity) context : null;
                                    // The suffix is added only in a BaseActivity that is not pro,
                                    // and only for items whose own or inherited classes contain
                                    // exactly "premium". withProSuffix with empty text yields a
                                    // space followed by the clickable suffix.
                                    if (baseActivity != null && !baseActivity.isPro() && tagStart.getClasses().contains("premium")) {
                                        this.output.append(INSTANCE.withProSuffix(baseActivity, ""));
                                    }
                                    this.output.append('\n');
                                    // The indent covers the whole item from its start, bullet
                                    // included. LeadingMarginSpan.Standard indents the first line
                                    // by 40 pixels and each wrapped line after it by 62.
                                    this.output.setSpan(new LeadingMarginSpan.Standard(40, 62), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    // A thin gap, one eighth of a line high, separates list items.
                                    appendLine(0.125f);
                                    return;
                                }
                                break;
                            case 3273:
                                if (tag.equals("h1")) {
                                    // The newline is appended before the spans are set so that it
                                    // falls inside them. The range begins at the recorded start,
                                    // which precedes the start-tag spacer, so that spacer is bold,
                                    // scaled and centred as well. Sizes step down from 2.0 for h1
                                    // to 1.25 for h4.
                                    this.output.append('\n');
                                    this.output.setSpan(new StyleSpan(Typeface.BOLD), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    this.output.setSpan(new RelativeSizeSpan(2.0f), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    this.output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    // A quarter-height gap follows every heading level.
                                    appendLine(0.25f);
                                    return;
                                }
                                break;
                            case 3274:
                                if (tag.equals("h2")) {
                                    this.output.append('\n');
                                    this.output.setSpan(new StyleSpan(Typeface.BOLD), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    this.output.setSpan(new RelativeSizeSpan(1.75f), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    this.output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    appendLine(0.25f);
                                    return;
                                }
                                break;
                            case 3275:
                                if (tag.equals("h3")) {
                                    this.output.append('\n');
                                    this.output.setSpan(new StyleSpan(Typeface.BOLD), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    this.output.setSpan(new RelativeSizeSpan(1.5f), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    this.output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    appendLine(0.25f);
                                    return;
                                }
                                break;
                            case 3276:
                                if (tag.equals("h4")) {
                                    this.output.append('\n');
                                    this.output.setSpan(new StyleSpan(Typeface.BOLD), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    this.output.setSpan(new RelativeSizeSpan(1.25f), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    this.output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    appendLine(0.25f);
                                    return;
                                }
                                break;
                            case 114240:
                                if (tag.equals("sub")) {
                                    // Shrinks the text to 0.75 size and lowers its baseline. No
                                    // newline is added because sub is inline.
                                    this.output.setSpan(new RelativeSizeSpan(0.75f), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    this.output.setSpan(new SubscriptSpan(), tagStart.getStart(), this.output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    return;
                                }
                                break;
                            case 3735:
                                if (tag.equals("ul")) {
                                    // A 0.75-height spacer after the list, matching the one
                                    // appended when the list opened.
                                    appendLine(0.75f);
                                    return;
                                }
                                break;
                            case 112:
                                if (tag.equals("p")) {
                                    // Ends the paragraph with one newline. The flag set next lets
                                    // a following p add its spacer.
                                    this.output.append('\n');
                                    this.afterParagraph = true;
                                    return;
                                }
                                break;
                            case 3152:
                                if (tag.equals("br")) {
                                    // An empty element has no text between its start and end, so
                                    // br's whole effect is this newline.
                                    this.output.append('\n');
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                        // Reached for any renderable element not handled above, including a name
                        // that shares a hash with a handled tag. Such an element adds no
                        // formatting, but its text was already appended.
                        Log.w("HtmlUtil", "Unhandled end tag:" + tag);
                    }
                }
            }
        }

        @Override // org.xml.sax.ContentHandler
        public void endPrefixMapping(String prefix) {
            Intrinsics.checkNotNullParameter(prefix, "s");
        }

        @Override // org.xml.sax.ContentHandler
        public void ignorableWhitespace(char[] chars, int start, int length) {
            Intrinsics.checkNotNullParameter(chars, "chars");
            // The characters are logged at error level and never added to output.
            Log.e("HtmlUtil", "ignorableWhitespace: '" + StringsKt.concatToString(chars, start, length + start) + "'");
        }

        @Override // org.xml.sax.ContentHandler
        public void processingInstruction(String target, String data) {
            Intrinsics.checkNotNullParameter(target, "s");
            Intrinsics.checkNotNullParameter(data, "s1");
        }

        @Override // org.xml.sax.ContentHandler
        public void setDocumentLocator(Locator locator) {
            Intrinsics.checkNotNullParameter(locator, "locator");
        }

        @Override // org.xml.sax.ContentHandler
        public void skippedEntity(String name) {
            Intrinsics.checkNotNullParameter(name, "s");
        }

        @Override // org.xml.sax.ContentHandler
        public void startDocument() {
        }

        @Override // org.xml.sax.ContentHandler
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            Intrinsics.checkNotNullParameter(uri, "s");
            Intrinsics.checkNotNullParameter(localName, "s1");
            Intrinsics.checkNotNullParameter(qName, "s2");
            Intrinsics.checkNotNullParameter(attributes, "attributes");
            // Lowercasing with the root locale makes tag matching case-insensitive and keeps it
            // stable in locales such as Turkish.
            String tag = localName.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(tag, "toLowerCase(...)");
            // body is not pushed, which is why its end tag must not pop the stack.
            if (Intrinsics.areEqual(tag, "body")) {
                inBody = true;
                return;
            }
            if (inBody) {
                // Records the element's start as the current output length. The trailing 12 and
                // null select the defaults constructor, giving imgDrawableId 0 and a new, empty
                // classes set.
                TagStart tagStart = new TagStart(tag, this.output.length(), 0, null, 12, null);
                if (!tagStack.isEmpty()) {
                    // Copies the enclosing element's classes, so every descendant inherits them.
                    tagStart.getClasses().addAll(tagStack.first().getClasses());
                }
                String value = attributes.getValue("class");
                // The whole attribute value is added as a single class string, with no splitting
                // on spaces.
                if (value != null && value.length() != 0) {
                    tagStart.getClasses().add(value);
                }
                // Pushed even when hidden, so the matching end tag pops this entry and not its
                // parent.
                tagStack.addFirst(tagStart);
                // Hidden elements get no start formatting and leave afterParagraph unchanged.
                if (isRenderable(tagStart)) {
                    // Dispatch on the tag's hash code, then confirm the name
                    switch (tag.hashCode()) {
                        case 98:
                            if (tag.equals("b")) {
                                this.afterParagraph = false;
                                return;
                            }
                            break;
                        case 104387:
                            if (tag.equals("img")) {
                                Context context = this.context;
                                boolean isPro = true;
                                // Pro status counts only when the context is a BaseActivity that
                                // reports pro. A null context counts as not pro.
                                if (!(context instanceof BaseActivity) || !((BaseActivity) context).isPro()) {
                                    isPro = false;
                                }
                                String src = attributes.getValue("src");
                                int drawableId;
                                if (src != null) {
                                    // Maps the src file name to a packaged drawable. Three of the
                                    // names have separate pro and free variants. Any other name
                                    // gives 0, as does a missing src.
                                    switch (src) {
                                        case "strobe_pitch_still.png":
                                            drawableId = isPro ? R.drawable.strobe_pitch_still_pro : R.drawable.strobe_pitch_still_free;
                                            break;
                                        case "manual_up_down.png":
                                            drawableId = R.drawable.manual_up_down;
                                            break;
                                        case "strobe_pitch_low.png":
                                            drawableId = isPro ? R.drawable.strobe_pitch_low_pro : R.drawable.strobe_pitch_low_free;
                                            break;
                                        case "chromatic_pitch_high.png":
                                            drawableId = R.drawable.chromatic_pitch_high;
                                            break;
                                        case "chromatic_pitch_tuned.png":
                                            drawableId = R.drawable.chromatic_pitch_tuned;
                                            break;
                                        case "manual_tones.png":
                                            drawableId = R.drawable.manual_tones;
                                            break;
                                        case "strobe_pitch_high.png":
                                            drawableId = isPro ? R.drawable.strobe_pitch_high_pro : R.drawable.strobe_pitch_high_free;
                                            break;
                                        case "chromatic_pitch_low.png":
                                            drawableId = R.drawable.chromatic_pitch_low;
                                            break;
                                        case "feature_metronome.png":
                                            drawableId = R.drawable.feature_metronome;
                                            break;
                                        default:
                                            drawableId = 0;
                                            break;
                                    }
                                }
                                else {
                                    drawableId = 0;
                                }
                                // Stored on the entry just pushed, because the end tag receives no
                                // attributes and reads the id from there.
                                tagStack.first().setImgDrawableId(drawableId);
                                this.afterParagraph = false;
                                return;
                            }
                            break;
                        case 3453:
                            if (tag.equals("li")) {
                                // Starts the item with a bullet and a space. Clearing the pending
                                // space keeps the item's first text from adding a second space
                                // after the bullet.
                                this.pendingSpace = false;
                                this.output.append("• ");
                                this.afterParagraph = false;
                                return;
                            }
                            break;
                        case 114240:
                            if (tag.equals("sub")) {
                                this.afterParagraph = false;
                                return;
                            }
                            break;
                        case 3735:
                            if (tag.equals("ul")) {
                                this.pendingSpace = false;
                                // A 0.75-height spacer before the list.
                                appendLine(0.75f);
                                this.afterParagraph = false;
                                return;
                            }
                            break;
                        case 112:
                            if (tag.equals("p")) {
                                this.pendingSpace = false;
                                // Only a p that follows a closed p gets the 0.75 spacer. The first
                                // paragraph after a heading, a list or any other tag does not.
                                if (this.afterParagraph) {
                                    appendLine(0.75f);
                                }
                                this.afterParagraph = false;
                                return;
                            }
                            break;
                        case 3152:
                            if (tag.equals("br")) {
                                this.afterParagraph = false;
                                return;
                            }
                            break;
                        case 3273:
                            if (tag.equals("h1")) {
                                // Each heading starts with a quarter-height spacer line and
                                // discards any pending space, so the heading text begins flush on
                                // its own line.
                                this.pendingSpace = false;
                                appendLine(0.25f);
                                this.afterParagraph = false;
                                return;
                            }
                            break;
                        case 3274:
                            if (tag.equals("h2")) {
                                this.pendingSpace = false;
                                appendLine(0.25f);
                                this.afterParagraph = false;
                                return;
                            }
                            break;
                        case 3275:
                            if (tag.equals("h3")) {
                                this.pendingSpace = false;
                                appendLine(0.25f);
                                this.afterParagraph = false;
                                return;
                            }
                            break;
                        case 3276:
                            if (tag.equals("h4")) {
                                this.pendingSpace = false;
                                appendLine(0.25f);
                                this.afterParagraph = false;
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    // An unrecognised tag that renders is logged and clears afterParagraph. Its
                    // text still appears, unstyled.
                    Log.w("HtmlUtil", "Unhandled start tag:" + tag);
                    this.afterParagraph = false;
                }
            }
        }

        @Override // org.xml.sax.ContentHandler
        public void startPrefixMapping(String prefix, String uri) {
            Intrinsics.checkNotNullParameter(prefix, "s");
            Intrinsics.checkNotNullParameter(uri, "s1");
        }

        /**
         * Returns the live builder held by this handler, so later events sent to the same handler
         * would keep changing it.
         */
        public final SpannableStringBuilder getOutput() {
            return this.output;
        }

        /**
         * One open element: its lowercased name, the output offset where it began, a drawable id
         * that only img sets, and its own classes plus those inherited. equals and hashCode
         * compare all four fields.
         */
        public static final class TagStart {
            public final Set<String> classes;
            public int imgDrawableId;
            public String name;
            public int start;

            public TagStart(String name, int start, int imgDrawableId, Set<String> classes) {
                Intrinsics.checkNotNullParameter(name, "name");
                Intrinsics.checkNotNullParameter(classes, "classes");
                this.name = name;
                this.start = start;
                this.imgDrawableId = imgDrawableId;
                this.classes = classes;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof TagStart)) {
                    return false;
                }
                TagStart tagStart = (TagStart) obj;
                if (!Intrinsics.areEqual(this.name, tagStart.name)) {
                    return false;
                }
                if (this.start != tagStart.start) {
                    return false;
                }
                if (this.imgDrawableId != tagStart.imgDrawableId) {
                    return false;
                }
                if (!Intrinsics.areEqual(this.classes, tagStart.classes)) {
                    return false;
                }
                return true;
            }

            public final Set<String> getClasses() {
                return this.classes;
            }

            public final int getImgDrawableId() {
                return this.imgDrawableId;
            }

            public final String getName() {
                return this.name;
            }

            public final int getStart() {
                return this.start;
            }

            @Override
            public int hashCode() {
                // Combines name, start, imgDrawableId and classes with the multiplier 31, in the
                // same order that equals compares them.
                return (((((this.name.hashCode() * 31) + this.start) * 31) + this.imgDrawableId) * 31) + this.classes.hashCode();
            }

            public final void setImgDrawableId(int imgDrawableId) {
                this.imgDrawableId = imgDrawableId;
            }

            @Override
            public String toString() {
                return "TagStart(name=" + this.name + ", start=" + this.start + ", imgDrawableId=" + this.imgDrawableId + ", classes=" + this.classes + ")";
            }

            /**
             * Fills in defaults from the mask. Bit 4 sets imgDrawableId to 0, and bit 8 gives a
             * fresh LinkedHashSet, so each element owns its own mutable classes set.
             */
            public TagStart(String name, int start, int imgDrawableId, Set<String> classes, int mask, DefaultConstructorMarker marker) {
                this(name, start, (mask & 4) != 0 ? 0 : imgDrawableId, (mask & 8) != 0 ? new LinkedHashSet<String>() : classes);
            }
        }
    }
}
