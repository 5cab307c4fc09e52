/*
 * Contract for screens that can show or hide their menu tools.
 */
package zalvirix.wargag.ui;

public interface MenuToolsInterface {
    public void showMenu();
    public void hideMenu();
}
