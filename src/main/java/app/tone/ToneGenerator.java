package app.tone;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Sine tone with a repeating ADSR envelope. Audio runs on its own thread started by start(). The
 * setters are not synchronized, so values may change while a buffer is being filled.
 */
public class ToneGenerator {
	private int sampleRate;
	private double phase, volume;
	private double frequency;
	private double glideTime;
	private double targetFrequency;
	private double frequencyStep;
	
	private double cycleScale; // number of envelope cycles per second
	private double decayFactor; // note duration relative to the envelope cycle
	
	/*
	 *  ADSR envelope
	 */
	private double attackLength; // fraction of the note duration spent ramping up to full amplitude
	private double fadeLength; // fraction of the note duration spent falling from full amplitude to sustainLevel
	private double sustainLength; // fraction of the note duration held at sustainLevel
	private double sustainLevel; // amplitude held during the sustain phase

	private double attackTime; // duration in seconds to ramp back to full volume once deactivated
	private double envelopeStep;
	private double envelopeLevel;
	
	private long sampleIndex;
	/**
	 * Volatile because the setters run on the caller's thread while fillBuffer reads these flags
	 * on the playback thread.
	 */
	private volatile boolean active;
	private volatile boolean running;
	private Thread thread;

	public ToneGenerator()
	{	
		reset();
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setVolume(double volume) {
		this.volume = volume;
	}
	
	
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	
	/**
	 * Switching on restarts the envelope cycle at full level. Switching off recomputes the
	 * per-sample rise rate from attackTime and the current sampleRate. Setting the same state
	 * again does nothing.
	 */
	public void setActive(boolean active) {
		synchronized (this) {
			if(this.active != active) {
				if(active) {
					sampleIndex = 0;
					envelopeLevel = 1.0;
				} else {
					
					// calculate step rate
					envelopeStep = 1.0 / (attackTime * sampleRate);
				}
				
				this.active = active;
			}
		}
	}

	/**
	 * active is read once per call, so a toggle takes effect at the next buffer. If running turns
	 * false mid-buffer, the remaining entries keep their previous contents.
	 */
	protected void fillBuffer(short[] buffer, int size) {
		
		// when in an active state, perform envelope logic while populating the buffer
		
		int attackEndIndex = 0;
		int fadeEndIndex = 0;
		int sustainEndIndex = 0;
		
		double attackIntegrationStep = 0;
		double fadeIntegrationStep = 0;
		double decayIntegrationStep = 0;

		// triggered
		boolean doADSREnvelope = active;
		
		// Defaults: 22050 / 10 = 2205 samples per cycle, and durationSize = (int)(2205 * 0.94) =
		// 2072.
		int cycleSize = (int)(sampleRate / cycleScale); // samples per envelope cycle
		int durationSize = (int)(cycleSize * decayFactor);
		
		// when inactive, ramp the envelope back up to full volume
		
		double damping = envelopeStep;

		//
		// ADSR Envelope
		//
		
		if(doADSREnvelope) {

			// Defaults: attack ends at 207, fall ends at 414, and sustain ends at 1657, all within
			// durationSize 2072.
			attackEndIndex = (int)(durationSize * attackLength);
			
			fadeEndIndex = (int)(durationSize * (attackLength + fadeLength));
			
			sustainEndIndex = (int)(durationSize * (attackLength + fadeLength + sustainLength));
			
			// integration steps
			attackIntegrationStep = 1.0 / attackEndIndex;
			// Negative slope, because sustainLevel is below 1: (0.9 - 1) / 207 per sample with the
			// defaults.
			fadeIntegrationStep = (sustainLevel - 1.0) / (fadeEndIndex - attackEndIndex);
			// The denominator is negative, so this ramps down. With the defaults, 0.9 / -415
			// reaches 0 at about durationSize.
			decayIntegrationStep = sustainLevel / (sustainEndIndex - durationSize);
		}
		
		double step = 2.0 * Math.PI * frequency / sampleRate;
		
		for(int i = 0; i < size && running; i++) {
			
			double out;
			if(doADSREnvelope) {
				
				if(sampleIndex > durationSize) { // when the note has ended stay silent until the cycle restarts
						envelopeLevel = 0.0;
				}
				else // attack, fall to sustain level, hold, then release
				{
					if(sampleIndex < attackEndIndex)
					{
						envelopeLevel += attackIntegrationStep;
					}
					else
					if(sampleIndex < fadeEndIndex)
					{
						envelopeLevel += fadeIntegrationStep;
					}
					else
					if(sampleIndex >= sustainEndIndex)
					{
						envelopeLevel += decayIntegrationStep;
					}
				
					// limit
					if(envelopeLevel < 0) {
						envelopeLevel = 0.0;
					}
					if(envelopeLevel > 1) {
						envelopeLevel = 1.0;
					}
				}
				out = volume * envelopeLevel;

				// roll index over at the end of the cycle
				sampleIndex++;
				// Wrapping at cycleSize repeats the note cycleScale times per second.
				if(sampleIndex >= cycleSize) {
					sampleIndex -= cycleSize;
				}
				
			} else {
				
				// inactive: ramp the envelope back up to full volume
				
				if(Math.abs(1 - envelopeLevel) > damping) {
										
					envelopeLevel += damping;
					out = volume * envelopeLevel;
				} else {
					out = volume;
				}
			}
			
			// volume must stay within [0, 1]. Otherwise the product exceeds the short range and
			// the narrowing cast wraps.
			buffer[i] = (short)(Math.sin(phase) * out * Short.MAX_VALUE);
			
			// increase phase
			phase += step;
			// Keeping phase within one period stops it growing without bound and losing precision
			// in sin.
			if(phase > 2.0 * Math.PI) {
				phase -= 2.0 * Math.PI;
			}
			
			// handle glide
			if(frequencyStep != 0) {
				
				// If the frequency has passed the target, the step direction is reversed so it
				// moves back toward the target.
				if(frequencyStep < 0) {
					if(frequency <= targetFrequency) {
						frequencyStep = -frequencyStep;
					}
				} else {
					if(frequency >= targetFrequency) {
						frequencyStep = -frequencyStep;
					}
				}
			}
			
			if(glideTime > 0) {
				
				frequency += frequencyStep;
				if(Math.abs(frequency - targetFrequency) < frequencyStep) {
					frequency = targetFrequency;
					frequencyStep = 0;
				}
			} else {
				// With no glide time, frequency changes take effect on the next sample.
				frequency = targetFrequency;
			}
			
			// recalculate phase step
			step = 2.0 * Math.PI * frequency / sampleRate;
		}
	}

	/**
	 * setFrequency runs before frequency is set to 110, so its glide step is computed from the
	 * previous frequency.
	 */
	public void reset() {
		
		synchronized (this) {
		
			// general
			setSampleRate(22050);
			// Glide time must be set before setFrequency, which divides by sampleRate * glideTime.
			setGlideTime(0.05);
			setFrequency(220.0);
			setVolume(0.5);
	        
			// state
	        phase = 0;
	        frequency = 110;
	        
	        // envelope:
	        // 0 - Attack, 1 - Fade (optional), 2 - Sustain, 3 - Decay
	
	        envelopeLevel = 1.0;
	
	        cycleScale = 10.0; // number of envelope cycles per second
	        decayFactor = 0.94; // relative to cycle size, this is how long it takes the note to decay
	        
	        attackLength = 0.1;
	        fadeLength = 0.1;
	        sustainLength = 0.6;
	        sustainLevel = 0.9;
	        attackTime = 0.1;
	        
	        // calculate step rate
			envelopeStep = 1.0 / (attackTime * sampleRate);
			
			setActive(false);
		}
	}

	public void setFrequency(double frequency){
		
		this.targetFrequency = frequency;
		frequencyStep = (targetFrequency - this.frequency) / (sampleRate * glideTime);
	}

	/**
	 * Any running playback thread is stopped and joined first, so only one AudioTrack is ever
	 * active.
	 */
	public synchronized void start(){
		
		stop();
		
		// Set before the thread starts, so a stop() that comes first is not undone by it
		running = true;
	    thread = new Thread() {
	      @Override
	      public void run() {
	        setPriority(Thread.MAX_PRIORITY);
	        int minSize = AudioTrack.getMinBufferSize(getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
	        AudioTrack audio = new AudioTrack(AudioManager.STREAM_MUSIC, getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);

	        short[] buffer = new short[minSize];
	        // At most 480 samples per write, about 22 ms at 22050 Hz, to keep parameter changes
	        // responsive.
	        int writeSize = Math.min(480, minSize);
	        fillBuffer(buffer, writeSize);
	        
	        int written = audio.write(buffer, 0, writeSize); // prime buffer
	        audio.play();
	        while(running) {
	        	// The previous write was partial, so the rest of the same buffer is written before
	        	// refilling it.
	        	if(written != writeSize)
	        	{
	        		Log.v("TGen", String.format("Not all samples written (%d/%d)", written, writeSize));
	        		written = audio.write(buffer, written, writeSize - written);
	        	}
	        	fillBuffer(buffer, writeSize);
	        	if(running) {
	        		written = audio.write(buffer, 0, writeSize);
	        	}
	        }
	        audio.stop();
	        audio.release();
	      }
	    };
	    thread.start();
	  }
	
	public void setGlideTime(double glideTime){

		this.glideTime = glideTime;
	}

	/**
	 * This method joins the playback thread, so it must not be called from that thread, which
	 * would wait on itself.
	 */
	public synchronized void stop(){

	    running = false;
	    if (thread != null) {
	      try {
	        thread.join();
	      } catch (InterruptedException e) {
	        e.printStackTrace();
	      }
	      thread = null;
	    }
	}
}
