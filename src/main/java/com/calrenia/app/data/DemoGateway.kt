package com.calrenia.app.data

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class DemoGateway(
  private val resources: DemoResources,
  private val scope: CoroutineScope,
) : Gateway {
  private val _session = MutableStateFlow<Session?>(null)
  override val session: StateFlow<Session?> = _session.asStateFlow()

  /**
   * No replay, so later collectors miss earlier changes. The 256 extra slots let tryEmit succeed
   * without suspending until that many wait on a slow collector.
   */
  private val _changes = MutableSharedFlow<JSONObject>(extraBufferCapacity = 256)
  val changes: SharedFlow<JSONObject> = _changes.asSharedFlow()

  /**
   * StateFlow drops a value equal to the current one, so only a map that differs from the old one
   * notifies collectors.
   */
  private val _entities = MutableStateFlow<Map<String, EntityState>>(emptyMap())
  val entities: StateFlow<Map<String, EntityState>> = _entities.asStateFlow()

  private val lock = Any()
  private val sequence = AtomicInteger(8000)
  /**
   * Linked maps keep insertion order, so iteration follows the order items were added.
   */
  private val subjects = linkedMapOf<String, JSONObject>()
  private val events = linkedMapOf<String, JSONObject>()
  private val notes = linkedMapOf<String, JSONObject>()
  private val strains = linkedMapOf<String, JSONObject>()
  private val memories = linkedMapOf<String, JSONObject>()
  private val symptoms = linkedMapOf<String, JSONObject>()
  private val photos = linkedMapOf<String, JSONObject>()
  private val media = linkedMapOf<String, ByteArray>()
  private val conversations = linkedMapOf<String, JSONObject>()
  private val messages = linkedMapOf<String, MutableList<JSONObject>>()
  private val changesets = linkedMapOf<String, JSONObject>()
  private val requests = linkedMapOf<String, JSONObject>()
  private val schedules = linkedMapOf<String, JSONObject>()
  private val placements = mutableListOf<JSONObject>()
  private val jobs = linkedMapOf<String, JSONObject>()
  private val candidates = linkedMapOf<String, JSONObject>()
  private val callbacks = mutableMapOf<Int, (JSONObject) -> Unit>()
  private val streams = mutableMapOf<Int, Job>()
  private val activeTurns = mutableMapOf<String, Int>()
  private val permanentGrants = mutableSetOf<String>()
  private var reasoningEffort = "low"
  private var reviewEnabled = true
  private var reviewInterval = 180
  private var reviewPrompt = "Review this thread for useful, stable memories."
  private var reviewLastResult: JSONObject? = null
  private var reviewLastRun = 0L
  private var reviewJob: Job? = null
  /**
   * Limited to one at a time on the main thread, so two callbacks never run concurrently.
   */
  private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main.limitedParallelism(1)
}
