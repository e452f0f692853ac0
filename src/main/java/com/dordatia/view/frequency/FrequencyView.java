/*
 * Draws a horizontal scale of tick marks and note names that slides with the measured pitch, a
 * pointer on a round plate at its centre, and a reading in hertz or cents over that plate. All
 * geometry is computed in updateState, which first lets IndicatorView fold the latest frequency
 * into its sample ring and decide whether anything changed. onDraw then only paints the cached
 * points, label positions and path. Distances are multiples of the contentBounds height divided by
 * 265, so the layout scales with the view. Tapping the view toggles the stored unit through
 * AppSettings and forces a recompute.
 */
package com.dordatia.view.frequency;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dordatia.strobe.R;

import app.audio.Tuning;

import app.html.AppSettings;

import com.dordatia.BaseActivity;

import java.util.Locale;

/**
 * Shows the current frequency.
 */
public final class FrequencyView extends IndicatorView {

    public static final Companion Companion = new Companion();

    /**
     * Area inside the border; every scale distance below is measured from it.
     */
    public final RectF contentBounds = new RectF();
    public int ovalColor = Color.WHITE;
    public int symbolColor = Color.BLACK;
    public final Paint borderPaint;
    public final Paint innerPaint;
    public final RectF ovalBounds = new RectF();
    public final Paint ovalPaint;
    public final Paint linePaint;
    public final Paint accentLinePaint;
    public final Paint labelPaint;
    public final Paint highlightLabelPaint;
    public final Paint symbolPaint;
    public final Paint smallLabelPaint;
    public final Paint smallHighlightLabelPaint;
    public AppSettings.Unit frequencyUnit = AppSettings.Unit.HERTZ;
    public int lineColor = Color.GRAY;
    public int accentLineColor = Color.BLACK;
    /**
     * Endpoint quadruples (x0, y0, x1, y1) for 60 ticks, ten per halftone over six halftones; only
     * the run that starts at linesStartIndex and is linePointCount floats long is drawn.
     */
    public final float[] linePoints = new float[60 * 4];
    /**
     * Float offset of the first tick inside contentBounds, or -1 when none is visible.
     */
    public int linesStartIndex = -1;
    /**
     * Room for six full-length accent ticks, one per whole halftone that the tuning highlights.
     */
    public final float[] accentLinePoints = new float[6 * 4];
    public int linePointCount;
    public int accentPointCount;
    public Path symbolPath;
    public float symbolX;
    public float symbolY;
    public String readingLabel;
    public float labelBaseY;
    /**
     * Note names for the six halftones from firstHalftone, split into main text, a trailing digit
     * and a sharp sign, each drawn with its own paint and position.
     */
    public final String[] labels = new String[6];
    public final String[] numberLabels = new String[labels.length];
    public final String[] accidentalLabels = new String[labels.length];
    /**
     * Left edge of each main label; labelEndXs holds its right edge, where the digit and the sharp
     * are drawn.
     */
    public final float[] labelXs = new float[labels.length];
    public final float[] labelEndXs = new float[labels.length];
    public final boolean[] labelHighlighted = new boolean[labels.length];
    public float numberLabelY;
    public float accidentalLabelY;
    /**
     * X of the tick for floor(halftone); tickSpacing is the width of one halftone on the scale.
     */
    public float tickOriginX;
    public float tickSpacing;

