/*
 * Pins rules that need no running app: how ConnectionHelper turns server timestamps into display
 * text, how it joins POST parameters, and which text and image resources each BadgeState number
 * maps to.
 */
package de.quaviren.sic;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import de.quaviren.sic.Classes.BadgeState;
import de.quaviren.sic.Classes.ConnectionHelper;

import static org.junit.Assert.assertEquals;

/** The rules the pages rest on, without Android. */
public class RulesTest {

    @Test
    public void serverTimestampsAreShownAsDateAndTimeOrTime() {
        // formatDate reorders the date to day.month.year and drops the seconds without rounding,
        // so 08:07:59 becomes 08:07; dateToTime keeps only hours and minutes.
        assertEquals("05.01.2026 08:07", ConnectionHelper.formatDate("2026-01-05 08:07:59"));
        assertEquals("23:59", ConnectionHelper.dateToTime("2026-12-31 23:59:01"));
        // Text that is not a timestamp comes back unchanged.
        assertEquals("gestern", ConnectionHelper.formatDate("gestern"));
    }

    @Test
    public void postParamsAreJoinedWithoutEncoding() {
        Map<String, String> params = new LinkedHashMap<>();
        // An empty map gives an empty string, with no stray "&".
        assertEquals("", ConnectionHelper.hashMapToPostParams(params));
        params.put("Nachname", "M%FCller");
        params.put("Firma", "A&B");
        // Values are joined as given, without URL encoding, so the "&" inside "A&B" passes
        // through; LinkedHashMap keeps the insertion order that the expected string relies on.
        assertEquals("Nachname=M%FCller&Firma=A&B", ConnectionHelper.hashMapToPostParams(params));
    }

    @Test
    public void badgeStatesMapToTheirTextAndImage() {
        int[] texts = {R.string.badge_unknown, R.string.badge_ok, R.string.badge_invalid, R.string.badge_deactivated,
                R.string.badge_assigned, R.string.badge_printed, R.string.badge_checked, R.string.badge_valid};
        // The state number is the index into texts: 0 is unknown and 7 is valid.
        for (int state = 0; state < texts.length; state++)
            assertEquals(texts[state], BadgeState.getStringForBadgeState(state));
        // One past the last state, 8, gives -1.
        assertEquals(-1, BadgeState.getStringForBadgeState(8));

        assertEquals(R.mipmap.ic_badge_valid, BadgeState.getImgRessourcesIdForBadgeState(BadgeState.BADGE_OK));
        assertEquals(R.mipmap.ic_badge_valid, BadgeState.getImgRessourcesIdForBadgeState(BadgeState.BADGE_VALID));
        assertEquals(R.mipmap.ic_badge_no_auth, BadgeState.getImgRessourcesIdForBadgeState(BadgeState.BADGE_NO_AUTHORIZATION));
        assertEquals(R.mipmap.ic_badge_deactivated, BadgeState.getImgRessourcesIdForBadgeState(BadgeState.BADGE_DEACTIVATED));
        // A printed badge uses the unknown-state image.
        assertEquals(R.mipmap.ic_badge_unkown, BadgeState.getImgRessourcesIdForBadgeState(BadgeState.BADGE_PRINTED));
    }
}
