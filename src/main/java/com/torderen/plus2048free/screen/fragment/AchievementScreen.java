/*
 * Shows one achievement as a full-screen overlay fragment: its badge, a header, the title, a
 * description of up to two lines and an optional progress subtitle. The constructor does all
 * layout and bitmap work once. It precomputes text metrics, builds the octagon badge with the icon
 * cut out of it, and builds a close button at the bottom left, so drawing only places these
 * pieces. start moves the fragment out of HIDDEN, either into a slide-in state that drawFragment
 * advances by frame time until SHOW, or straight to SHOW. hide and consumesBack return it to
 * HIDDEN. start, hide, handleEvents and drawFragment share state, animTime and needsRedraw and are
 * synchronized on the instance, so calls from different threads see one consistent state.
 */
package com.torderen.plus2048free.screen.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.plus2048free.GameResources;
import com.torderen.plus2048free.screen.AchievementsScreen;
import com.torderen.plus2048free.state.Achievement;
import com.torderen.screen.AbGameScreen;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.CanvasHelper;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.geometry.Point;
import com.torderen.tool.drawable.BitmapButton;

import java.util.ArrayList;

public class AchievementScreen implements AbGameScreen.ScreenFragmentInterface {

    private final GameResources resources;
    private final Achievement achievement;
    private final String subtitle;
    /**
     * Read only during IN_ANIM; when true the slide offset is negated so the panel enters from the
     * left edge instead of the right.
     */
    private final boolean slideFromLeft;
    /**
     * When false, start goes straight to SHOW and no slide is drawn.
     */
    private final boolean animateIn;
    /**
     * Captured once at construction, so the header text stays the same even if the achievement
     * unlocks while the screen is shown; start, by contrast, checks the live flag.
     */
    private final boolean unlocked;

    /**
     * Set by start, hide, forceRedraw, the slide-in and button touches, and cleared after a full
     * redraw, so drawFragment repaints only when something changed.
     */
    private volatile boolean needsRedraw;
    /**
     * Accumulates the delta passed to drawFragment and is compared against animDuration in the
     * same units.
     */
    private float animTime;
    private State state;

    private final Bitmap badgeBitmap;
    private final Interpolator interpolator;
    private final Paint titlePaint;
    private final Paint bgPaint;
    private final Paint headerPaint;
    private final Paint descPaint;
    private final Paint subPaint;

    private final Point badgeCenter;

    /**
     * Drawn behind the panel on each redraw when set; a null snapshot is skipped.
     */
    private Bitmap background;

    private final float scale;
    /**
     * Usable height; subtracting the bottom bar moves the badge centre, the text block and the
     * close button up by the bar's height.
     */
    private final int screenHeight;

    /**
     * Offsets added to each line's top y to get the baseline that drawText expects.
     */
    private final float titleBaseline;
    private final float titleHeight;
    private final float headerBaseline;
    private final float descBaseline;
    private final float descLineHeight;
    private final float subBaseline;

    private final float centerX;
    private final float centerY;

    private final Path badgePath;
    private final float badgeRadius;
    private final float iconSize;
    private final float iconSpacing;

    private final int closeRadius;
    private final Point closeCenter;

    private BitmapButton closeButton;
    private final GameHost host;
    private BitmapButton shareButton;
    private BitmapButton menuButton;

    /**
     * Bottom edge of the text block, recalculated on every redraw.
     */
    private float contentBottom;
    private Canvas canvas;
    /**
     * Length of the slide-in; at 60 frames per unit this is about 30 frames.
     */
    private static final float animDuration = 0.5f;

