package unnamed;

import java.util.Vector;

/**
 * A simple first-in first-out list of objects.
 */
public final class ObjectQueue {

    Vector items;

    public ObjectQueue() {
        items = new Vector();
        cursor = 0;
    }

    /**
     * Adds an object to our list.
     *
     * @param item Obj.
     */
    public final void enqueue(Object item) {
        items.addElement(item);
    }

    public final Object dequeue()
    {
        Object obj;

        // No list
        if(items == null || items.isEmpty())
            return null;

        obj = items.elementAt(0);
        items.removeElementAt(0);
        return obj;
    }

    /**
     * Retrieves an item given its index on our list, wrapping around its size.
     *
     * @param index Int that determines the index of the object we want to retrieve.
     *
     * @return Obj returned.
     */
    public final Object get(int index) {
        return items.elementAt(index % items.size());
    }

    public final void discardFirst() {
        items.removeElementAt(0);
    }

    public final void clear()
    {
        items.removeAllElements();
        cursor = 0;
    }

    int cursor;
}
