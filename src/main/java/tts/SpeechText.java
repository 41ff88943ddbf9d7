package tts;

import android.text.Html;
import android.text.TextUtils;

import com.quasatro.core.entities.Qcm;

/**
 * The text of a question or proposition as it is read aloud: its label, without the markup of
 * the html or markdown text engines.
 */
public final class SpeechText {

    private SpeechText() {
    }

    /**
     * Null when the entity has no text.
     */
    public static String toSpeech(Qcm.QcmEntity entity) {
        if (entity == null || TextUtils.isEmpty(entity.getLabel()))
            return null;
        String text = entity.getLabel();
        String engine = entity.getExtras().getString("quasatro_text_engine", "plain");
        if ("html".equals(engine) || "md".equals(engine))
            text = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT).toString();
        if ("md".equals(engine))
            text = text.replaceAll("[*_`#>\\[\\]]", "");
        text = text.trim();
        return text.isEmpty() ? null : text;
    }
}