    /**
     * A null achievement is rejected at once. actionsDisabled leaves closeButton null, so it is
     * neither drawn nor offered touches. adjustHeightForBottomBar shortens the usable height.
     */
    private AchievementScreen(GameHost host, Achievement ach, boolean slideFromLeft, boolean animateIn, boolean actionsDisabled, boolean showCloseButton, boolean adjustHeightForBottomBar) {
        if (ach == null) throw new IllegalArgumentException();
        resources = GameResources.getInstance();
        scale = resources.scale;

        state = State.HIDDEN;
        this.host = host;
        screenHeight = adjustHeightForBottomBar ? (ScreenTools.screenHeight - ScreenTools.getBottomBarHeight()) : ScreenTools.screenHeight;
        achievement = ach;
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Unlocked badges are filled with the shared texture shader, locked ones with a flat
        // colour.
        if (achievement.isUnlocked()) bgPaint.setShader(resources.texturedPaint.getShader());
        else bgPaint.setColor(0x4D766D64);

        this.animateIn = animateIn;
        this.slideFromLeft = slideFromLeft;
        String tmp = achievement.getProgressText();
        // Progress text such as "Played 30 times" becomes "( Played 30 times )"; with no progress
        // text the subtitle stays null and no subtitle line is drawn.
        subtitle = tmp != null ? "( " + tmp + " )" : null;
        unlocked = achievement.isUnlocked();
        interpolator = new AccelerateDecelerateInterpolator();


        /*
         * On screens shorter than 3:2 the fonts and the icon are scaled down proportionally
         */
        Bitmap actualIcon;
        float sizeFactor = 1.0f;
        // Scale factor example: a 1080x1440 screen has ratio 1.333, so sizeFactor = 1.333 / 1.5 = 0.889,
        // which shrinks the fonts, the badge radius and the locked icon by that amount.
        if ((float) ScreenTools.screenHeight / ScreenTools.screenWidth < 1.5f) {
            sizeFactor = ((float) ScreenTools.screenHeight / ScreenTools.screenWidth) / 1.5f;
            // The icon is rescaled by the same factor as the fonts, with sizes truncated to whole
            // pixels; on taller screens the original bitmap is used as is.
            actualIcon = Bitmap.createScaledBitmap(ach.getLargeIcon(), (int) (ach.getLargeIcon().getWidth() * sizeFactor), (int) (ach.getLargeIcon().getHeight() * sizeFactor), true);
        } else {
            actualIcon = ach.getLargeIcon();
        }

        titlePaint = BitmapTools.createScaledPaint(26f * sizeFactor, scale, Paint.Align.CENTER, 0xB3766D64, resources.defaultFont);
        titleBaseline = BitmapTools.getTextHeight(titlePaint);
        // Full ascent-to-descent height of a title line, used as the gap unit between the badge,
        // the title and the description.
        titleHeight = titlePaint.descent() - titlePaint.ascent();

        headerPaint = BitmapTools.createScaledPaint(20f * sizeFactor, scale, Paint.Align.CENTER, 0xB3766D64, resources.defaultFont);
        headerBaseline = BitmapTools.getTextHeight(headerPaint);

        descPaint = BitmapTools.createScaledPaint(16f * sizeFactor, scale, Paint.Align.CENTER, 0xB3766D64, resources.defaultFont);
        descBaseline = BitmapTools.getTextHeight(descPaint);
        // Distance between the two description lines and between the description and the subtitle.
        descLineHeight = descPaint.descent() - descPaint.ascent();

        subPaint = BitmapTools.createScaledPaint(14f * sizeFactor, scale, Paint.Align.CENTER, 0xB3766D64, resources.defaultFont);
        subBaseline = BitmapTools.getTextHeight(subPaint);

        centerX = ScreenTools.screenWidth / 2;
        centerY = screenHeight * 0.43f;
        // Only the header text is placed at this point, at 40% of centerY near the top; the badge
        // itself is drawn at centerX, centerY.
        badgeCenter = new Point(ScreenTools.screenWidth / 2, centerY * 0.4f);

        // Badge radius is half of the large icon size, scaled by sizeFactor and the screen scale, and is
        // used both for the octagon outline and for placing the title below the badge.
        badgeRadius = (sizeFactor * resources.achievementIconLargeSize / 2) * scale;
        // Corner cut of 24% of the diameter: a badge radius of 100 px gives 24 px corners.
        final float cornerSize = 0.12f * badgeRadius * 2f;
        badgePath = AchievementsScreen.octagonPath(centerX, centerY, badgeRadius - 1f, cornerSize);

        iconSize = 28f * scale;
        iconSpacing = 2.5f * iconSize;

        float distanceFromButtons = 0.92f * screenHeight;

        // The close button is a square of side 2 * closeRadius, sized from
        // resources.googleAchievementsIcon.
        closeRadius = resources.googleAchievementsIcon.getWidth() / 2;
        // The centre sits 1.3 radii from the left edge and one radius above the bottom of the
        // usable height, so the button's lower edge meets that bottom.
        closeCenter = new Point(1.3f * closeRadius, screenHeight - 1.0f * closeRadius);


        Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_OUT erases the destination wherever the drawn bitmap is opaque, so icons drawn with
        // this paint become transparent cut-outs in the textured shape beneath them.
        drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Paint paint = new Paint();
        paint.setShader(resources.texturedPaint.getShader());

        if (!actionsDisabled) {
            Bitmap closeBtnBg = Bitmap.createBitmap(2 * closeRadius, 2 * closeRadius, Bitmap.Config.ARGB_8888);
            Canvas closeBtnCanvas = new Canvas(closeBtnBg);
            // Textured square inset by one pixel on each side; the icon is then punched out of it.
            CanvasHelper.fillRect(closeBtnCanvas, 1, 1, 2 * (closeRadius - 1), 2 * (closeRadius - 1), paint);
            CanvasHelper.drawBitmapCentered(closeBtnCanvas, resources.googleAchievementsIcon, closeRadius, closeRadius, drawPaint);
            // The same bitmap serves both button states; pressing it closes the whole screen
            // through the host.
            closeButton = new BitmapButton(closeCenter, closeBtnBg, closeBtnBg, true, new GameHost.Callback() {
                @Override
                public void run() {
                    host.closeScreen();
                }
            }, 1.0f, 1.0f);
        }


        // The badge bitmap matches the possibly scaled icon size. The octagon is centred in it
        // with radius badgeRadius - 1, and the icon is then cut out, so the icon shows as
        // transparent holes in the filled badge.
        badgeBitmap = Bitmap.createBitmap(actualIcon.getWidth(), actualIcon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tmpCanvas = new Canvas(badgeBitmap);
        tmpCanvas.drawPath(AchievementsScreen.octagonPath(tmpCanvas.getWidth() / 2f, tmpCanvas.getHeight() / 2f, badgeRadius - 1f, cornerSize), bgPaint);
        CanvasHelper.drawBitmapCentered(tmpCanvas, actualIcon, tmpCanvas.getWidth() / 2f, tmpCanvas.getHeight() / 2f, drawPaint);

    }

    /**
     * Default use: no slide-in, close button present, layout measured against the full screen
     * height.
     */
    public AchievementScreen(GameHost host, Achievement mAchievement) {
        this(host, mAchievement, false, false, false, false, false);
    }

    @Override
    public void setSnapshot(Bitmap snapshot) {
        background = snapshot;
    }

    @Override
    public synchronized boolean start() {
        // A second start while the screen is shown is refused and reports nothing.
        if (isVisible()) return false;

        // Each successful start of an unlocked achievement reports its Play Games id to the host
        // again.
        if (achievement.isUnlocked()) {
            host.reportAchievement(achievement.getPlayGamesId());

        }

        if (animateIn) {
            state = State.IN_ANIM;
        } else
            state = State.SHOW;
        // Resetting animTime makes the slide begin from a full screen-width offset.
        animTime = 0f;
        needsRedraw = true;
        return true;
    }

    @Override
    public synchronized boolean isVisible() {
        return state != State.HIDDEN;
    }

    @Override
    public synchronized boolean hide(boolean immediate) {
        // Returns false when already hidden, so callers can tell whether anything was closed.
        if (!isVisible()) return false;
        if (immediate) {
            state = State.HIDDEN;
        } else {
            if (state == State.SHOW) {
                state = State.HIDDEN;
            } else
                state = State.HIDDEN;
        }
        animTime = 0;
        needsRedraw = true;

        return true;
    }

    @Override
    public synchronized void update(double delta) {
    }

    @Override
    public synchronized void handleEvents(GRendererView.EventsHandler events) {
        if (!isVisible()) return;
        // Key events are cleared while the screen is visible. Touches are polled even during the
        // slide-in, but they are passed to the buttons only in SHOW.
        events.clearKeys();
        ArrayList<GRendererView.EventsHandler.TouchEvent> touches = events.pollTouchEvents();

        if (state == State.SHOW) {
            for (int i = 0; i < touches.size(); i++) {
                final GRendererView.EventsHandler.TouchEvent event = touches.get(i);
                // Each touch is offered to every button that exists; any button reporting a change
                // triggers a redraw.
                if (closeButton != null) {
                    if (closeButton.onTouch(event)) {
                        needsRedraw = true;
                    }
                }
                if (shareButton != null) {
                    if (shareButton.onTouch(event)) {
                        needsRedraw = true;
                    }
                }
                if (menuButton != null) {
                    if (menuButton.onTouch(event)) {
                        needsRedraw = true;
                    }
                }
            }
        }
    }

    @Override
    public boolean consumesBack() {
        // Back closes a visible screen and is reported as consumed; when the screen is hidden,
        // back is left to the caller.
        if (isVisible()) {
            hide(false);
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean drawFragment(double delta, Bitmap rtarget, boolean forceRedraw) {
        if (!isVisible()) return false;
        // The canvas is bound to the first rtarget passed, so later calls keep drawing into that
        // same bitmap.
        if (canvas == null) canvas = new Canvas(rtarget);

        animTime += delta;
        // forceRedraw is ORed in so that a requested repaint is not lost when nothing else
        // changed.
        needsRedraw |= forceRedraw;

        float offset = 0f;
        if (state == State.IN_ANIM) {
            // Every slide frame must repaint, including the last one, which is drawn at offset 0
            // after the switch to SHOW.
            needsRedraw = true;
            if (animTime >= animDuration) {
                animTime = 0f;
                state = State.SHOW;
            } else {
                float anim = animTime / animDuration;
                // The offset shrinks from a full screen width to zero. At animTime 0.25 the
                // fraction is 0.5, the accelerate-decelerate curve gives 0.5, and on a 1080 px
                // screen the panel is shifted 540 px.
                offset = (1.0f - interpolator.getInterpolation(anim)) * ScreenTools.screenWidth;
                if (slideFromLeft) offset *= -1;
            }
        }

        if (needsRedraw) {
            canvas.save();
            // Everything up to restore is shifted by the offset, so the panel, text and buttons
            // slide together.
            canvas.translate(offset, 0);
            if (background != null) {
                // The snapshot sits one screen width left of the panel's origin and moves with it
                // during the slide.
                canvas.drawBitmap(background, (0 - ScreenTools.screenWidth), 0, null);
            }
            CanvasHelper.fillCanvas(canvas, resources.bgTexturePaint);

            CanvasHelper.drawBitmapCentered(canvas, badgeBitmap, centerX, centerY, null);

            if (unlocked) {
                // The header wording depends on the unlocked flag captured at construction.
                canvas.drawText("- Achievement Unlocked -", badgeCenter.x, badgeCenter.y + headerBaseline, headerPaint);
            } else {
                canvas.drawText("- Achievement  -", badgeCenter.x, badgeCenter.y + headerBaseline, headerPaint);
            }

            // The title baseline lies one title line below the badge's lower edge.
            canvas.drawText(achievement.getTitle(), centerX, centerY + badgeRadius + titleHeight + titleBaseline, titlePaint);
            // The description starts two title heights below the badge, leaving a gap after the
            // title line.
            float contentY = centerY + badgeRadius + titleHeight * 2 + descBaseline;

            String descr = achievement.getDescription();
            // Descriptions wider than 87% of the screen width are tried as two lines.
            float maxWidth = 0.87f * ScreenTools.screenWidth;
            if (descPaint.measureText(descr) <= maxWidth) {
                canvas.drawText(descr, centerX, contentY, descPaint);
            } else {
                String[] parts = new String[2];
                boolean split = false;
                // Split at the first space found a little past the middle of the string
                for (int j = (int) (descr.length() * 0.55); j < descr.length() - 1; j++) {
                    if (descr.charAt(j) == ' ') {
                        // For a 40-character description the scan starts at index 22, and a space
                        // at index 25 gives parts of 25 and 14 characters. Only the first part is
                        // measured; if it is too wide the loop still stops at this first space.
                        parts[0] = descr.substring(0, j);
                        parts[1] = descr.substring(j + 1);
                        if (descPaint.measureText(parts[0]) <= maxWidth) {
                            canvas.drawText(parts[0], centerX, contentY, descPaint);
                            contentY += descLineHeight;
                            canvas.drawText(parts[1], centerX, contentY, descPaint);
                            split = true;
                        }
                        break;
                    }
                }
                // Without a fitting split the description is drawn whole, on one line.
                if (!split)
                    canvas.drawText(descr, centerX, contentY, descPaint);
            }
            // The subtitle goes one description line below the last line drawn, so it moves down
            // when the description wraps.
            if (subtitle != null)
                canvas.drawText(subtitle, centerX, contentY + descLineHeight + subBaseline, subPaint);

            contentBottom = (subtitle != null ? titleHeight : 0) + (descLineHeight + contentY) + subBaseline;

            // The buttons are drawn inside the translated canvas, so they slide in with the panel.
            if(closeButton!=null) closeButton.draw(canvas);
            if (shareButton != null) shareButton.draw(canvas);
            if (menuButton != null) menuButton.draw(canvas);


            canvas.restore();
            // Returning true tells the caller that rtarget changed this frame; false means nothing
            // was drawn.
            needsRedraw = false;
            return true;
        }
        return false;
    }


}
