package com.google.firebase.components;

import com.google.android.gms.common.internal.ac;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * 事件总线：按事件类型把事件交给各处理器对应的执行器分发；在 a() 调用前发布的事件先排队
 */
class k implements com.google.firebase.a.c, com.google.firebase.a.d {
    /**
     * Handlers are grouped by event class, each with the executor it runs on. This map is only
     * read inside the synchronized b(...).
     */
    private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b<Object>,Executor>> a = new HashMap<>();
    private final Executor c;
    /**
     * While this queue is non-null, events are held back. a() sets it to null once, and from then
     * on events are dispatched directly.
     */
    private Queue<com.google.firebase.a.a_2<?>> b = new ArrayDeque<>();

    k(Executor executor){
        this.c = executor;
    }
    /**
     * The lock is held only while checking and queueing. Handlers are submitted outside it, so a
     * slow or re-entrant handler cannot block publishers.
     */
    public void a(final com.google.firebase.a.a_2<?> event){
        ac.a(event);
        synchronized (this){
            if (this.b != null){
                this.b.add(event);
                return;
            }
        }
        for (final Map.Entry entry : b(event)){
            ((Executor)entry.getValue()).execute(
                    () -> {
                                ((com.google.firebase.a.b)entry.getKey()).a(event);
                    }
            );
        }
    }

    /**
     * Returns an empty set when no handler is registered for the event's class.
     */
    private synchronized Set<Map.Entry<com.google.firebase.a.b<Object>,Executor>> b(com.google.firebase.a.a_2<?> event){
        Map eventClass = this.a.get(event.a());
        if (eventClass == null){
            return Collections.emptySet();
        }
        return eventClass.entrySet();
    }

    /**
     * Registers the handler for the event class on the given executor.
     */
    public synchronized <T> void a(Class<T> type, Executor executor, com.google.firebase.a.b<? super T> handler){
        if (!this.a.containsKey(type)){
            this.a.put(type, new ConcurrentHashMap<>());
        }
        this.a.get(type).put((com.google.firebase.a.b<Object>) handler, executor);
    }

    /**
     * Registers the handler for the event class on the bus's own executor.
     */
    public <T> void a(Class<T> type, com.google.firebase.a.b<? super T> handler){
        a(type, this.c, handler);
    }

    /**
     * Removes the handler from the event class; the class is dropped once it has no handler.
     */
    public synchronized <T> void b(Class<T> type, com.google.firebase.a.b<? super T> handler){
        ConcurrentHashMap<com.google.firebase.a.b<Object>,Executor> handlers = this.a.get(type);
        if (handlers == null){
            return;
        }
        handlers.remove(handler);
        if (handlers.isEmpty()){
            this.a.remove(type);
        }
    }

    /**
     * Takes the queue and nulls the field under the lock, so a second call does nothing. Queued
     * events are replayed in insertion order outside the lock, and the replayed a(event) calls now
     * dispatch instead of re-queueing.
     */
    final void a(){
        Queue localQueue = null;
        synchronized (this){
            if (this.b != null){
                localQueue = this.b;
                this.b = null;
            }
        }
        if (localQueue != null){
            Iterator localIterator = localQueue.iterator();
            while (localIterator.hasNext()){
                com.google.firebase.a.a_2 localEvent = (com.google.firebase.a.a_2)localIterator.next();
                a(localEvent);
            }
        }
    }



}
