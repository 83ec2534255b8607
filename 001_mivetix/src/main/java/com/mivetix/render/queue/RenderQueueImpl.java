/*
 * Collects render commands into two ordered sets split on transparency. sort() copies those sets
 * into lists, and the read methods hand back copies of the lists. A single read-write lock guards
 * every field: changes take the write lock and queries take the read lock. The lists change only
 * in sort and clear, so they show the sets as of the last sort. Command ids come from one static
 * counter shared by every instance.
 */
package com.mivetix.render.queue;

import com.mivetix.api.render.queue.RenderCommand;
import com.mivetix.api.render.queue.RenderQueue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RenderQueueImpl implements RenderQueue {

    /**
     * Static, so ids are unique across all queues; the first id handed out is 1.
     */
    private static final AtomicLong ID_GENERATOR = new AtomicLong(0);

    /**
     * A TreeSet treats commands that compare as 0 as the same, so a second command with the same
     * type, distance, layer and id is not stored.
     */
    private final TreeSet<RenderCommand> opaqueSet;
    private final TreeSet<RenderCommand> transparentSet;
    private final List<RenderCommand> opaqueList;
    private final List<RenderCommand> transparentList;
    private final ReadWriteLock lock;
    private boolean sorted;
    /**
     * Incremented on every non-null enqueue, even when the set already held an equal command, so
     * it can exceed the combined set sizes.
     */
    private int totalCommandCount;

    public RenderQueueImpl() {
        // Opaque: sort by render type, then distance (descending - farthest first), then layer, then id
        Comparator<RenderCommand> opaqueComparator = (a, b) -> {
            // The render type's enum order decides first; distance is compared only within one
            // type.
            if (a.renderType() != b.renderType()) {
                return Integer.compare(a.renderType().ordinal(), b.renderType().ordinal());
            }
            // Arguments are swapped for descending order, so distance 10 comes before distance 5.
            int distCompare = Double.compare(b.distanceToCamera(), a.distanceToCamera());
            if (distCompare != 0) return distCompare;
            int layerCompare = Integer.compare(a.layer(), b.layer());
            if (layerCompare != 0) return layerCompare;
            return Long.compare(a.id(), b.id());
        };

        // Transparent: sort by render type, then distance (descending - farthest first), then layer, then id
        Comparator<RenderCommand> transparentComparator = (a, b) -> {
            if (a.renderType() != b.renderType()) {
                return Integer.compare(a.renderType().ordinal(), b.renderType().ordinal());
            }
            int distCompare = Double.compare(b.distanceToCamera(), a.distanceToCamera());
            if (distCompare != 0) return distCompare;
            int layerCompare = Integer.compare(a.layer(), b.layer());
            if (layerCompare != 0) return layerCompare;
            return Long.compare(a.id(), b.id());
        };

        this.opaqueSet = new TreeSet<>(opaqueComparator);
        this.transparentSet = new TreeSet<>(transparentComparator);
        this.opaqueList = new ArrayList<>();
        this.transparentList = new ArrayList<>();
        this.lock = new ReentrantReadWriteLock();
        this.sorted = false;
        this.totalCommandCount = 0;
    }

    @Override
    public void enqueue(RenderCommand command) {
        if (command == null) {
            return;
        }

        lock.writeLock().lock();
        try {
            // The translucent flag alone is enough, so a translucent command of a non-transparent
            // type still goes to the transparent set.
            if (command.renderType() == RenderCommand.RenderType.TRANSPARENT
                    || command.translucent()) {
                transparentSet.add(command);
            } else {
                opaqueSet.add(command);
            }
            // Stays false until the next sort, even though the sets are always kept in order.
            sorted = false;
            totalCommandCount++;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void sort() {
        lock.writeLock().lock();
        try {
            // The lists keep the sets' order: render type, then distance, then layer, then id.
            opaqueList.clear();
            // Reads made between enqueue and this call return the previous snapshot.
            opaqueList.addAll(opaqueSet);

            transparentList.clear();
            transparentList.addAll(transparentSet);

            sorted = true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void clear() {
        lock.writeLock().lock();
        try {
            opaqueSet.clear();
            transparentSet.clear();
            opaqueList.clear();
            transparentList.clear();
            sorted = false;
            totalCommandCount = 0;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public List<RenderCommand> opaqueCommands() {
        lock.readLock().lock();
        try {
            // The copy lets callers iterate without the lock and without seeing later sort or
            // clear calls.
            return List.copyOf(opaqueList);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<RenderCommand> transparentCommands() {
        lock.readLock().lock();
        try {
            return List.copyOf(transparentList);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public int commandCount() {
        lock.readLock().lock();
        try {
            return totalCommandCount;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean isSorted() {
        lock.readLock().lock();
        try {
            return sorted;
        } finally {
            lock.readLock().unlock();
        }
    }

    public static long nextId() {
        return ID_GENERATOR.incrementAndGet();
    }
}
