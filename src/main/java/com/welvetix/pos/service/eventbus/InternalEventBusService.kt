/*
 * Asynchronous event bus that delivers each fired event, by its exact runtime class, to the public
 * handler functions subscribed for that class. fire puts the event on a bounded queue and
 * schedules a drain task on a fixed thread pool, and each task empties the queue, calling every
 * matching handler with the event. Subscribers live in a map from event class to a set of
 * functions, keyed by the class of each function's first parameter. Subscription changes and
 * subscriber lookups share one instance lock.
 */
package com.welvetix.pos.service.eventbus

import com.welvetix.pos.exception.ZoopException
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KVisibility

class InternalEventBusService(numberOfWorkers: Int = 1, maxPendingEvent: Int = 2048) : EventBusService {
  companion object {
    private val AVAILABLE_VISIBILITIES = arrayListOf(KVisibility.PUBLIC)
  }

  private val internalNumberOfWorkers = Runtime.getRuntime().availableProcessors()

  private val workers: ExecutorService = Executors.newFixedThreadPool(internalNumberOfWorkers, CPUAffinityThreadFactory())
  private val eventQueue: BlockingQueue<Any> = LinkedBlockingQueue<Any>(maxPendingEvent)
  private val subscribersMap = ConcurrentHashMap<KClass<*>, ConcurrentSkipListSet<KFunction<Unit>>>()

  val numberOfSubscribers: Int
    get() = subscribersMap.map { it.value.size }.sum()

  /**
   * Empty sets are filtered out because any lookup, including dispatch of an event nobody handles,
   * inserts an empty set for its class.
   */
  val watchedEvents: Iterable<KClass<*>>
    get() = subscribersMap.filterValues { it.isNotEmpty() }.map { it.key }

  /**
   * Sets are ordered by hash code, so subscribing the same function twice leaves one entry.
   */
  private val comparator = Comparator<KFunction<Unit>> { methodA, methodB -> methodA.hashCode() compareTo methodB.hashCode() }

  override fun fire(event: Any) {
    // offer returns false without blocking when the queue is full, and the event is then dropped,
    // but a drain task is still scheduled.
    eventQueue.offer(event)
    checkAvailableWorkRoom()
  }

  private fun checkAvailableWorkRoom() {
    // One task is scheduled per fired event, and several tasks may drain the queue at once, so
    // handlers can run on different threads and out of firing order.
    workers.execute(::work)
  }

  // drains the queue, dispatching each event to the subscribers of its class
  private fun work() {
    while (!eventQueue.isEmpty()) {
      // Another worker may take the last event between the emptiness check and this poll, in which
      // case poll yields null and the loop ends.
      val event = eventQueue.poll() ?: break
      // Lookup is by exact class, so handlers for a supertype of the event are not called.
      val targets = getSubscribers(event::class)
      if (targets.isNotEmpty()) {
        targets.forEach { function ->
          try {
            function.call(event)
          } catch (exception: Throwable) {
            exception.printStackTrace()
          }
        }
      }
    }
  }

  @Synchronized
  override fun subscribe(subject: KFunction<Unit>) {
    if (subject.visibility !in AVAILABLE_VISIBILITIES) {
      throw ZoopException("event subscribers must have such [${AVAILABLE_VISIBILITIES.joinToString(", ")}] visibility")
    }
    getSubscribers(subject.eventTargetClass) += subject
  }

  @Synchronized
  override fun unsubscribe(subject: KFunction<Unit>) {
    subject.eventTargetClass.let { target ->
      getSubscribers(target) -= subject
      if (getSubscribers(target).isEmpty()) {
        subscribersMap.remove(target)
      }
    }
  }

  private val KFunction<*>.eventTargetClass: KClass<*>
    get() {
      // This throws NoSuchElementException for a function with no parameters, and the cast fails
      // when the first parameter's type is not a class.
      val parameterType = parameters.first().type
      return parameterType.classifier as KClass<*>
    }

  /**
   * Synchronized so the check-then-insert cannot create two sets for one class; the lock is
   * reentrant, so subscribe and unsubscribe can call this.
   */
  @Synchronized
  private fun getSubscribers(targetEvent: KClass<*>): MutableSet<KFunction<Unit>> {
    if (!subscribersMap.containsKey(targetEvent)) {
      subscribersMap[targetEvent] = ConcurrentSkipListSet(comparator)
    }
    return subscribersMap[targetEvent]!!
  }

  // cpu affinity is not actually applied, setCPUAffinity is a no-op
  private class CPUAffinityThreadFactory : ThreadFactory {
    private var nextCpuIndex: Int = 0
    private val availableProcessors = Runtime.getRuntime().availableProcessors()
    private val cpus = (1..availableProcessors).reversed().toList()

    private val nextCpu: Int
      get() {
        val index = nextCpuIndex
        nextCpuIndex = (index + 1) % availableProcessors
        return cpus[index]
      }

    override fun newThread(runnableWork: Runnable): Thread {
      val thread = Thread(runnableWork)

      nextCpu.let {
        thread.name = "EventBus Worker #$it"
        thread.priority = Thread.MAX_PRIORITY
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler(::handleUncaughtException)
        setCPUAffinity(thread, it)
      }

      return thread
    }

    @Suppress("UNUSED_PARAMETER")
    private fun handleUncaughtException(thread: Thread, exception: Throwable) {
      exception.printStackTrace()
    }

    private fun setCPUAffinity(target: Thread, cpu: Int) {

    }
  }
}
