/*
 * Carries audio for a voice session in a foreground service with an ongoing low-importance
 * notification. start() launches the service, and each start sets the notification and starts the
 * two worker threads if they are not already running. One thread reads mono 16-bit 48 kHz frames
 * from the microphone and passes them to Core.client.voicePushCapture; the other writes what
 * Core.client.voicePullPlayback returns to the voice-call stream. Both loop while the volatile
 * running flag is set. onDestroy, reached through stop(), clears the flag, interrupts playback and
 * waits briefly for both threads.
 */
package app.galretro.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Foreground service that keeps a voice session audible: microphone -> voicePushCapture and
 * voicePullPlayback -> speaker, each on its own thread, until the service is destroyed.
 */
class VoiceService : Service() {
    companion object {
        private const val RATE = 48000
        /**
         * Also the read size for capture. Both audio buffers get maxOf(min, FRAME * 4) as their
         * byte size, i.e. at least 3840 bytes.
         */
        private const val FRAME = 960 // 20 ms at 48 kHz

        /**
         * startForegroundService requires the service to call startForeground soon after it
         * starts, which onStartCommand does on every start.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, VoiceService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, VoiceService::class.java))
        }
    }

    @Volatile private var running = false
    private var capture: Thread? = null
    private var playback: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Safe to repeat on every start: creating a channel whose id already exists keeps that
        // channel.
        nm.createNotificationChannel(NotificationChannel("voice", "Voice", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, "voice")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Voice connected")
            .setOngoing(true)
            .build()
        // The microphone service type constant exists from API 30; older versions use the untyped
        // call.
        if (Build.VERSION.SDK_INT >= 30) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(1, notification)
        }
        // A repeated start keeps the threads already running.
        if (!running) {
            running = true
            capture = Thread(::captureLoop, "voice-capture").apply { start() }
            playback = Thread(::playbackLoop, "voice-playback").apply { start() }
        }
        // If the system kills the process, the service is not recreated; the voice session has to
        // start it again.
        return START_NOT_STICKY
    }

    private fun captureLoop() {
        val record = try {
            // Mono 16-bit at 48 kHz; buffer size is the platform minimum or 3840 bytes, whichever
            // is larger.
            val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, FRAME * 4),
            ).also { it.startRecording() }
        } catch (e: SecurityException) {
            // No microphone permission: play back only.
            return
        }
        val frame = ShortArray(FRAME)
        try {
            while (running) {
                // read blocks until samples arrive; a zero or negative result (an error code) is
                // skipped. copyOf(n) pushes only the samples actually read.
                val n = record.read(frame, 0, FRAME)
                if (n > 0) Core.client.voicePushCapture(frame.copyOf(n).toList())
            }
        } finally {
            // Runs once running is cleared and the last read returns, so the recorder is stopped
            // and released on this same thread.
            record.stop()
            record.release()
        }
    }

    private fun playbackLoop() {
        val min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The voice-call stream routes playback like a phone call rather than like media.
        val track = AudioTrack(
            AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(min, FRAME * 4), AudioTrack.MODE_STREAM,
        )
        track.play()
        try {
            while (running) {
                val pcm = Core.client.voicePullPlayback()
                // Nothing to play: a 10 ms sleep (half a frame) keeps the loop from spinning, and
                // it is the point where onDestroy's interrupt ends the thread.
                if (pcm.isEmpty()) {
                    Thread.sleep(10)
                    continue
                }
                // Two bytes per sample in native order; flip sets the limit to the bytes written,
                // so write gets exactly pcm.size * 2, e.g. 960 samples give 1920 bytes.
                val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.nativeOrder())
                pcm.forEach { bytes.putShort(it) }
                bytes.flip()
                // WRITE_BLOCKING returns only after the whole buffer is queued, which paces the
                // loop to the playback rate.
                track.write(bytes, pcm.size * 2, AudioTrack.WRITE_BLOCKING)
            }
        } catch (e: InterruptedException) {
            // onDestroy interrupts a sleeping loop.
        } finally {
            track.stop()
            track.release()
        }
    }

    override fun onDestroy() {
        // running is cleared first so both loops leave at their next check. Only playback is
        // interrupted, since it may be sleeping; capture ends after its current read returns.
        running = false
        playback?.interrupt()
        // Each join waits at most 500 ms, so onDestroy can return while a thread is still
        // releasing its audio object.
        capture?.join(500)
        playback?.join(500)
        capture = null
        playback = null
        super.onDestroy()
    }
}
