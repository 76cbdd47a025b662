package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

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
 * 事件总线：按事件类型把事件交给各处理器对应的执行器分发；在 enablePublishingAndFlushPending() 调用前发布的事件先排队
 */
class EventBus implements Publisher, Subscriber {
    /**
     * Handlers are grouped by event class, each with the executor it runs on. This map is only
     * read inside the synchronized getHandlers(...).
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>,Executor>> handlerMap = new HashMap<>();
    private final Executor defaultExecutor;
    /**
     * While this queue is non-null, events are held back. enablePublishingAndFlushPending() sets it to null once, and from then
     * on events are dispatched directly.
     */
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

    EventBus(Executor executor){
        this.defaultExecutor = executor;
    }
    /**
     * The lock is held only while checking and queueing. Handlers are submitted outside it, so a
     * slow or re-entrant handler cannot block publishers.
     */
    public void publish(final Event<?> event){
        Preconditions.checkNotNull(event);
        synchronized (this){
            if (this.pendingEvents != null){
                this.pendingEvents.add(event);
                return;
            }
        }
        for (final Map.Entry entry : getHandlers(event)){
            ((Executor)entry.getValue()).execute(
                    () -> {
                                ((EventHandler)entry.getKey()).handle(event);
                    }
            );
        }
    }

    /**
     * Returns an empty set when no handler is registered for the event's class.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>,Executor>> getHandlers(Event<?> event){
        Map eventClass = this.handlerMap.get(event.getType());
        if (eventClass == null){
            return Collections.emptySet();
        }
        return eventClass.entrySet();
    }

    /**
     * Registers the handler for the event class on the given executor.
     */
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler){
        if (!this.handlerMap.containsKey(type)){
            this.handlerMap.put(type, new ConcurrentHashMap<>());
        }
        this.handlerMap.get(type).put((EventHandler<Object>) handler, executor);
    }

    /**
     * Registers the handler for the event class on the bus's own executor.
     */
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler){
        subscribe(type, this.defaultExecutor, handler);
    }

    /**
     * Removes the handler from the event class; the class is dropped once it has no handler.
     */
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler){
        ConcurrentHashMap<EventHandler<Object>,Executor> handlers = this.handlerMap.get(type);
        if (handlers == null){
            return;
        }
        handlers.remove(handler);
        if (handlers.isEmpty()){
            this.handlerMap.remove(type);
        }
    }

    /**
     * Takes the queue and nulls the field under the lock, so a second call does nothing. Queued
     * events are replayed in insertion order outside the lock, and the replayed publish(event) calls now
     * dispatch instead of re-queueing.
     */
    final void enablePublishingAndFlushPending(){
        Queue localQueue = null;
        synchronized (this){
            if (this.pendingEvents != null){
                localQueue = this.pendingEvents;
                this.pendingEvents = null;
            }
        }
        if (localQueue != null){
            Iterator localIterator = localQueue.iterator();
            while (localIterator.hasNext()){
                Event localEvent = (Event)localIterator.next();
                publish(localEvent);
            }
        }
    }



}
