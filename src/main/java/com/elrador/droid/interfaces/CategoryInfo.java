/*
 * Gives implementers a media Category to report, defaulting to MUSIC, with a lookup from ordinal
 * back to category.
 */
package com.elrador.droid.interfaces;

public interface CategoryInfo{
	static enum Category{
		MUSIC("MUSIC"),
		PHOTO("PHOTO"),
		VIDEO("VIDEO"),
		FILE("FILE");

		private String mLabel;
		
		private Category(String label) {
			mLabel = label;
		}

		public static String getLabel(Category cat) {
			return cat.mLabel;
		}
		
		/**
		 * Linear search over values(); any ordinal outside 0 to 3 returns null.
		 */
		public static Category getCategory(int ordinal){
			for(Category cat : Category.values())
				if(cat.ordinal() == ordinal)
					return cat;
			return null;
		}
	};
	public final static Category DEFAULT = Category.MUSIC;
	public Category getCategory();
}
