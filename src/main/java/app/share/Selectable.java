package app.share;

/**
 * marker interface indicating that an objects data can be selected.
 */
public interface Selectable extends ItemSelectListener {
}
