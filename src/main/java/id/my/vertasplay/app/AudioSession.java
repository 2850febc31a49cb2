/*
 * Runs two-way room voice on two audio-priority threads that the constructor starts. The capture
 * thread reads 960-sample mono frames at 48 kHz, runs them through VoiceDsp, encodes them as Opus
 * and hands each packet to Sender. incoming() queues packets in a per-source playout buffer. Every
 * 20 ms the mixer thread takes one packet per peer, decodes it, scales it by the packet's gain,
 * sums the peers and writes the result to an AudioTrack. The synchronized state() and route()
 * methods change volatile flags that both loops poll, and each generation bump makes the mixer
 * discard its player, decoders and DSP state.
 */
package id.my.vertasplay.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Mikrofon+AEC -> Opus 20ms; paket Opus -> jitter buffer -> decode -> mix -> output. */
final class AudioSession implements AutoCloseable {
  /**
   * audio receives each encoded frame on the capture thread. failure receives the message of any
   * exception that ends either loop while the session is still open.
   */
  interface Sender { void audio(byte[] payload) throws Exception; void failure(String message); }

  /**
   * Receive state for one source. sequence starts at -1 so the first packet is always accepted,
   * and decoder stays 0 until the mixer creates it. missing counts consecutive frames without a
   * packet, and edge holds the last gained output sample; both drive the fades.
   */
  private static final class Peer {
    final PlayoutBuffer<Wire.AudioPacket> packets = new PlayoutBuffer<>();
    final short[] pcm = new short[960];
    final Spectrum spectrum = new Spectrum();
    VoiceLevels.Meter meter;
    long sequence = -1, decoder;
    /**
     * Set at construction and on each accepted packet; the mixer drops the peer after 2500 ms
     * without one.
     */
    volatile long last = SystemClock.elapsedRealtime();
    int missing;
    short edge;
  }

  private final Sender sender;
  private final AudioManager manager;
  private final VoiceDsp dsp = new VoiceDsp();
  /**
   * Keyed by packet source. incoming() adds entries on its caller's thread, while the mixer
   * iterates and removes them.
   */
  private final ConcurrentHashMap<Integer, Peer> peers = new ConcurrentHashMap<>();
  private final Thread capture, mixer;
  /** Setiap perubahan bound/route menaikkan generasi agar player, decoder, dan DSP lama direset. */
  private volatile int generation;
  private volatile AudioRecord recorder;
  private volatile AudioTrack player;
  private volatile boolean open = true, bound, muted, deafened;
  private volatile boolean focus = true;
  /**
   * Read on every capture frame and passed to dsp.capture, so a change takes effect at the next 20
   * ms frame.
   */
  volatile int gain = 100, strength = 35;
  volatile boolean noise = true, speaker = true;
  private AudioFocusRequest focusRequest;
  /**
   * Only touched under the instance lock, through state(), route() and the synchronized block in
   * close().
   */
  private boolean acquired;
  private int previousMode;
  /**
   * Each loop gives up after more than 8 errors; a counter resets after every 256 frames sent or
   * written.
   */
  private int micErrors, outErrors;

  AudioSession(Context context, Sender sender) {
    this.sender = sender;
    manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    previousMode = manager.getMode();
    capture = new Thread(this::captureLoop, "Vertas-mic");
    mixer = new Thread(this::mixLoop, "Vertas-playback");
    capture.start(); mixer.start();
  }

  /**
   * Only entering or leaving a room bumps generation and takes or gives up focus; changing mute or
   * deafen alone does not reset the mixer.
   */
  synchronized void state(boolean inRoom, boolean micMuted, boolean deaf) {
    boolean roomChanged = bound != inRoom;
    bound = inRoom; muted = micMuted; deafened = deaf;
    if (roomChanged) { generation++; if (inRoom) acquireFocus(); else releaseFocus(); }
    updateMediaFocus();
  }

  synchronized void route(boolean loudspeaker) {
    if (speaker == loudspeaker) return;
    // Focus is released under the old route before speaker changes, so the release undoes what
    // that route set up. The generation bump makes the mixer rebuild its AudioTrack with the
    // matching usage.
    if (acquired) { releaseFocus(); speaker = loudspeaker; acquireFocus(); generation++; }
    else speaker = loudspeaker;
  }

