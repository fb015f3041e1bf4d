/*
 * Growable list of ints over a plain array; size counts the used slots, and callers read data
 * directly up to size.
 */
package unnamed;

public final class IntList {
   public int[] data;
   private int capacity;
   public int size;

   public IntList(int capacity) {
      this.capacity = capacity;
      this.allocate();
   }

   private void allocate() {
      this.data = new int[this.capacity];
   }

   public final void add(int value) {
      int required = this.size + 1;
      IntList list;
      int length = (list = this).data.length;
      if (required > length) {
         int[] old = list.data;
         int newCapacity;
         // New length is 1.5 times the old plus one, or the required size if larger: 4 becomes 7,
         // 0 becomes 1.
         if ((newCapacity = length * 3 / 2 + 1) < required) {
            newCapacity = required;
         }

         list.data = new int[newCapacity];
         System.arraycopy(old, 0, list.data, 0, old.length);
      }

      this.data[this.size++] = value;
   }

   public final void removeAt(int index) {
      // An out-of-range index is ignored; later values shift down and the freed slot is zeroed.
      if (index >= 0 && index < this.size) {
         while(index < this.size - 1) {
            this.data[index] = this.data[index + 1];
            ++index;
         }

         this.data[--this.size] = 0;
      }
   }

   public final void clear() {
      this.size = 0;
      // Reallocates at the constructor's capacity, so a grown list shrinks back.
      this.data = null;
      this.allocate();
   }
}
