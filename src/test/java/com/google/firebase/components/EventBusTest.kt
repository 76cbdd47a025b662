package com.google.firebase.components

import com.google.firebase.a.a_2
import com.google.firebase.a.b
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.Executor

class EventBusTest {
    private val delivered = ArrayList<String>()

    /** An executor that notes its name before running each handler. */
    private fun executor(name: String) = Executor { delivered.add(name); it.run() }

    private fun handler(name: String) = b<Any> { delivered.add(name + ":" + it.a().simpleName) }

    @Test
    fun eventsWaitForStartAndGoByClassToEachHandlersExecutor() {
        val bus = k(executor("bus"))
        val strings = handler("s")
        bus.a(String::class.java, executor("own"), strings)
        bus.a(Integer::class.java, handler("i"))
        bus.a(a_2(String::class.java))
        bus.a(a_2(Integer::class.java))
        bus.a(a_2(Any::class.java))
        assertEquals(listOf<String>(), delivered)
        bus.a()
        assertEquals(listOf("own", "s:String", "bus", "i:Integer"), delivered)
        delivered.clear()
        bus.b(String::class.java, strings)
        bus.a(a_2(String::class.java))
        bus.a(a_2(Integer::class.java))
        assertEquals(listOf("bus", "i:Integer"), delivered)
    }
}