  private void acquireFocus() {
    if (acquired) return;
    // In loudspeaker mode no focus request is made and the audio mode is left alone; focus is
    // instead derived from the current mode by updateMediaFocus.
    if (speaker) {
      focusRequest = null; acquired = true; updateMediaFocus(); return;
    }
    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener(change -> {
          // Any change other than a full gain, including a transient loss, pauses capture and
          // playback until gain returns.
          if (!speaker) focus = change == AudioManager.AUDIOFOCUS_GAIN;
        })
        .build();
    focus = manager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    // The current mode is saved just before switching so releaseFocus can restore it.
    previousMode = manager.getMode();
    manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    manager.setSpeakerphoneOn(false);
    acquired = true;
  }

  private void releaseFocus() {
    if (!acquired) return;
    if (!speaker) {
      if (focusRequest != null) manager.abandonAudioFocusRequest(focusRequest);
      manager.setSpeakerphoneOn(false);
      // The saved mode is restored only while the device is still in communication mode, so a mode
      // changed since then is left as it is.
      if (manager.getMode() == AudioManager.MODE_IN_COMMUNICATION) manager.setMode(previousMode);
    }
    acquired = false; focusRequest = null;
  }

  private void updateMediaFocus() {
    // Example: if MODE_IN_CALL is active, focus becomes false, which pauses both loops.
    if (speaker && bound && acquired) focus = manager.getMode() == AudioManager.MODE_NORMAL;
  }

  void incoming(byte[] payload) throws Exception {
    // The packet is dropped without being parsed when not in a room, when deafened, or when
    // closed.
    if (!bound || deafened || !open) return;
    Wire.AudioPacket packet = new Wire.AudioPacket(payload);
    receivedPackets++;
    Peer peer = peers.get(packet.source);
    if (peer == null) {
      // At most 32 sources are kept. A packet from a new source beyond that is dropped until the
      // mixer times out an existing peer.
      if (peers.size() >= 32) return;
      peer = new Peer(); peer.meter = VoiceLevels.remote(packet.source);
      // If another thread registered this source first, its peer is kept and the newly created one
      // is discarded.
      Peer old = peers.putIfAbsent(packet.source, peer);
      if (old != null) peer = old;
    }
    synchronized (peer) {
      // Packets that Wire.newer does not rank after the last accepted sequence are dropped.
      if (peer.sequence < 0 || Wire.newer(packet.sequence, peer.sequence)) {
        peer.sequence = packet.sequence;
        peer.last = SystemClock.elapsedRealtime();
        // Uses the same nanoTime clock that the mixer passes to poll.
        peer.packets.offer(packet, System.nanoTime());
      }
    }
  }

