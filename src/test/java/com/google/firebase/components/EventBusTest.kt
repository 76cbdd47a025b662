/*
 * Checks how EventBus holds and delivers events. Events published before
 * enablePublishingAndFlushPending are queued, then delivered in publish order. Each event goes
 * only to handlers subscribed for exactly its class, through the handler's own executor or else
 * the bus's default. An event whose class has no subscriber, such as Any, reaches no handler.
 */
package com.google.firebase.components

import com.google.firebase.events.Event
import com.google.firebase.events.EventHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.Executor

class EventBusTest {
    private val delivered = ArrayList<String>()

    /** An executor that notes its name before running each handler. */
    private fun executor(name: String) = Executor { delivered.add(name); it.run() }

    /**
     * Records the handler's name and the simple name of the event's type.
     */
    private fun handler(name: String) = EventHandler<Any> { delivered.add(name + ":" + it.type.simpleName) }

    @Test
    fun eventsWaitForStartAndGoByClassToEachHandlersExecutor() {
        // The default executor, used by any subscription made without its own executor.
        val bus = EventBus(executor("bus"))
        val strings = handler("s")
        bus.subscribe(String::class.java, executor("own"), strings)
        // No executor is given, so this handler runs through the bus's default and logs "bus".
        bus.subscribe(Integer::class.java, handler("i"))
        bus.publish(Event(String::class.java, "s"))
        // Int::class.javaObjectType is java.lang.Integer, so this event matches the Integer
        // subscription.
        bus.publish(Event(Int::class.javaObjectType, 1))
        // Neither the String nor the Integer handler receives an event of type Any.
        bus.publish(Event(Any::class.java, Any()))
        assertEquals(listOf<String>(), delivered)
        bus.enablePublishingAndFlushPending()
        // In each pair, the executor's note comes before its handler's entry.
        assertEquals(listOf("own", "s:String", "bus", "i:Integer"), delivered)
        delivered.clear()
        // After this, String events reach no handler, while Integer events still go through the
        // bus executor.
        bus.unsubscribe(String::class.java, strings)
        bus.publish(Event(String::class.java, "s"))
        bus.publish(Event(Int::class.javaObjectType, 1))
        assertEquals(listOf("bus", "i:Integer"), delivered)
    }
}
