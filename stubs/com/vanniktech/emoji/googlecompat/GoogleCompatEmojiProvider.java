// Stand-in for vanniktech's emoji-google-compat provider: the emoji set is emoji-google's
// (GoogleEmojiProvider); text is drawn with EmojiCompat once its font has loaded, and with
// emoji-google's images otherwise (as here, where the font request fails offline).
package com.vanniktech.emoji.googlecompat;

import android.content.Context;
import android.text.Spannable;

import androidx.emoji2.text.EmojiCompat;

import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.EmojiReplacer;
import com.vanniktech.emoji.emoji.EmojiCategory;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

public final class GoogleCompatEmojiProvider implements EmojiProvider, EmojiReplacer {
    private final EmojiCompat emojiCompat;
    private final GoogleEmojiProvider provider = new GoogleEmojiProvider();

    public GoogleCompatEmojiProvider(EmojiCompat emojiCompat) {
        this.emojiCompat = emojiCompat;
    }

    @Override
    public EmojiCategory[] getCategories() {
        return provider.getCategories();
    }

    @Override
    public void replaceWithImages(Context context, Spannable text, float emojiSize, EmojiReplacer fallback) {
        if (emojiCompat.getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            emojiCompat.process(text, 0, text.length());
        } else {
            fallback.replaceWithImages(context, text, emojiSize, fallback);
        }
    }
}
