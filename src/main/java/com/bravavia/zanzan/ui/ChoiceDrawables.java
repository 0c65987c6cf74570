/*
 * Turns choice words, either emoji or Chinese labels, into display text and pictures.
 * localizeChoice maps a fixed set of emoji to string resources after removing the variation
 * selector, and returns any other word unchanged. createIcon tries nine drawable types in a fixed
 * order and returns the first one that knows the word, while isKnownIcon asks the same nine
 * questions, so the two have to change together. BearDrawable, the one picture type defined here,
 * crops one of six frames from a shared bear sheet at the index scenePosition returns.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class ChoiceDrawables {

    public static String localizeChoice(Context context, String word) {
        // Removes U+FE0F so an emoji hits the same case with or without the presentation selector;
        // the default still returns the word as given.
        String id = word.replace("\uFE0F", "");
        int res;
        switch (id) {
            case "🔴": res = R.string.zz_choice_red_circle; break;
            case "🔵": res = R.string.zz_choice_blue_circle; break;
            case "🟡": res = R.string.zz_choice_yellow_circle; break;
            case "●": res = R.string.zz_choice_circle; break;
            case "■": res = R.string.zz_choice_square; break;
            case "▲": res = R.string.zz_choice_triangle; break;
            case "⚽": res = R.string.zz_choice_ball; break;
            case "🍎": res = R.string.zz_choice_apple; break;
            case "🍌": res = R.string.zz_choice_banana; break;
            case "🍐": res = R.string.zz_choice_pear; break;
            // Both dog emoji share one string, as do both cat emoji below.
            case "🐶":
            case "🐕": res = R.string.zz_choice_dog; break;
            case "🐱":
            case "🐈": res = R.string.zz_choice_cat; break;
            case "🐟": res = R.string.zz_choice_fish; break;
            case "🐦": res = R.string.zz_choice_bird; break;
            case "🦆": res = R.string.zz_choice_duck; break;
            case "👟": res = R.string.zz_choice_shoe; break;
            case "☕": res = R.string.zz_choice_cup; break;
            default: return word;
        }
        return context.getString(res);
    }

    /**
     * Returns a picture for a choice word from the first drawable type that knows it,
     * or null when none does.
     */
    public static Drawable createIcon(Context context, String word) {
        // The earliest matching type wins, so reordering these checks can change which picture a
        // word known to several types receives.
        if (CastMemberDrawable.roleIndexOf(word) >= 0) return new CastMemberDrawable(context, word);
        if (VocabularyDrawable.indexOfPicture(word) >= 0) return new VocabularyDrawable(context, word);
        if (ActionIconDrawable.isActionWord(word)) return new ActionIconDrawable(context, word);
        // wordToIndex also supplies the sprite index passed on, where most other checks only test
        // membership.
        int sprite = SpriteDrawable.wordToIndex(word);
        if (sprite >= 0) return new SpriteDrawable(context, sprite);
        // The scene position doubles as the bear frame index, 0 to 5.
        int bear = scenePosition(word);
        if (bear >= 0) return new BearDrawable(context, bear);
        if (CupDrawable.indexOfSprite(word) >= 0) return new CupDrawable(context, word);
        if (SymbolDrawable.isKnownShape(word)) return new SymbolDrawable(context, word);
        String prop = iconNameFor(word);
        if (prop != null) return new GamePropDrawable(context, prop);
        if (ArtDrawable.isActionWord(word)) return new ArtDrawable(context, word);
        // Unknown words give null; isKnownIcon lets callers check this beforehand.
        return null;
    }

    /** Maps a word to the name of its prop picture, or null when there is none. */
    public static String iconNameFor(String word) {
        // Several words share a prop, such as both boat words, and the soccer-ball emoji with the
        // ball word.
        switch (word) {
            case "积木": return "blocks";
            case "小船":
            case "船": return "boat";
            case "篮子": return "basket";
            case "风筝": return "kite";
            case "⚽":
            case "球": return "ball";
            case "盒子": return "box";
            case "帽子": return "hat";
            default: return null;
        }
    }

    /** Whether {@link #createIcon} can picture this word. */
    public static boolean isKnownIcon(String word) {
        // Lists the same nine checks as createIcon; a word accepted here but missing there would
        // make createIcon return null.
        return CastMemberDrawable.roleIndexOf(word) >= 0 || VocabularyDrawable.indexOfPicture(word) >= 0
            || ActionIconDrawable.isActionWord(word)
            || SpriteDrawable.wordToIndex(word) >= 0 || scenePosition(word) >= 0
            || CupDrawable.indexOfSprite(word) >= 0
            || SymbolDrawable.isKnownShape(word)
            || iconNameFor(word) != null || ArtDrawable.isActionWord(word);
    }

    /**
     * Maps bear scene labels to a BEAR_FRAMES index, with several labels sharing a frame, and -1
     * for any other word.
     */
    public static int scenePosition(String word) {
        switch (word) {
            case "戴帽子的熊":
            case "戴帽子": return 0;
            case "不戴帽子、拿书":
            case "拿书":
            case "拿书的熊": return 1;
            case "拿球":
            case "拿球的熊": return 2;
            case "戴帽子、拿书": return 3;
            case "戴帽子、拿球": return 4;
            case "坐下": return 5;
            default: return -1;
        }
    }

    public static final class BearDrawable extends android.graphics.drawable.Drawable {
        /**
         * Six crop rectangles given in a 1536 by 1024 coordinate space, indexed by scenePosition.
         */
        public static final Rect[] BEAR_FRAMES = {
            new Rect(172, 0, 480, 492),
            new Rect(628, 19, 938, 491),
            new Rect(1092, 22, 1385, 490),
            new Rect(176, 494, 502, 994),
            new Rect(626, 493, 934, 992),
            new Rect(1108, 519, 1409, 1003)
        };

        public final Bitmap bitmap;
        public final Rect srcRect;
        public final RectF dstRect = new RectF();
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public BearDrawable(Context context, int index) {
            bitmap = TileDrawable.loadBitmap(context, R.drawable.zz_listening_bears_v34);
            // index has to be 0 to 5, or the array read throws.
            Rect source = BEAR_FRAMES[index];
            // Rescales the frame to the loaded bitmap's real size with integer division; on a 768
            // by 512 bitmap frame 0 becomes 86, 0, 240, 246.
            srcRect = new Rect(
                source.left * bitmap.getWidth() / 1536,
                source.top * bitmap.getHeight() / 1024,
                source.right * bitmap.getWidth() / 1536,
                source.bottom * bitmap.getHeight() / 1024);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The smaller axis scale makes the whole frame fit, and the result is centered; bounds
            // of 300 by 500 and a 308 by 492 frame give min(0.974, 1.016) = 0.974.
            float scale = Math.min(bounds.width() / (float) srcRect.width(),
                bounds.height() / (float) srcRect.height());
            float width = srcRect.width() * scale;
            float height = srcRect.height() * scale;
            dstRect.set(
                bounds.exactCenterX() - width / 2f,
                bounds.exactCenterY() - height / 2f,
                bounds.exactCenterX() + width / 2f,
                bounds.exactCenterY() + height / 2f);
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        }

        /**
         * Alpha and color filter go to the bitmap paint, followed by a redraw request.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        /**
         * Always reports translucent, whatever the current alpha.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

}
