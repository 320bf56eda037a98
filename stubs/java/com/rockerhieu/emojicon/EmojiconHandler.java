package com.rockerhieu.emojicon;

import android.content.Context;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

/**
 * Stand-in for the emojicon library's EmojiconHandler, written for this project: emoji are drawn
 * by the system's emoji font here, so addEmojis() sets each run of emoji in the text to the emoji
 * size (alignment and text size need nothing more for that).
 */
public final class EmojiconHandler {

    private EmojiconHandler() {
    }

    /**
     * Sizes the emoji in text from index on, for length chars (-1: to the end), to emojiSize
     * pixels; with useSystemDefault the text is left as the system draws it.
     */
    public static void addEmojis(Context context, Spannable text, int emojiSize, int emojiAlignment, int textSize,
            int index, int length, boolean useSystemDefault) {
        if (useSystemDefault) {
            return;
        }
        int end = length < 0 || index + length > text.length() ? text.length() : index + length;
        int runStart = -1;
        int i = index;
        while (i < end) {
            int codePoint = Character.codePointAt(text, i);
            if (isEmoji(codePoint)) {
                if (runStart < 0) {
                    runStart = i;
                }
            } else if (runStart >= 0) {
                text.setSpan(new AbsoluteSizeSpan(emojiSize), runStart, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                runStart = -1;
            }
            i += Character.charCount(codePoint);
        }
        if (runStart >= 0) {
            text.setSpan(new AbsoluteSizeSpan(emojiSize), runStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** The pictograph and symbol blocks emoji come from, with the joiner and the emoji variation selector. */
    private static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x2300 && codePoint <= 0x23FF)
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
                || codePoint == 0x200D || codePoint == 0xFE0F;
    }
}