    /**
     * Initializes a new instance of the class.
     * 
     * @param context The context.
     * @param attrs The view attributes.
     */
    public FrequencyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Theme colours are read before the paints are built, because each paint takes its colour
        // at creation.
        var style = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FrequencyView, 0, 0);
        ovalColor = style.getColor(R.styleable.FrequencyView_frequencyOvalColor, Color.WHITE);
        symbolColor = style.getColor(R.styleable.FrequencyView_frequencySymbolColor, Color.BLACK);
        lineColor = style.getColor(R.styleable.FrequencyView_frequencyLineColor, Color.GRAY);
        accentLineColor = style.getColor(R.styleable.FrequencyView_frequencyAccentLineColor, Color.BLACK);
        style.recycle();
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.borderPaint.setStyle(Paint.Style.FILL);
        this.borderPaint.setColor(getBorderColor());
        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.innerPaint.setStyle(Paint.Style.FILL);
        this.innerPaint.setColor(getInnerColor());
        ovalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.ovalPaint.setStyle(Paint.Style.FILL);
        this.ovalPaint.setColor(ovalColor);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeWidth(3);
        this.linePaint.setStrokeCap(Paint.Cap.ROUND);
        this.linePaint.setColor(lineColor);
        // Copies linePaint's style, stroke width and cap, so only the colour differs.
        accentLinePaint = new Paint(this.linePaint);
        this.accentLinePaint.setColor(accentLineColor);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.labelPaint.setStyle(Paint.Style.FILL);
        this.labelPaint.setTextAlign(Paint.Align.LEFT);
        // These text sizes are replaced in updateState from the view height.
        this.labelPaint.setTextSize(40);
        this.labelPaint.setColor(lineColor);
        highlightLabelPaint = new Paint(this.labelPaint);
        this.highlightLabelPaint.setColor(accentLineColor);
        // symbolPaint both fills the pointer path and draws the centred reading text, so both use
        // symbolColor.
        symbolPaint = new Paint(this.labelPaint);
        this.symbolPaint.setTextAlign(Paint.Align.CENTER);
        this.symbolPaint.setTextSize(20.0f);
        this.symbolPaint.setColor(symbolColor);
        smallLabelPaint = new Paint(this.labelPaint);
        this.smallLabelPaint.setTextSize(20.0f);
        smallHighlightLabelPaint = new Paint(this.highlightLabelPaint);
        this.smallHighlightLabelPaint.setTextSize(20.0f);
    }

    @Override
    public void attach(BaseActivity activity) {
        // The unit must be set before super.attach, which calls refresh and so formats
        // readingLabel with it.
        frequencyUnit = AppSettings.INSTANCE.getUnit(activity);
        setOnClickListener(v -> onClickUnit(activity, this, v));
        super.attach(activity);
    }

    @Override
    public boolean updateState(boolean force) {
        // Nothing is recomputed when the base class finds the halftone unchanged or the view has
        // no size.
        if (!super.updateState(force)) { return false; }
        contentBounds.set(getBounds().left + getBorderWidth(), getBounds().top + getBorderWidth(), getBounds().right - getBorderWidth(), getBounds().bottom - getBorderWidth());
        // The design is 265 units tall, so each offset below is a multiple of scale.
        var scale = contentBounds.height() / 265f;
        // onSizeChanged passes true, while refresh and updateUnit pass false, so the oval and
        // pointer, which depend only on bounds, are rebuilt on a size change and not on each pass
        // of the update loop.
        if (force) {
            var r = 71 * scale;
            // Circle of radius 71 units centred 20 units above the bottom edge; the part below
            // contentBounds is clipped in onDraw.
            ovalBounds.set(contentBounds.centerX() - r, contentBounds.bottom - 20 * scale - r, contentBounds.centerX() + r, contentBounds.bottom - 20 * scale + r);
            // Rounded pointer shape starting at the top of the oval
            var h = 3 * 40 * scale / (3 + (float) Math.sqrt(3));
            // h + s equals 40 units, giving an equilateral head of height h and half-width s over
            // a square stem of side s; at scale 1, h ≈ 25.36 and s ≈ 14.64.
            var s = h / (float) Math.sqrt(3);
            // Corner radius u is 1.6 units; each arcTo below rounds one corner inside a 2u-wide
            // box.
            var u = 40 * scale / 25;
            var cx = contentBounds.centerX();
            // The tip sits one pixel above the oval, and the shape reaches 40 units down over it.
            var cy = ovalBounds.top - 1;
            symbolPath = new Path();
            symbolPath.moveTo(cx, cy);
            symbolPath.lineTo(cx - s + (float) Math.sqrt(3) * u - (float) Math.sqrt(3) / 2 * u, cy + h - 1.5f * u);
            var rect = new RectF(cx - s + (float) Math.sqrt(3) * u - u, cy + h - 2 * u, cx - s + (float) Math.sqrt(3) * u + u, cy + h);
            symbolPath.arcTo(rect, 210, -120, false);
            symbolPath.lineTo(cx - s / 2, cy + h);
            symbolPath.lineTo(cx - s / 2, cy + 40 * scale - u);
            rect.set(cx - s / 2, cy + 40 * scale - 2 * u, cx - s / 2 + 2 * u, cy + 40 * scale);
            symbolPath.arcTo(rect, 180, -90, false);
            rect.set(cx + s / 2 - 2 * u, cy + 40 * scale - 2 * u, cx + s / 2, cy + 40 * scale);
            symbolPath.arcTo(rect, 90, -90, false);
            symbolPath.lineTo(cx + s / 2, cy + h);
            rect.set(cx + s - (float) Math.sqrt(3) * u - u, cy + h - 2 * u, cx + s - (float) Math.sqrt(3) * u + u, cy + h);
            symbolPath.arcTo(rect, 90, -120, false);
            symbolPath.close();
            // Reading text is 30 units tall, with its baseline 21 units above the bottom, on the
            // oval.
            symbolPaint.setTextSize(scale * 30);
            symbolX = contentBounds.centerX();
            symbolY = contentBounds.bottom - scale * 21;
        }
        // Leftmost halftone on the scale, three below the current one.
        var firstHalftone = (int) Math.floor(getHalftone()) - 3;
        // One halftone spans 40% of the content width, so about two and a half halftones are
        // visible at once.
        tickSpacing = contentBounds.width() * 0.8f / 2;
        // Shifts the scale by the fractional part: for halftone 10.25 and width 500, spacing is
        // 200 and the tick of halftone 10 sits 50 px left of centre, so the centre marks 10.25.
        tickOriginX = contentBounds.centerX() - (float) (getHalftone() - Math.floor(getHalftone())) * tickSpacing;
        // Smaller y is higher: whole-halftone ticks reach 177 units up from the bottom,
        // half-halftone ticks 147 and the rest 117, each starting at topTickY.
        var lowerTickY = contentBounds.bottom - 177 * scale;
        var middleTickY = contentBounds.bottom - 147 * scale;
        var lowTickY = contentBounds.bottom - 117 * scale;
        var topTickY = contentBounds.bottom - 21 * scale;
        // Reset on each pass, since the visible run moves with the halftone.
        linesStartIndex = -1;
        linePointCount = 0;
        accentPointCount = 0;

        // One tick per tenth of a halftone, starting three halftones left of the current one
        var tickX = tickOriginX - tickSpacing * 3;
        // tickX only grows, so the ticks inside contentBounds form one contiguous run, which lets
        // drawLines use a single offset and count.
        for (int i = 0; i < linePoints.length / 4; i++, tickX += tickSpacing / 10) {
            if ((tickX < contentBounds.left) || (tickX > contentBounds.right)) { continue; }
            // Counts floats, four per tick, as drawLines expects.
            linePointCount += 4;
            if (linesStartIndex < 0) { linesStartIndex = i * 4; }
            linePoints[(i * 4) + 0] = tickX;
            linePoints[(i * 4) + 2] = tickX;
            linePoints[(i * 4) + 1] = topTickY;
            if (i % 10 == 0) {
                // A highlighted whole halftone gets a zero-length normal tick plus a full-length
                // accent tick, so it shows only in accentLineColor.
                if (Tuning.Companion.getInstance().isHighlighted((i / 10) + firstHalftone)) {
                    linePoints[(i * 4) + 3] = topTickY;
                    accentLinePoints[accentPointCount++] = tickX;
                    accentLinePoints[accentPointCount++] = topTickY;
                    accentLinePoints[accentPointCount++] = tickX;
                    accentLinePoints[accentPointCount++] = lowerTickY;
                } else {
                    linePoints[(i * 4) + 3] = lowerTickY;
                }
            } else if (i % 5 == 0) {
                linePoints[(i * 4) + 3] = middleTickY;
            } else {
                linePoints[(i * 4) + 3] = lowTickY;
            }
        }

        labelPaint.setTextSize(68 * scale);
        float measuredWidth;
        // In solmization, when the sample text is wider than the content, labels shrink by width
        // over measured width, otherwise the factor is 1; a sample measuring 600 px in 450 px of
        // content gives 0.75.
        var notationTextScale = AppSettings.INSTANCE.getNotation(getContext()) == AppSettings.Notation.SOLMIZATION && (measuredWidth = labelPaint.measureText("Fa1Sol1Sol")) > contentBounds.width() ? contentBounds.width() / measuredWidth : 1;
        labelPaint.setTextSize(68 * scale * notationTextScale);
        highlightLabelPaint.setTextSize(labelPaint.getTextSize());
        // Main labels sit 70 units below the top; digits go 10 units lower and sharps 30 units
        // higher, both at 42 units size.
        labelBaseY = contentBounds.top + 70 * scale;
        smallLabelPaint.setTextSize(42 * scale * notationTextScale);
        smallHighlightLabelPaint.setTextSize(smallLabelPaint.getTextSize());

        for (int i = 0; i < labels.length; i++) {
            var text = Tuning.Companion.getInstance().getNoteName(firstHalftone + i).toString();
            // An empty name becomes a space, so it still has one character to measure.
            if (text.length() == 0) { text = " "; }
            numberLabels[i] = "";
            accidentalLabels[i] = "";
            // A last character from '0' to '9' (':' follows '9') is split off, so "C#4" becomes
            // "C#" with the number label "4".
            if (text.length() > 0 && text.charAt(text.length() - 1) >= '0' && text.charAt(text.length() - 1) < ':') {
                numberLabels[i] = text.substring(text.length() - 1);
                text = text.substring(0, text.length() - 1);
            }
            // A trailing '#' is split off only when something remains before it, so "C#" gives "C"
            // and "#", while a lone "#" stays as the main label.
            if (text.length() > 1 && text.charAt(text.length() - 1) == '#') {
                accidentalLabels[i] = text.substring(text.length() - 1);
                text = text.substring(0, text.length() - 1);
            }
            labels[i] = text;
            var len = labelPaint.measureText(text);
            // Centres the main text on its whole-halftone tick: the tick of firstHalftone plus i
            // spacings, minus half the text width.
            labelXs[i] = tickOriginX - (tickSpacing * 3) + (i * tickSpacing) - (len / 2);
            labelHighlighted[i] = Tuning.Companion.getInstance().isHighlighted(firstHalftone + i);
            labelEndXs[i] = labelXs[i] + len;
        }
        numberLabelY = labelBaseY + 10 * scale;
        accidentalLabelY = labelBaseY - 30 * scale;

        if (frequencyUnit == AppSettings.Unit.HERTZ) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
            readingLabel = String.format(Locale.ROOT, "%.1f Hz", getFrequency());
        } else {
            var cents = Tuning.Companion.getInstance().getCents(getFrequency());
            // Values strictly between -0.1 and 0.1 show as unsigned "0.0 c", so near-zero readings
            // carry no sign and a value such as 0.07, which would format as "+0.1 c", reads as
            // zero.
            readingLabel = (-0.1 < cents && cents < 0.1) ? "0.0 c" : String.format(Locale.ROOT, "%+.1f c", cents);
        }

        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a size, nothing has been laid out yet.
        if (getBounds().isEmpty()) { return; }
        canvas.clipRect(getBounds());
        // The inner rectangle covers all but a band of borderWidth, leaving the outer one as the
        // border.
        canvas.drawRoundRect(getBounds(), 1.5f * getBorderWidth(), 1.5f * getBorderWidth(), borderPaint);
        canvas.drawRoundRect(contentBounds, 0.5f * getBorderWidth(), 0.5f * getBorderWidth(), innerPaint);
        // Keeps labels and ticks that run past the scale off the border.
        canvas.clipRect(contentBounds);
        for (int i = 0; i < labels.length; i++) {
            // Labels stay null until the first updateState that returns true.
            if (labels[i] == null) { continue; }
            var paint = labelHighlighted[i] ? highlightLabelPaint : labelPaint;
            var smallPaint = labelHighlighted[i] ? smallHighlightLabelPaint : smallLabelPaint;
            canvas.drawText(labels[i], labelXs[i], labelBaseY, paint);
            if (numberLabels[i].length() != 0) { canvas.drawText(numberLabels[i], labelEndXs[i], numberLabelY, smallPaint); }
            if (accidentalLabels[i].length() != 0) { canvas.drawText(accidentalLabels[i], labelEndXs[i], accidentalLabelY, smallPaint); }
        }
        // The count guard keeps the -1 start offset from reaching drawLines.
        if (linePointCount > 0) { canvas.drawLines(linePoints, linesStartIndex, linePointCount, linePaint); }
        if (accentPointCount > 0) { canvas.drawLines(accentLinePoints, 0, accentPointCount, accentLinePaint); }
        // Drawn after the ticks, so the oval, pointer and reading lie over them.
        canvas.drawOval(ovalBounds, ovalPaint);
        canvas.drawPath(symbolPath, symbolPaint);
        if (readingLabel != null) { canvas.drawText(readingLabel, symbolX, symbolY, symbolPaint); }
    }

    public static final class Companion { }

    public static void onClickUnit(BaseActivity activity, FrequencyView view, View v) {
        updateUnit(activity, view, v);
    }

    public static final void updateUnit(BaseActivity activity, FrequencyView view, View v) {
        // toggleUnit stores and returns the next unit; if the view already shows it, nothing
        // changes.
        var unit = AppSettings.INSTANCE.toggleUnit(activity);
        if (view.frequencyUnit == unit) { return; }
        view.frequencyUnit = unit;
        // forceUpdate makes the base updateState report a change even with a steady halftone,
        // while passing false skips rebuilding the oval and pointer.
        view.setForceUpdate(true);
        view.updateState(false);
        view.invalidate();
    }

}
