package com.github.elvitec.recycleritemclick;

public final class R {
    public static final class attr {
        public static final int layoutManager = 0x7f0100ea;
        public static final int reverseLayout = 0x7f0100ec;
        public static final int spanCount = 0x7f0100eb;
        public static final int stackFromEnd = 0x7f0100ed;
    }
    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0a006f;
    }
    public static final class id {
        /**  The previous elevation of a view.  */
        public static final int item_touch_helper_previous_elevation = 0x7f0f000c;
    }
    public static final class styleable {
        /**  Attributes that can be used with a RecyclerView.
    	<p>Includes the following attributes:</p>
    	<table>
    	<colgroup align="left" />
    	<colgroup align="left" />
    	<tr><th>Attribute</th><th>Description</th></tr>
    	<tr><td><code>{@link #RecyclerView_android_orientation com.github.elvitec.recycleritemclick:android_orientation}</code></td><td></td></tr>
    	<tr><td><code>{@link #RecyclerView_layoutManager com.github.elvitec.recycleritemclick:layoutManager}</code></td><td></td></tr>
    	<tr><td><code>{@link #RecyclerView_reverseLayout com.github.elvitec.recycleritemclick:reverseLayout}</code></td><td></td></tr>
    	<tr><td><code>{@link #RecyclerView_spanCount com.github.elvitec.recycleritemclick:spanCount}</code></td><td></td></tr>
    	<tr><td><code>{@link #RecyclerView_stackFromEnd com.github.elvitec.recycleritemclick:stackFromEnd}</code></td><td></td></tr>
    	</table>
    	@see #RecyclerView_android_orientation
    	@see #RecyclerView_layoutManager
    	@see #RecyclerView_reverseLayout
    	@see #RecyclerView_spanCount
    	@see #RecyclerView_stackFromEnd
    	  */
public static final int[] RecyclerView = {
			0x010100c4, 0x7f0100ea, 0x7f0100eb, 0x7f0100ec,
			0x7f0100ed
		};
		/**
		  <p>This symbol is the offset where the {@link android.R.attr#orientation}
		  attribute's value can be found in the {@link #RecyclerView} array.

		 @attr name android:orientation
		*/
		public static final int RecyclerView_android_orientation = 0;
		/**
		  <p>This symbol is the offset where the {@link com.github.elvitec.recycleritemclick.R.attr#layoutManager}
		  attribute's value can be found in the {@link #RecyclerView} array.

		  @attr name com.github.elvitec.recycleritemclick:layoutManager
		*/
		public static final int RecyclerView_layoutManager = 1;
		/**
		  <p>This symbol is the offset where the {@link com.github.elvitec.recycleritemclick.R.attr#reverseLayout}
		  attribute's value can be found in the {@link #RecyclerView} array.

		  @attr name com.github.elvitec.recycleritemclick:reverseLayout
		*/
		public static final int RecyclerView_reverseLayout = 3;
		/**
		  <p>This symbol is the offset where the {@link com.github.elvitec.recycleritemclick.R.attr#spanCount}
		  attribute's value can be found in the {@link #RecyclerView} array.

		  @attr name com.github.elvitec.recycleritemclick:spanCount
		*/
		public static final int RecyclerView_spanCount = 2;
		/**
		  <p>This symbol is the offset where the {@link com.github.elvitec.recycleritemclick.R.attr#stackFromEnd}
		  attribute's value can be found in the {@link #RecyclerView} array.

		  @attr name com.github.elvitec.recycleritemclick:stackFromEnd
		*/
		public static final int RecyclerView_stackFromEnd = 4;
	};
}
