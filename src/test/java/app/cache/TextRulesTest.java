/*
 * Pins concrete inputs and outputs for StringUtils, IconUtils, DateFormatter, StringMatcher and
 * PreviewOptions.SubjectFilter. Each assertion records one behaviour that the screens depend on.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import utils.IconUtils;
import utils.StringUtils;

/** The text and date rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    @Test
    public void stringRules() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        // isEmpty does not trim, so " " counts as text, while isBlank trims and treats " \n" as
        // blank.
        assertFalse(StringUtils.isEmpty(" "));
        assertTrue(StringUtils.isBlank(" \n"));
        assertEquals("", StringUtils.forDisplay(null));
        // The ampersand and the angle brackets are HTML-encoded through TextUtils.htmlEncode.
        assertEquals("Tom &amp; Jerry &lt;1&gt;", StringUtils.escapeHtml("Tom & Jerry <1>"));
        // The newline and the two spaces after it collapse into a single space.
        assertEquals("Line one line two", StringUtils.toSingleLine("Line one\n  line two"));
        // -1 is what a bundle read returns for a missing time, and it counts as unset.
        assertTrue(StringUtils.isUnset(-1));
        // The leading space is dropped, and the colon and the slash each become an underscore.
        assertEquals("Quiz_ 1_2", IconUtils.sanitize(" Quiz: 1/2"));
        // Runs of spaces shrink to one, the ends are trimmed and the first letter is capitalised.
        assertEquals("Algebra basics", IconUtils.normalize("  algebra   basics "));
        assertEquals("12.5", IconUtils.format(12.5));
        assertEquals("12", IconUtils.format(12.0));
    }

    @Test
    public void datesShowInTheDisplayFormOrTheFallback() {
        // The timestamp is at +0000 and is shown in the default time zone. Only the year and month
        // are checked, because 14:10 UTC already falls on 20 March at UTC+10.
        String display = DateFormatter.format(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US), "2018-03-19T14:10:11.904+0000", "?");
        assertTrue(display, display.startsWith("2018/03/"));
        // Unparseable text yields the fallback, here null; the time 0 also yields its fallback,
        // "".
        assertNull(DateFormatter.format("not a date", null));
        assertEquals("", DateFormatter.format(0L, ""));
    }

    @Test
    public void listenersAreInsertedAtTheirIndexOnce() {
        ConcurrentLinkedQueue<String> listeners = new ConcurrentLinkedQueue<>(Arrays.asList("a", "b"));
        // Index 0 inserts at the front, and a listener already present is refused with false.
        // Index -1 appends, so the queue ends as c, a, b, d.
        assertTrue(DateFormatter.add(listeners, "c", true, 0));
        assertFalse(DateFormatter.add(listeners, "a", true, -1));
        assertTrue(DateFormatter.add(listeners, "d", true, -1));
        assertEquals(Arrays.asList("c", "a", "b", "d"), Arrays.asList(listeners.toArray()));
    }

    @Test
    public void answersMatchAndSubjectsAreCounted() {
        // Passing false compares without case and passing true compares with case. A null answer
        // never matches here.
        assertTrue(StringMatcher.matches("Paris", "paris", false));
        assertFalse(StringMatcher.matches("Paris", "paris", true));
        assertFalse(StringMatcher.matches(null, "paris", false));

        com.quasatro.core.entities.Subject math = new com.quasatro.core.entities.Subject();
        math.setId("math");
        com.quasatro.core.entities.Subject alsoMath = new com.quasatro.core.entities.Subject();
        alsoMath.setId("math");
        // The filter gets two subjects sharing the id "math" plus a null. It must hold two
        // subjects, count 2 for that id and 1 for ALL, and label itself "3".
        app.core.PreviewOptions.SubjectFilter filter = app.core.PreviewOptions.SubjectFilter.of(Arrays.asList(math, null, alsoMath));
        assertEquals(2, filter.getSubjects().size());
        assertEquals(2, filter.countOf(alsoMath));
        assertEquals(1, filter.countOf(app.core.PreviewOptions.SubjectFilter.ALL));
        assertEquals("3", filter.getLabel());
    }
}
