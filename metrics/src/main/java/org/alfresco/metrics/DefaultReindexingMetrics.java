/*
 * Records reindexing job telemetry in a Micrometer registry, tagging each per-job meter with the
 * current job execution ID. Callers set the ID first, then record the start, step events and an
 * end outcome. Each job-tagged meter is looked up lazily through maps keyed by that ID and
 * registered through track, which records its meter ID against the job. When more distinct job IDs
 * have been seen than the retention limit allows, the oldest job's meters are removed from the
 * registry and its map entries are dropped. Unresolved-namespace counters are keyed only by URI
 * and are never evicted.
 */
package org.alfresco.metrics;

import static org.alfresco.metrics.MetricsConstants.JOB_ID_TAG;
import static org.alfresco.metrics.MetricsConstants.MODULE_TAG;
import static org.alfresco.metrics.MetricsConstants.OUTCOME_FAILURE;
import static org.alfresco.metrics.MetricsConstants.OUTCOME_SUCCESS;
import static org.alfresco.metrics.MetricsConstants.OUTCOME_TAG;
import static org.alfresco.metrics.MetricsConstants.REINDEX_CHUNK_WRITE_DURATION_METRIC;
import static org.alfresco.metrics.MetricsConstants.REINDEX_FILTERED_METRIC;
import static org.alfresco.metrics.MetricsConstants.REINDEX_JOB_END_TIME;
import static org.alfresco.metrics.MetricsConstants.REINDEX_JOB_START_TIME;
import static org.alfresco.metrics.MetricsConstants.REINDEX_JOB_STATUS;
import static org.alfresco.metrics.MetricsConstants.REINDEX_READ_METRIC;
import static org.alfresco.metrics.MetricsConstants.REINDEX_RETRIES_METRIC;
import static org.alfresco.metrics.MetricsConstants.REINDEX_WRITE_METRIC;
import static org.alfresco.metrics.MetricsConstants.UNRESOLVED_NAMESPACE_METRIC;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DefaultReindexingMetrics implements ReindexingMetrics
{
    /**
     * Used by the one-argument constructor. A limit of zero or less turns off per-job tracking and
     * eviction, so meters then accumulate for every job.
     */
    public static final int DEFAULT_MAX_RETAINED_JOBS = 50;

    private final MeterRegistry registry;
    private final int maxRetainedJobs;

    /**
     * Volatile so an ID set on one thread is seen by threads recording metrics; until it is set,
     * metrics go under job key "0".
     */
    private volatile long jobExecutionId;

    // Skip-list maps: eviction removes keys from inside their computeIfAbsent, which ConcurrentHashMap forbids.
    private final Map<String, AtomicLong> jobStartTimes = new ConcurrentSkipListMap<>();
    private final Map<String, AtomicLong> jobEndTimes = new ConcurrentSkipListMap<>();
    /**
     * Holds the status code read by the status gauge; only recordJobStart creates an entry here.
     */
    private final Map<String, AtomicLong> jobStatus = new ConcurrentHashMap<>();

    private final Map<String, Counter> readCounters = new ConcurrentSkipListMap<>();
    private final Map<String, Counter> filteredCounters = new ConcurrentSkipListMap<>();
    private final Map<String, Counter> retryCounters = new ConcurrentSkipListMap<>();
    private final Map<String, Counter> writeCounters = new ConcurrentSkipListMap<>();
    private final Map<String, Timer> chunkWriteTimers = new ConcurrentSkipListMap<>();
    private final Map<String, Counter> unresolvedNamespaceCounters = new ConcurrentHashMap<>();

    /**
     * Meter IDs registered per job key, so eviction can remove exactly that job's meters from the
     * registry; a set, so tracking the same meter twice adds no duplicate.
     */
    private final Map<String, Set<Meter.Id>> meterIdsByJob = new ConcurrentHashMap<>();
    /**
     * Job keys in the order track first saw them; its size is the number of jobs currently
     * retained.
     */
    private final Queue<String> jobEvictionOrder = new ConcurrentLinkedQueue<>();


    public DefaultReindexingMetrics(MeterRegistry registry)
    {
        this(registry, DEFAULT_MAX_RETAINED_JOBS);
    }

    public DefaultReindexingMetrics(MeterRegistry registry, int maxRetainedJobs)
    {
        this.registry = registry;
        this.maxRetainedJobs = maxRetainedJobs;
    }

    /**
     * Set the Spring Batch job execution ID.
     * All metrics are tagged with this job ID for per-job filtering.
     */
    @Override
    public void setJobExecutionId(long jobExecutionId)
    {
        this.jobExecutionId = jobExecutionId;
    }

    @Override
    public void recordJobStart()
    {
        String key = jobKey();

        // The map keeps the AtomicLong the gauge reads, so the gauge reports the live value; a
        // repeated start for the same job reuses the gauge and only resets the time below.
        AtomicLong startTime = jobStartTimes.computeIfAbsent(key, k -> {
            AtomicLong value = new AtomicLong(System.currentTimeMillis());
            track(key, Gauge.builder(REINDEX_JOB_START_TIME, value, AtomicLong::doubleValue)
                    .tags(JOB_ID_TAG, key)
                    .description("Unix timestamp (milliseconds) when reindex job started")
                    .register(registry));
            return value;
        });
        startTime.set(System.currentTimeMillis());

        // Status is reset to 1 (running) even if an earlier run under this ID had ended.
        AtomicLong status = jobStatus.computeIfAbsent(key, k -> {
            AtomicLong value = new AtomicLong(1);
            track(key, Gauge.builder(REINDEX_JOB_STATUS, value, AtomicLong::doubleValue)
                    .tags(JOB_ID_TAG, key)
                    .description("Job status: 1=running, 2=completed, 3=failed, 4=stopped")
                    .register(registry));
            return value;
        });
        status.set(1);
    }

    @Override
    public void recordJobComplete()
    {
        recordJobEnd(2);
    }

    @Override
    public void recordJobFailed()
    {
        recordJobEnd(3);
    }

    @Override
    public void recordJobStopped()
    {
        recordJobEnd(4);
    }

    /**
     * Shared by the complete, failed and stopped methods with codes 2, 3 and 4; each call
     * overwrites any earlier end time.
     */
    private void recordJobEnd(long statusCode)
    {
        String key = jobKey();
        long timestamp = System.currentTimeMillis();

        AtomicLong endTime = jobEndTimes.computeIfAbsent(key, k -> {
            AtomicLong value = new AtomicLong(timestamp);
            track(key, Gauge.builder(REINDEX_JOB_END_TIME, value, AtomicLong::doubleValue)
                    .tags(JOB_ID_TAG, key)
                    .description("Unix timestamp (milliseconds) when reindex job ended")
                    .register(registry));
            return value;
        });
        endTime.set(timestamp);

        // The status gauge exists only once recordJobStart has run for this key, so an end without
        // a start records the end time but no status.
        AtomicLong status = jobStatus.get(key);
        if (status != null)
        {
            status.set(statusCode);
        }
    }

    /**
     * Registers the job's read, filtered and retry counters plus, per writer module, success and
     * failure write counters and a chunk timer, so they report zero before any event. Later
     * lookups that ask the registry for the same name and tags get these meters back.
     */
    @Override
    public void preRegisterStepMetrics(List<String> enabledWriters)
    {
        String key = jobKey();
        Tags jobTags = jobIdTag();

        track(key, registry.counter(REINDEX_READ_METRIC, jobTags));
        track(key, registry.counter(REINDEX_FILTERED_METRIC, jobTags));
        track(key, registry.counter(REINDEX_RETRIES_METRIC, jobTags));

        for (String module : enabledWriters)
        {
            Tags moduleTags = jobTags.and(MODULE_TAG, module);
            track(key, registry.counter(REINDEX_WRITE_METRIC, moduleTags.and(OUTCOME_TAG, OUTCOME_SUCCESS)));
            track(key, registry.counter(REINDEX_WRITE_METRIC, moduleTags.and(OUTCOME_TAG, OUTCOME_FAILURE)));
            track(key, Timer.builder(REINDEX_CHUNK_WRITE_DURATION_METRIC)
                    .tags(moduleTags)
                    .publishPercentiles(0.5, 0.95, 0.99)
                    .register(registry));
        }
    }

    @Override
    public void reindexRead()
    {
        String key = jobKey();
        // The first call per job registers and tracks the counter; later calls reuse the cached
        // one.
        Counter counter = readCounters.computeIfAbsent(key,
            k -> track(k, registry.counter(REINDEX_READ_METRIC, jobIdTag())));
        counter.increment();
    }

    @Override
    public void reindexFiltered()
    {
        String key = jobKey();
        Counter counter = filteredCounters.computeIfAbsent(key,
            k -> track(k, registry.counter(REINDEX_FILTERED_METRIC, jobIdTag())));
        counter.increment();
    }

    @Override
    public void reindexUnresolvedNamespace(String namespaceUri)
    {
        // A null URI is counted under "unknown". These counters carry no job tag and are not
        // passed to track, so eviction never removes them.
        String uri = namespaceUri == null ? "unknown" : namespaceUri;
        unresolvedNamespaceCounters.computeIfAbsent(uri,
            k -> registry.counter(UNRESOLVED_NAMESPACE_METRIC, "uri", k)).increment();
    }

    @Override
    public void reindexRetry()
    {
        String key = jobKey();
        Counter counter = retryCounters.computeIfAbsent(key,
            k -> track(k, registry.counter(REINDEX_RETRIES_METRIC, jobIdTag())));
        counter.increment();
    }

    @Override
    public void reindexWriteSuccess(String module, long count)
    {
        recordReindexWrite(module, OUTCOME_SUCCESS, count);
    }

    @Override
    public void reindexWriteFailure(String module, long count)
    {
        recordReindexWrite(module, OUTCOME_FAILURE, count);
    }

    private void recordReindexWrite(String module, String outcome, long count)
    {
        // The key is job.module.outcome, for example "12.content.success", which eviction of job
        // 12 matches by the "12." prefix.
        String key = jobKey() + "." + module + "." + outcome;
        Counter counter = writeCounters.computeIfAbsent(key, k -> {
            Tags tags = jobIdTag().and(MODULE_TAG, module).and(OUTCOME_TAG, outcome);
            return track(jobKey(), registry.counter(REINDEX_WRITE_METRIC, tags));
        });

        // A zero or negative count still registers the counter, so it shows as zero, but adds
        // nothing.
        if (count > 0L)
        {
            counter.increment(count);
        }
    }

    @Override
    public void recordChunkWriteDuration(String module, long durationMs)
    {
        String key = jobKey() + "." + module;
        Timer timer = chunkWriteTimers.computeIfAbsent(key, k -> track(jobKey(),
                Timer.builder(REINDEX_CHUNK_WRITE_DURATION_METRIC)
                        .tags(jobIdTag().and(MODULE_TAG, module))
                        .publishPercentiles(0.5, 0.95, 0.99)
                        .register(registry)));

        // Negative durations are clamped, so -5 ms is recorded as 0 ms.
        timer.record(Math.max(0L, durationMs), TimeUnit.MILLISECONDS);
    }

    private Tags jobIdTag()
    {
        return Tags.of(JOB_ID_TAG, jobKey());
    }

    private String jobKey()
    {
        return String.valueOf(jobExecutionId);
    }

    /**
     * Returns the meter unchanged so callers can register, track and cache it in one expression.
     */
    private <M extends Meter> M track(String jobKey, M meter)
    {
        if (maxRetainedJobs > 0)
        {
            // This one-element array lets the lambda report that the job key was new. Only a new
            // key can push the job count over the limit, so eviction runs only then.
            boolean[] firstSeen = {false};
            meterIdsByJob.computeIfAbsent(jobKey, k -> {
                jobEvictionOrder.add(k);
                firstSeen[0] = true;
                return ConcurrentHashMap.newKeySet();
            }).add(meter.getId());
            if (firstSeen[0])
            {
                evictExcessJobs();
            }
        }
        return meter;
    }

    /**
     * Synchronized so concurrent trackers do not poll and clean up jobs at the same time. With a
     * limit of 50, the 51st distinct job key makes the queue 51 long, and one pass evicts the
     * first job seen.
     */
    private synchronized void evictExcessJobs()
    {
        if (maxRetainedJobs <= 0)
        {
            return;
        }

        while (jobEvictionOrder.size() > maxRetainedJobs)
        {
            String oldest = jobEvictionOrder.poll();
            if (oldest == null)
            {
                break;
            }

            Set<Meter.Id> ids = meterIdsByJob.remove(oldest);
            if (ids != null)
            {
                // Removing the meters from the registry stops them being published. The map
                // removals below drop the cached references, so a later event for that job
                // registers fresh meters.
                ids.forEach(registry::remove);
            }

            jobStartTimes.remove(oldest);
            jobEndTimes.remove(oldest);
            jobStatus.remove(oldest);
            readCounters.remove(oldest);
            filteredCounters.remove(oldest);
            retryCounters.remove(oldest);
            // The prefix includes the dot, so evicting job "12" leaves the keys of job "123"
            // untouched.
            writeCounters.keySet().removeIf(k -> k.startsWith(oldest + "."));
            chunkWriteTimers.keySet().removeIf(k -> k.startsWith(oldest + "."));
        }
    }
}
