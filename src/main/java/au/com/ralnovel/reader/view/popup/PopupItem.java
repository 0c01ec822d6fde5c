/*
 * Holds a key and a value together with the display text that PopupAdapter shows; the
 * constructor's comment argument becomes text.
 */
package au.com.ralnovel.reader.view.popup;

public class PopupItem {
	public Object key;
	public Object value;
	
	public String text;
	
	public PopupItem(Object key, Object value, String comment) {
		this.key = key;
		this.value = value;
		text = comment;
	}

	@Override
	public String toString() {
		return "PopupItem{" +
				"key=" + key +
				", value=" + value +
				", text='" + text + '\'' +
				'}';
	}
}
