/*
 * Exposes the resource id view_tree_lifecycle_owner as a static constant of this class.
 */
package app.ids;

import com.dordatia.strobe.R;

public abstract class ViewIds {
    public static final int view_tree_lifecycle_owner;

    static {
        view_tree_lifecycle_owner = R.id.view_tree_lifecycle_owner;
    }
}
