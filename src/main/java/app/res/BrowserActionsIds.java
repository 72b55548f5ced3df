/*
 * Two final integer constants, each assigned once in a static initializer when the class loads.
 */
package app.res;

@SuppressWarnings("unused")
public final class BrowserActionsIds {
    public final static int browser_actions_context_menu_max_width;
    public final static int browser_actions_context_menu_min_padding;

    static {
        browser_actions_context_menu_max_width = 2131165309;
        browser_actions_context_menu_min_padding = 2131165310;
    }
}
