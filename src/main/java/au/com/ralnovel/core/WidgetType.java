/*
 * Five widget kinds: none, text, list box, combo box and signature.
 */
package au.com.ralnovel.core;

public enum WidgetType {
    NONE,
    TEXT,
    LISTBOX,
    COMBOBOX,
    SIGNATURE
}
