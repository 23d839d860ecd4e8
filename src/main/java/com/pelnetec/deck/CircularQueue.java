package com.pelnetec.deck;

/**
 * Array-backed ring queue: add writes at tail and poll reads at head, both wrapping with modulo.
 * It starts with 100 slots and doubles when one free slot is left.
 */
public class CircularQueue<T> {
    private T[] items;
    private int tail,head;
    private int size;
    private final int capacity = 100;

    public CircularQueue()
    {
        items = (T[]) new Object[capacity];
        tail = head = size = 0;
    }

    /**
     * Returns null when empty, and clears the slot it reads so the array keeps no reference to the
     * item.
     */
    public T poll()
    {
        T item = null;
        if(!isEmpty())
        {
             item = items[head];
            items[head] = null;
            head = (head+1) % items.length;
            size--;
        }

        return item;
    }

    public void add(T item)
    {
        // grow before the last free slot is used, so a full queue never looks empty
        if(count() == items.length - 1)
            grow();

        items[tail] = item;
        tail = (tail+1) % items.length;
        size++;
    }

    public boolean isEmpty()
    {
        return head == tail;
    }

    public int count()
    {
        int dist = tail - head;
        return dist < 0 ? dist + items.length : dist;
    }

    public void grow()
    {
        // Copies the items in queue order to the front of a doubled array; e.g. 99 items in 100
        // slots land at 0 to 98 of 200, with head 0 and tail 99.
        T[] temp = (T[]) new Object[items.length * 2];

        for(int i=0; i<size; i++)
        {
            temp[i] = items[head];
            head = (head+1) % items.length;
        }

        head = 0;
        tail = size;
        items = temp;
    }

    @Override
    public String toString()
    {
        String result = "";

        for(int i=head; i!=tail;i++,i%=items.length)
            result += items[i].toString() + "\n";

        return result;
    }
}
