/*
 * Stand-in for the app's bundled badge helper (stubs/, see README): with(context).count(n)
 * hands on to me.leolin:ShortcutBadger, whose applyCount sets the launcher badge.
 */
package com.android.thirdparty.badge;

import android.content.Context;

public final class ShortcutBadger {
    private final Context context;

    private ShortcutBadger(Context context) {
        this.context = context;
    }

    public static ShortcutBadger with(Context context) {
        return new ShortcutBadger(context);
    }

    public boolean count(int badgeCount) {
        return me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, badgeCount);
    }
}
