package org.obraria.dump.impl;

/**
 * A queue of PendingDumpTasks with a method to place an item into the queue's first position, in order to quickly move
 * a "more important" object through the queue.
 */
public final class PendingDumpQueue
{
    private PendingDumpTask head = null;
    private PendingDumpTask tail = null;

    public void push(final PendingDumpTask task)
    {
        // When the queue is empty, head and tail both become this task.
        task.next = head;
        head = task;

        if (tail == null)
        {
            tail = head;
        }
    }

    public void append(final PendingDumpTask task)
    {
        if (tail != null)
            {
                tail.next = task;
            }
        else
            {
                head = task;
            }

        tail = task;
    }

    public PendingDumpTask pop()
    {
        final PendingDumpTask node = head;

        if (head != null)
        {
            // With one element left, tail must be cleared too, or the next append would link onto
            // a removed task.
            if (head == tail)
                {
                    tail = null;
                    head = null;
                }
            else
                {
                    head = head.next;
                }

            // Detaches the popped task so it no longer points at queued entries if it is appended
            // again.
            node.next = null;
        }

        return node;
    }

    public boolean isEmpty()
    {
        return head == null;
    }
}
