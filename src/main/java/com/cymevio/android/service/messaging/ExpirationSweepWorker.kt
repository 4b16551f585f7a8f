/*
 * Runs a periodic background job in two independent steps: it asks MessageExpirationService to
 * sweep expired messages, then asks ReplayNonceRepository to purge nonces expired as of the
 * current wall-clock time. Each step catches its own failures, so a failing sweep still lets the
 * purge run, and either failure makes the run return retry. The companion registers the job under
 * one unique name, which both schedule and cancel use.
 */
package com.cymevio.android.service.messaging

import android.content.Context
import android.util.Log

import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.cymevio.android.domain.repository.ReplayNonceRepository

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

@HiltWorker
class ExpirationSweepWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val messageExpirationService: MessageExpirationService,
    private val replayNonceRepository: ReplayNonceRepository,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // Set by either step's catch block instead of returning early, so the second step still
        // runs after the first fails.
        var anyFailure = false
        try {
            messageExpirationService.sweepExpired()
        } catch (c: CancellationException) {
            // cancellation must propagate so WorkManager's stop/reschedule semantics still work.
            throw c
        } catch (e: Exception) {
            Log.e(TAG, "Message expiration sweep failed", e)
            anyFailure = true
        }

        try {
            val now = System.currentTimeMillis()
            // Returns how many nonces were removed; zero is not logged.
            val purged = replayNonceRepository.purgeExpired(now)
            if (purged > 0) {
                Log.d(TAG, "Purged $purged expired replay nonces")
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Log.e(TAG, "Replay-nonce purge failed", e)
            anyFailure = true
        }

        // Any failed step asks WorkManager to retry the run.
        return if (anyFailure) Result.retry() else Result.success()
    }

    companion object {
        private const val TAG = "ExpirationSweep"
        private const val WORK_NAME = "expiration_sweep"

        fun schedule(context: Context) {
            // Repeats every 15 minutes; no constraints are set on the request.
            val request = PeriodicWorkRequest.Builder(
                ExpirationSweepWorker::class.java,
                15,
                TimeUnit.MINUTES,
            ).build()

            // KEEP leaves an already scheduled job with this name untouched, so repeated calls to
            // schedule do not replace or reset it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )

            Log.d(TAG, "Scheduled periodic expiration sweep")
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
