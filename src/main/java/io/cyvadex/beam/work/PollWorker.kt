package io.cyvadex.beam.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.cyvadex.beam.data.BeamRepository

/**
 * Background worker that polls through [BeamRepository.poll] and hands the response to
 * [BeamRepository.fetchManifestIfChanged]. A missing poll response or a failed poll or fetch
 * is answered with a retry.
 */
class PollWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = BeamRepository.get(applicationContext)
        return try {
            // A null poll response is retried, not treated as success, so the worker keeps polling
            // until the repository returns something.
            val response = repository.poll() ?: return Result.retry()
            repository.fetchManifestIfChanged(response)
            Result.success()
        } catch (error: Throwable) {
            Log.w(TAG, "poll worker failed: ${error.message}")
            // Failures are retried rather than reported as a failed result.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "Beam.PollWorker"
        /**
         * Public so the scheduler can enqueue this worker under a single unique name.
         */
        const val UNIQUE_NAME = "beam-poll"
    }
}
