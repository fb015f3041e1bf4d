/*
 * Plain data record for one item's fields, with no behaviour of its own.
 */
package unnamed;

public	final	class	ItemData
	{
		public short 			type;
		public String 			name;
		public String 			text;
		public String 			label;
		public short[][] 		entries;
		public byte 			status;
		public boolean 			visible;
}