  private void captureLoop() {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
    long encoder = 0, sequence = 0; int buffered = 0;
    short[] pcm = new short[960];
    Spectrum spectrum = new Spectrum();
    AcousticEchoCanceler aec = null; boolean reading = false;
    try {
      encoder = OpusCodec.encoderCreate();
      if (encoder == 0) throw new IllegalStateException("Opus encoder initialization failed");
      while (open) {
        if (!bound || muted || !focus) {
          // While idle the recorder is only stopped, not released, so resuming needs just
          // startRecording.
          if (reading) { stopRecorder(); reading = false; }
          Thread.sleep(40); continue;
        }
        if (recorder == null) {
          // The buffer holds at least 7680 bytes, which is 3840 16-bit samples: 80 ms at 48 kHz,
          // or four frames.
          AudioRecord record = new AudioRecord.Builder()
              .setAudioSource(MediaRecorder.AudioSource.MIC)
              .setAudioFormat(new AudioFormat.Builder()
                  .setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                  .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
              .setBufferSizeInBytes(Math.max(AudioRecord.getMinBufferSize(48000,
                  AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                  7680)).build();
          if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            if (++micErrors > 8) throw new IllegalStateException("Microphone could not be initialized");
            Thread.sleep(500); continue;
          }
          recorder = record;
          try {
            if (AcousticEchoCanceler.isAvailable()) {
              aec = AcousticEchoCanceler.create(recorder.getAudioSessionId());
              if (aec != null) aec.setEnabled(true);
            }
          }
          catch (RuntimeException ignored) { if (aec != null) aec.release(); aec = null; }
        }
        if (!reading) { recorder.startRecording(); reading = true; }
        while (open && bound && !muted && focus && buffered < 960) {
          // Short reads accumulate at offset buffered until 960 samples, 20 ms, are collected.
          int read = recorder.read(pcm, buffered, 960 - buffered, AudioRecord.READ_BLOCKING);
          if (read < 0) {
            // A failed read while muting, leaving the room or closing ends the frame without
            // counting as an error.
            if (muted || !bound || !open) break;
            if (++micErrors > 8) throw new IllegalStateException("Microphone read error " + read);
            // Otherwise the recorder and echo canceller are released, so the next pass builds
            // fresh ones after a 300 ms pause.
            stopRecorder(); reading = false;
            if (recorder != null) { recorder.release(); recorder = null; }
            if (aec != null) { aec.release(); aec = null; }
            Thread.sleep(300); break;
          }
          if (read == 0) { Thread.sleep(2); continue; }
          buffered += read;
        }
        // A partial frame left behind by a state change or an error is discarded rather than
        // carried into the next frame.
        if (buffered != 960) { buffered = 0; continue; }
        buffered = 0;
        if (!open || !bound || muted || !focus) continue;
        int level = dsp.capture(pcm, gain, noise, strength, speaker, System.nanoTime());
        spectrum.analyze(pcm, VoiceLevels.SELF.bands); VoiceLevels.SELF.at = SystemClock.elapsedRealtime();
        byte[] opus = OpusCodec.encode(encoder, pcm);
        // Frames whose encoded size or sample count differ from the Wire constants are counted as
        // skipped and not sent.
        if (opus == null || opus.length != Wire.CODEC_BYTES ||
            Wire.samples(opus) != Wire.SAMPLES) { skippedPackets++; continue; }
        // Re-check immediately before sending: state may have changed during encoding.
        if (open && bound && !muted && focus) {
          // sequence advances only for frames actually sent, so the numbers stay contiguous.
          sender.audio(Wire.audio(sequence++, level, opus));
          transmittedPackets++;
          // The mask is zero at 256, 512 and so on, which resets the error count.
          if ((transmittedPackets & 0xffL) == 0) micErrors = 0;
        }
      }
    } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    catch (Exception | LinkageError e) { if (open) sender.failure(e.getMessage()); }
    finally {
      stopRecorder();
      if (recorder != null) { recorder.release(); recorder = null; }
      if (aec != null) aec.release();
      if (encoder != 0) OpusCodec.encoderDestroy(encoder);
    }
  }

  private void stopRecorder() { try { if (recorder != null) recorder.stop(); } catch (RuntimeException ignored) {} }
  private void clearPeers() {
    for (Peer peer : peers.values()) if (peer.decoder != 0) {
      OpusCodec.decoderDestroy(peer.decoder); peer.decoder = 0;
    }
    peers.clear();
  }
  private void resetPlayer() {
    AudioTrack old = player; player = null;
    if (old != null) { try { old.pause(); old.flush(); } catch (RuntimeException ignored) {} old.release(); }
  }

  private void mixLoop() {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
    boolean playing = false; int seenGeneration = generation;
    int[] mixed = new int[960]; short[] out = new short[960];
    try {
      while (open) {
        if (seenGeneration != generation) {
          // Whenever generation changes, the player, decoders and DSP state are dropped so no old
          // route or room state carries over.
          resetPlayer(); clearPeers(); dsp.reset(); playing = false;
          seenGeneration = generation;
        }
        if (!bound || deafened || !focus) {
          if (playing && player != null) { player.pause(); player.flush(); playing = false; }
          // Peers are cleared while idle, so playout restarts from empty buffers.
          clearPeers(); Thread.sleep(40); continue;
        }
        if (player == null) {
          AudioTrack track = new AudioTrack.Builder()
              .setAudioAttributes(new AudioAttributes.Builder()
                  .setUsage(speaker ? AudioAttributes.USAGE_GAME : AudioAttributes.USAGE_VOICE_COMMUNICATION)
                  .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
              .setAudioFormat(new AudioFormat.Builder().setSampleRate(48000)
                  .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                  .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
              .setBufferSizeInBytes(Math.max(AudioTrack.getMinBufferSize(48000,
                  AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                  7680))
              .setTransferMode(AudioTrack.MODE_STREAM)
              .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
          if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            if (++outErrors > 8) throw new IllegalStateException("Audio output could not be initialized");
            Thread.sleep(500); continue;
          }
          player = track;
        }
        if (!playing) { player.play(); playing = true; }
        long frameStart = System.nanoTime(); long now = SystemClock.elapsedRealtime();
        Arrays.fill(mixed, 0);
        for (Map.Entry<Integer, Peer> entry : peers.entrySet()) {
          Peer peer = entry.getValue();
          // 2500 ms after a peer's last accepted packet, it is dropped.
          if (now - peer.last > 2500) {
            // Remove only the exact object inspected above. If the same speaker has already
            // reconnected, its newer peer must survive and this stale decoder must be released once.
            if (peers.remove(entry.getKey(), peer) && peer.decoder != 0)
              OpusCodec.decoderDestroy(peer.decoder);
            continue;
          }
          // null means no packet is due for this frame.
          Wire.AudioPacket packet = peer.packets.poll(frameStart);
          if (packet == null) {
            peer.missing++;
            // On the first missed frame only, the last output sample ramps to zero over 96
            // samples, which is 2 ms. For example, an edge of 1000 adds 1000 at i=0 and 500 at
            // i=48. Later misses add nothing because edge is then 0.
            if (peer.missing == 1) for (int i = 0; i < 96; i++)
              mixed[i] += (int) (peer.edge * (1.0 - i / 96.0));
            peer.edge = 0; continue;
          }
          if (peer.decoder == 0) peer.decoder = OpusCodec.decoderCreate();
          if (peer.decoder == 0) throw new IllegalStateException("Opus decoder initialization failed");
          int decoded = OpusCodec.decode(peer.decoder, packet.codec, peer.pcm);
          // A decode that does not yield exactly 960 samples is skipped, leaving missing and edge
          // unchanged.
          if (decoded != Wire.SAMPLES) continue;
          decodedPackets++;
          if (peer.meter != null) { peer.spectrum.analyze(peer.pcm, peer.meter.bands); peer.meter.at = now; }
          for (int i = 0; i < decoded; i++) {
            decodedEnergy += (double)peer.pcm[i] * peer.pcm[i];
            // packet.gain is clamped to 0..32767, where 32767 is unity. For example, a sample of
            // 1000 at gain 16384 becomes 500.
            int gain = Math.max(0, Math.min(32767, packet.gain));
            int value = (int) ((long) peer.pcm[i] * gain / 32767);
            // Because a miss sets edge to 0, this is a fade-in over 64 samples after a gap; at
            // i=32 the sample is half its value.
            if (peer.missing > 0 && i < 64) value = (int)
                (peer.edge * (1.0 - i / 64.0) +
                        value * i / 64.0);
            mixed[i] += value;
          }
          peer.missing = 0;
          // Stores the last sample with the same gain applied, for the fade-out on the next miss.
          peer.edge = (short) ((long) peer.pcm[959] * Math.max(0, Math.min(32767, packet.gain)) / 32767);
        }
        dsp.render(mixed, out, speaker, frameStart);
        int written = 0;
        while (open && bound && !deafened && focus && written < out.length) {
          int accepted = player.write(out, written, out.length - written, AudioTrack.WRITE_BLOCKING);
          if (accepted < 0) {
            if (++outErrors > 8) throw new IllegalStateException("Audio playback error " + accepted);
            resetPlayer(); playing = false; break;
          }
          // If zero samples are accepted, the rest of this frame is dropped instead of retried.
          if (accepted == 0) break;
          written += accepted;
        }
        if (written == out.length) {
          writtenPackets++;
          if ((writtenPackets & 0xffL) == 0) outErrors = 0;
        }
        // Paces the loop at 20 ms per frame. For example, if a frame took 3 ms, the loop sleeps 17
        // ms.
        long remaining = 20_000_000L - (System.nanoTime() - frameStart);
        if (remaining > 0) Thread.sleep(remaining / 1_000_000L, (int) (remaining % 1_000_000L));
      }
    } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    catch (Exception | LinkageError e) { if (open) sender.failure(e.getMessage()); }
    finally { resetPlayer(); clearPeers(); }
  }

  @Override public void close() {
    // Clearing open and bumping generation makes both loops exit. stopRecorder and the interrupts
    // wake blocking reads and sleeps. Each thread is joined for up to 1500 ms, except the calling
    // thread, which covers close() being called from one of the loops.
    open = false; generation++; VoiceLevels.clear(); stopRecorder(); capture.interrupt(); mixer.interrupt();
    synchronized (this) { releaseFocus(); }
    for (Thread thread : new Thread[]{ capture, mixer }) {
      if (thread != Thread.currentThread()) try { thread.join(1500); }
      catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }
  }
  /**
   * Statistics counters updated by incoming() and the two loops, for reading from outside the
   * class.
   */
  volatile long receivedPackets, transmittedPackets, decodedPackets, writtenPackets;
  volatile long skippedPackets;
  volatile double decodedEnergy;
}
