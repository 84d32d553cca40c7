package de.quaviren.sic.Classes;

import de.quaviren.sic.R;

/**
 * Klasse BadgeState
 * Enumerator für die Statusmeldungen des aktuellen Badges
 */

public class BadgeState {
    /**
     * These are plain ints, not an enum, so any int can reach the lookups below; both of them
     * handle values outside 0 to 7.
     */
    public static final int BADGE_UNKNOWN = 0;
    public static final int BADGE_OK = 1;
    public static final int BADGE_NO_AUTHORIZATION = 2;
    public static final int BADGE_DEACTIVATED = 3;
    public static final int BADGE_ASSIGNED = 4;
    public static final int BADGE_PRINTED = 5;
    public static final int BADGE_CHECKED = 6;
    public static final int BADGE_VALID = 7;

    /**
     * getStringForBadgeState
     * Methode um den String von dem entsprechenden Badge Status zu bekommen.
     *
     * @param badgeState Zu decodierender Status des aktuellen Badges
     * @return Ressourcen ID der zugehörigen String Übersetzung des Status
     */
    public static int getStringForBadgeState(int badgeState) {
        switch (badgeState) {
            case BADGE_UNKNOWN:
                return R.string.badge_unknown;
            case BADGE_OK:
                return R.string.badge_ok;
            // No authorization is shown with the badge_invalid text.
            case BADGE_NO_AUTHORIZATION:
                return R.string.badge_invalid;
            case BADGE_DEACTIVATED:
                return R.string.badge_deactivated;
            case BADGE_ASSIGNED:
                return R.string.badge_assigned;
            case BADGE_PRINTED:
                return R.string.badge_printed;
            case BADGE_CHECKED:
                return R.string.badge_checked;
            case BADGE_VALID:
                return R.string.badge_valid;
            default:
                // -1 is not a valid resource ID, so callers must check for it before using the
                // result as a string resource.
                return -1;
        }
    }

    /**
     * getImgRessourcesIdForBadgeState
     * Methode um das Bild von dem entsprechenden Badge Status zu bekommen.
     *
     * @param badgeState Zu decodierender Status des aktuellen Badges
     * @return Ressourcen ID der zugehörigen Bild Übersetzung des Status
     */
    public static int getImgRessourcesIdForBadgeState(int badgeState) {
        switch (badgeState) {
            case BADGE_UNKNOWN:
                return R.mipmap.ic_badge_unkown;
            // VALID and OK share the same image.
            case BADGE_VALID:
            case BADGE_OK:
                return R.mipmap.ic_badge_valid;
            case BADGE_NO_AUTHORIZATION:
                return R.mipmap.ic_badge_no_auth;
            case BADGE_DEACTIVATED:
                return R.mipmap.ic_badge_deactivated;
            // ASSIGNED, PRINTED, CHECKED and any unknown value all fall through to the
            // unknown-badge image.
            default:
                return R.mipmap.ic_badge_unkown;
        }
    }
}
