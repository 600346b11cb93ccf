/*
 * Copies three view ids from the app's generated R.id class into constants that are set once in
 * the static block.
 */
package app.ids;

import com.quaridor.shellfleet.R;

public final class IdRes {

    public static final int idTitle;
    public static final int idSubtitle;
    public static final int idIcon;

    static {
        idTitle = R.id.decor_title;
        idSubtitle = R.id.decor_subtitle;
        idIcon = R.id.decor_icon;
    }

}
