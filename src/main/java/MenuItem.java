public class MenuItem {

	// MenuItems have text titles and extra details
	private String text = null;
	/**
	 * Null for items built with one argument. ItemListCanvas handles those at once, without a
	 * detail screen.
	 */
	private String detail = null;

	// Simply constructor
	public MenuItem(final String text) {
		this.text = text;
	}

	public MenuItem(final String text, final String detail) {
		this.text = text;
		this.detail = detail;
	}

	// Determines if the text titles for two menu items are equal
	public boolean equals(final Object e) {
		// Any object with the same toString text is equal. A null argument or a null text throws
		// NullPointerException.
		return text.equals(e.toString());
	}

	// Returns the title as a string
	public String toString() {
		return this.text;
	}

	// Allows the title to be altered.
	public void setText(final String s) {
		this.text = s;
	}

	// Returns the detail text shown when the item is selected,
	// or null if there is none.
	public String getDetail() {
		return this.detail;
	}
}
