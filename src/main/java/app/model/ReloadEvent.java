package app.model;

/**
 * Posted when the shown screen changes (a tab or a menu item), so that open screens refresh.
 */
public class ReloadEvent {
}
