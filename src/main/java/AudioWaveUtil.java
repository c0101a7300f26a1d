import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class AudioWaveUtil
{
	/**
	 * Converts an integer signal to its spectrum magnitudes.
	 * The input signal is normalized by its peak before the transform.
	 * @param FFTIn Signal to convert
	 * @return Spectrum
	 */
	public final double[] spectrumFromInts(int[] FFTIn, boolean normalize, boolean applyHann)
	{
		int maxFFT = 0;
		// The peak is kept by WaveformView.maxAbs; an all-zero signal leaves d at 0, so every
		// sample becomes NaN.
		for (int i=0;i<FFTIn.length;i++) maxFFT = WaveformView.maxAbs(FFTIn[i], maxFFT);
		// calculate FFT 
		// normalize input and convert to double[] format
		double d = (maxFFT >= 0 ? maxFFT : -maxFFT);//normalize |fftIn|
		double[] fftInD = new double[FFTIn.length];
		for (int i=0;i<FFTIn.length;i++) fftInD[i] = FFTIn[i] / d;
		// The normalize argument is not forwarded; the spectrum is always scaled so its largest
		// bin is 1.
		return dftMagnitudes(fftInD, true, applyHann);
	}

	/**
	 * Computes the DFT for real signals
	 * @param in Input signal
	 * @return Spectrum magnitudes
	 */
	public final double[] dftMagnitudes(double[] in, boolean normalize, boolean applyHann)
	{
		int N = in.length;
		//bin magnitudes 
		double[] magnitudes = new double[N/2];
		//calculate magnitudes
		double maxMag = 0;
		// Plain O(N²) DFT; bins 1..N/2 are computed and stored at index i-1, so the DC bin is
		// dropped and the last entry is the Nyquist bin.
		double TWOPI_N =2.0*Math.PI/N;
		// hannWindow works in place, so the caller's array is changed when applyHann is set.
		if (applyHann) in = hannWindow(in);
		for (int i=1;i<=N/2;i++)
		{//DFT
			double real = 0f;
			double imag = 0f;
			for (int n=0;n<N;n++)
			{
				real += in[n] * Math.cos(TWOPI_N*i*n);
				imag += in[n] * Math.sin(TWOPI_N*i*n);
			}
			double mag = Math.sqrt(real*real + imag*imag);
			if (mag > maxMag) maxMag = mag;
			magnitudes[i-1] = mag;
		}
		//Normalize magnitudes
		if (normalize)
		{
			// An all-zero input gives maxMag 0 and fills the result with NaN; an input shorter
			// than 2 gives an empty array.
			final double mFactor = 1 / maxMag;
			for (int i=0;i<magnitudes.length;i++) magnitudes[i] *= mFactor;
		}

		return magnitudes;
	}

	/**
	 * Resamples the input to 128 samples (nearest neighbour)
	 * @param in Table to resample
	 * @return resampled table
	 */
	public final static double[] resample128(double[] in, int phase)
	{
		final int newSize = 128;
		final double[] out = new double[newSize];
		// Output index i reads input index round(i * in.length / 128); e.g. 256 inputs map i=10 to
		// index 20. The phase argument is not used.
		final double stepDiff = (in.length / (double) out.length); 
		for (int i=0;i<out.length;i++)
		{
			final int inPtr =  (int)Math.round((i) * stepDiff);
			// Rounding can reach in.length for the last slots when shrinking less than 2:1, so
			// those fall back to 0.
			out[i] = (inPtr >= 0 && inPtr < in.length) ? in[inPtr] : 0;
		}
		return out;
	}

	/**
	 * Calculates time domain waveform from given spectrum.
	 * @param spect Spectrum as magnitudes
	 * @param length How many samples to synthesize
	 * @return Waveform
	 */
	public final double[] synthesizeWave(double[] spect, int length, int phase, double stretch, double cMethod, double soften)
	{
		//bin magnitudes
		double[] wave = new double[length];
		Arrays.fill(wave, 0);
		//Spreader
		double spreader = (stretch == 0) ? 1 : (stretch * 0.1);
		//calculate waveshape
		for (int n=0;n<spect.length;n++)
		{
			// Harmonic n+1 completes n+1 cycles over the buffer when spreader is 1; stretch 20
			// gives spreader 2 and doubles every frequency.
			final double TWOPI = (2.0*Math.PI) * ((double) (n+1) / (double) (wave.length)) * spreader;
			for (int j=0;j<wave.length;j++) wave[j] += spect[n] * Math.sin(TWOPI*j);
		}
		// Folding and saturation both change wave in place before the peak is measured.
		double[] aw = foldWaveshape(wave, cMethod);
		aw = softSaturate(aw, soften);
		double maxV = 0;
		for (int i=0;i<aw.length;i++)
		{
			if (aw[i] > maxV) maxV = aw[i];
			else if (aw[i] < -maxV) maxV = -aw[i];
		}
		// The output is scaled to a peak of 1; an all-zero spectrum gives maxV 0 and the result is
		// NaN.
		final double mFactor = 1 / maxV;
		for (int i=0;i<aw.length;i++) aw[i] *= mFactor;
		return aw;
	}

	/**
	 * Shapes the spectrum of a waveform with a morph table.
	 * @param src Source waveform
	 * @param m Morph table applied to the spectrum
	 * @param factor Amount of morphing (0-1)
	 * @return normalized morphed waveform
	 */
	public final double[] morphWithTable(double[] src, double[] m, double factor)
	{
		double[] morphed = new double[src.length];
		double[] spect = dftMagnitudes(src,false,false);
		// SC steps through m at the same rate as through src, so only the first half of m is read
		// for the src.length/2 bins.
		final double SC = (double) m.length / (double) src.length;//SC : (scaled) counter
		double mixCtr = 0;
		double mixed = 0;
		double scFactor = factor;
		double notMixed = 1 - scFactor;
		for (int i=0;i<spect.length;i++)
		{
			// Rounding mixCtr must stay below m.length; this holds while m.length is not much
			// smaller than src.length.
			final double mj = m[(int)Math.round(mixCtr)];
			{
				// factor 0 leaves each bin unchanged, factor 1 multiplies it by the table value.
				mixed = notMixed + scFactor*mj;
			}
			morphed[i] = spect[i] * mixed;
			mixCtr += SC;
		}
		// The magnitudes are synthesized as sines of length src.length with no stretch, folding or
		// saturation, so the source phases are lost.
		morphed = synthesizeWave(morphed, morphed.length, 0, 0,0,0);
		double maxV = 0;
		for (int i=0;i<morphed.length;i++)
		{
			if (morphed[i] > maxV) maxV = morphed[i];
			else if (morphed[i] < -maxV) maxV = -morphed[i];
		}
		final double mFactor = 1 / maxV;
		for (int i=0;i<morphed.length;i++) morphed[i] *= mFactor;
		return morphed;
	}

	/**
	 * Folds the waveshape in place; values above a threshold are bent towards 1.
	 * @param in Waveform
	 * @param cMethod Drive amount, 0 disables the shaping
	 * @return the shaped waveform
	 */
	public static double[] foldWaveshape(double[] in, double cMethod)
	{
		if (cMethod > 0)
		{
			for (int i=0;i<in.length;i++)
			{
				double sign = (in[i] >= 0) ? 1 : -1;
				// The magnitude is driven by cMethod * 4; the sign is restored afterwards so the
				// curve is symmetric.
				double inVS = in[i] * sign * cMethod * 4;
				// Below the threshold the value passes linearly; above it, 1 - 1/(x +
				// 0.45756924)^7 keeps the result below 1.
				inVS = (inVS > 0.8177304) ? 1 - (1 / ( Math.pow(inVS + 0.45756924, 7) )) : inVS;
				in[i] = sign * inVS;
			}
		}
		return in;
	}

	/**
	 * Blends the waveform in place with a steep saturation curve.
	 * @param in Waveform
	 * @param cMethod Blend amount (0-1), 0 disables the saturation
	 * @return the saturated waveform
	 */
	public static double[] softSaturate(double[] in, double cMethod)
	{
		if (cMethod > 0)
		{
			for (int i=0;i<in.length;i++)
			{
				// (2^(32x) - 1)/(2^(32x) + 1) is tanh(16·ln2·x), a near hard clip; for large |x|
				// ex overflows to infinity and outM becomes NaN.
				final double ex = Math.pow(2,32*in[i]);
				final double outM = (ex - 1) / (ex + 1);
				in[i] = (in[i] * (1 - cMethod)) + outM * cMethod;
			}
		}
		return in;
	}

	/**
	 * Applies a Hann window in place.
	 * @param in Signal
	 * @return the windowed signal
	 */
	public static double[] hannWindow(double[] in)
	{
		int N = in.length;
		// Denominator N-1 makes the window 0 at both ends; a one-sample signal divides by zero.
		double tpN = 2 * Math.PI / (N-1);
		for (int i=0;i<in.length;i++) in[i] *= 0.5 * (1 - Math.cos(tpN * i));
		return in;
	}

	/**
	 * Checks whether the given audio file uses 24 bit samples.
	 * @param fn File name
	 * @return true for 24 bit files
	 */
	public static boolean is24BitFile(String fn)
	{
		try
		{
			File fileIn = new File(fn);
			AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(fileIn);
	
		      // Obtain audio format of the file
		        AudioFormat audioFormat = audioInputStream.getFormat();
		        int bsize = audioFormat.getSampleSizeInBits();
				// Only the sample size is checked.
				audioInputStream.close();
				return bsize == 24;
			      
		}
		catch (UnsupportedAudioFileException e)
		{
			ShruthiWaveGen.log("Failed on check for 24 Bit(" + fn + ") due to "+e.toString());
		}
		catch (IOException e)
		{
			ShruthiWaveGen.log("Failed on check for 24 Bit(" + fn + ") due to " + e.toString());
		}
		return false;
	}

	public static byte[] loadAudioFile(String fn, boolean autoTrim, int channelHandling)
	{
		try{
		      // Open a sound file; get an audio input stream from it.
		        File fileIn = new File(fn);
		        AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(fileIn);
		      //Get terms of the audio sample
		        int bLength = audioInputStream.available();
		        long sSize = audioInputStream.getFrameLength();

		      // Obtain audio format of the file
		        AudioFormat audioFormat = audioInputStream.getFormat();
		        int bsize = audioFormat.getSampleSizeInBits();
		        // Bytes per frame from total bytes over frames, e.g. 6 for 24 bit stereo; a zero
		        // frame length causes division by zero.
		        int frameSize = (int) (bLength/sSize);// bytes per frame

		        
		        byte[] retByteA = new byte[bLength];

		      //Read the audio data
		        int rc;
		        if (bsize > 24)
		        {
					ShruthiWaveGen.log("could not load "+ fn +"! Unsupported file format (bit depth > 24 Bit)." );
					audioInputStream.close();
					return null;
		        }
		        if (audioInputStream.getFormat().isBigEndian())
		        {
					ShruthiWaveGen.log("could not load "+ fn +"! Unsupported file format (big endian)." );
					audioInputStream.close();
					return null;
		        }
		        // A single read call may return fewer bytes; a short read is only logged and the
		        // rest stays zero.
		        rc = audioInputStream.read(retByteA);
		        audioInputStream.close();
		        if (rc != (bLength)) ShruthiWaveGen.log("Failed to read whole file: only " +rc+ " of " +(bLength)+" have been read!");

		        if (autoTrim)
		        {
			        // re-format to 16 Bit mono
		        	byte[] trimmed;	// stereo interleaved input is trimmed to mono
		        	// The trimmed output is always two bytes per frame (16 bit mono).
		        	int newSize = (int) (sSize << 1);
			    	  if (frameSize == 3 && bsize == 24)// 24bit mono
			          {
						  byte[] retByteAO = new byte[newSize];
						  int tC = 0;
						  int t2C = 0;
						  for (int i=0;i<sSize;i++)
						  {
							  // Skipping the low byte of each 24 bit sample keeps the upper 16
							  // bits.
							  t2C++;
							  retByteAO[tC++] = retByteA[t2C++];
							  retByteAO[tC++] = retByteA[t2C++];
						  }
			    		  trimmed = retByteAO;
			          }
			    	  else if (frameSize == 6 && bsize == 24)// 24bit stereo
			    	  {
						  byte[] retByteAO = new byte[newSize];
						  int tC = 0;
						  int t2C = 0;
						  int sum;
						  for (int i=0;i<sSize;i++)
						  {
							  // channelHandling 1 takes the right channel, 2 averages both
							  // channels, anything else takes the left channel.
							  switch (channelHandling)
							  {
							  case 1:
								  t2C+=4;
								  retByteAO[tC++] = retByteA[t2C++];
								  retByteAO[tC++] = retByteA[t2C++];
								  break;
							  case 2:
								  // Only the upper two bytes of each 24 bit channel are summed, so
								  // the average is a 16 bit value.
								  sum = (retByteA[t2C + 1] & 0xFF) | (retByteA[t2C + 2] << 8);
								  sum += (retByteA[t2C + 4] & 0xFF) | (retByteA[t2C + 5] << 8);
								  sum = (sum>>1);
								  retByteAO[tC++] = (byte) sum;
								  retByteAO[tC++] = (byte) (sum>>8);
								  t2C+=6;
								  break;
							  default:
								  t2C++;
								  retByteAO[tC++] = retByteA[t2C++];
								  retByteAO[tC++] = retByteA[t2C++];
								  t2C+=3;
								  break;
							  }
						  }
			    		  trimmed = retByteAO;
			          }
			    	  else if (frameSize == 4 && bsize == 16)// 16bit stereo
			    	  {
						  byte[] retByteAO = new byte[newSize];
						  int tC = 0;
						  int t2C = 0;
						  int sum;
						  for (int i=0;i<sSize;i++)
						  {
							  switch (channelHandling)
							  {
							  case 1:
								  t2C+=2;
								  retByteAO[tC++] = retByteA[t2C++];
								  retByteAO[tC++] = retByteA[t2C++];
								  break;
							  case 2:
								  sum = (retByteA[t2C] & 0xFF) | (retByteA[t2C + 1] << 8);
								  sum += (retByteA[t2C + 2] & 0xFF) | (retByteA[t2C + 3] << 8);
								  sum = (sum>>1);
								  retByteAO[tC++] = (byte) sum;
								  retByteAO[tC++] = (byte) (sum>>8);
								  t2C+=4;
								  break;
							  default:
								  retByteAO[tC++] = retByteA[t2C++];
								  retByteAO[tC++] = retByteA[t2C++];
								  t2C+=2;
								  break;
							  }
						  }
			    		  trimmed = retByteAO;
			          }
			    	  else if (bsize == 8)
			    	  {
			    		  trimmed = new byte[bLength];
			    		  // XOR with 0x80 turns unsigned 8 bit samples into signed ones; the
			    		  // length stays one byte per sample.
			    		  for (int i=0;i<bLength;i++) trimmed[i] = (byte)(retByteA[i] ^ 0xFFFFFF80);
			          }
			          else
			          {
			    		  trimmed = retByteA;
			          }

			    	  retByteA = trimmed;
					  if (retByteA.length < 128)
				      {
				    	  int size = retByteA.length;
						// Integer division repeats the data a whole number of times to just under
						// 128 bytes, e.g. 40 bytes become 120; this can split a multi-byte sample
						// only if the length is odd.
						int newBSize = 128 / size * size;
						ShruthiWaveGen.log("retByteA.length < minBufferByteSize : retByteA.length = " + retByteA.length + " / minBufferByteSize = 128" + " / newBSize = "+ newBSize);
				    	  byte[] repeated = new byte[newBSize];
				    	  for (int i=0;i<repeated.length;i++) repeated[i] = retByteA[i % retByteA.length];
				    	  retByteA = repeated;
				      }

		          }
		        else
		        {
			    	// Without trimming, the stereo data is reduced to mono at its original bit
			    	// depth.
			    	if (frameSize == 6 && bsize == 24)// 24bit file stereo
			    	{
				          byte[] retByteAO = new byte[(int) sSize*3];
				          int tC = 0;

				          switch (channelHandling)
				          {
				          case 2:
							int sum;
							int t2C = 0;
							for (int i=0;i<sSize;i++)
							{
								// Each 24 bit little endian sample is sign extended through its
								// top byte before the two channels are averaged.
								sum = (retByteA[t2C++] & 0xFF) | ((retByteA[t2C++] << 8) & 0xFF00)  | (retByteA[t2C++] << 16);
								sum += (retByteA[t2C++] & 0xFF) | ((retByteA[t2C++] << 8) & 0xFF00)  | (retByteA[t2C++] << 16);
								sum = (sum>>1);
								retByteAO[tC++] = (byte) sum;
								retByteAO[tC++] = (byte) (sum>>8);
								retByteAO[tC++] = (byte) (sum>>16);
							}
							break;
				          case 1:
							t2C = 0;
							for (int i=0;i<sSize;i++)
							{
								t2C+=3;
								retByteAO[tC++] = retByteA[t2C++];
								retByteAO[tC++] = retByteA[t2C++];
								retByteAO[tC++] = retByteA[t2C++];
							}
							break;
				          default:
							t2C = 0;
							for (int i=0;i<sSize;i++)
							{
								retByteAO[tC++] = retByteA[t2C++];
								retByteAO[tC++] = retByteA[t2C++];
								retByteAO[tC++] = retByteA[t2C++];
								t2C+=3;
							}
							break;
				          }
				          retByteA = retByteAO;
			    	}
			    	else if (frameSize == 4 && bsize == 16)// 16bit file stereo
			    	{
				          byte[] retByteAO = new byte[(int) sSize<<1];
				          int tC = 0;

				          switch (channelHandling)
				          {
				          case 2:
							int sum;
							int t2C = 0;
							for (int i=0;i<sSize;i++)
							{
								sum = (retByteA[t2C++] & 0xFF) | (retByteA[t2C++] << 8);
								sum += (retByteA[t2C++] & 0xFF) | (retByteA[t2C++] << 8);
								sum = (sum>>1);
								retByteAO[tC++] = (byte) sum;
								retByteAO[tC++] = (byte) (sum>>8);
							}
							break;
				          case 1:
							t2C = 0;
							for (int i=0;i<sSize;i++)
							{
								t2C+=2;
								retByteAO[tC++] = retByteA[t2C++];
								retByteAO[tC++] = retByteA[t2C++];
							}
							break;
				          default:
							t2C = 0;
							for (int i=0;i<sSize;i++)
							{
								retByteAO[tC++] = retByteA[t2C++];
								retByteAO[tC++] = retByteA[t2C++];
								t2C+=2;
							}
							break;
				          }
				          retByteA = retByteAO;
			    	} 
			        else if (bsize == 8)
			        {
			        	// 8 bit samples are unsigned; flip the sign bit
			        	byte[] retByteAO = new byte[retByteA.length];
			        	{
		    				for (int i=0;i<retByteA.length;i++) retByteAO[i] = (byte)(retByteA[i] ^ 0xFFFFFF80);
			        	}

				        retByteA = retByteAO;
			        }
		        }

		       return retByteA;

		    }
		    catch (UnsupportedAudioFileException e)
		    {
		    	ShruthiWaveGen.log("Failed on loadAudio("+ fn +") due to "+e.toString());
		    }
		    catch (IOException e)
		    { 
		      //Catch exception if any
		    	ShruthiWaveGen.log("Failed on loadAudio("+ fn +") due to "+e.toString());
		    }
		    return null;
	}

	/**
	 * Writes the samples as a mono 48 kHz WAVE file.
	 * @param fn File name
	 * @param samples Samples
	 * @param isMonoLoop unused
	 * @param is24Bit write 24 bit instead of 16 bit samples
	 * @return true if all samples have been written
	 */
	public static boolean saveAudioFile(String fn, int[] samples, boolean isMonoLoop, boolean is24Bit)
	{
	    try
	    {
	        File outputFile = new File(fn);

			float sampleRate = 48000;
	        int bitDepth = is24Bit ? 24 : 16;
		    int chans = 1;// single channel (mono)
		    boolean isSigned = true;
		    boolean isBigEndian = false; // little endian

			AudioFormat format = new AudioFormat(sampleRate, bitDepth, chans, isSigned, isBigEndian);

			AudioFileFormat fileFormat = new AudioFileFormat(AudioFileFormat.Type.WAVE, format, AudioSystem.NOT_SPECIFIED);

			// intsToBytes returns null for fewer than two samples; that case ends in the general
			// exception handler.
			byte[] bytes = intsToBytes(samples, is24Bit, false);
			ByteArrayInputStream monoStream = new ByteArrayInputStream(bytes); 
			// The length is given in frames, which equals samples for mono.
			AudioInputStream outputStream = new AudioInputStream(monoStream, format, samples.length);

		    int written;
		    try (FileOutputStream outputFileStream = new FileOutputStream(outputFile))
		    {
				written = AudioSystem.write(outputStream, AudioFileFormat.Type.WAVE, outputFileStream);
		    }
			// Success means the 44-byte WAVE header and every sample, as 3 bytes for 24 bit or 2
			// bytes for 16 bit, were written.
			return written == 44 + ((samples.length) * (is24Bit ? 3 : 2));
	    }
	    catch (IOException e)
	    {
	    	ShruthiWaveGen.log("Failed to saveAudio("+ fn +")!\n"+e.toString());
	    }
	    catch (Exception e)
	    {
	    	ShruthiWaveGen.log("Totally failed to saveAudio("+ fn +")!\n"+e.toString());
	    }
		return false;
	}

	public static int[] doubleToInt16(double[] flArr)
	{
		int[] fmtRetByteA = new int[flArr.length];
	    double fll = 1;
	    for (int c=0;c<flArr.length;c++)
	    {
	    	double v = flArr[c];
	    	if (v > fll) v = fll;
	    	else if (v < -fll) v = -fll;
	    	// Values are clamped to -1..1 first, so the result stays within -32767..32767.
	    	fmtRetByteA[c] = (int) (Math.round(v * 32767.0));
	    }
	    return fmtRetByteA;
	}

	public static byte[] doubleToBytes16(double[] flArr)
	{
		byte[] fmtRetByteA = new byte[flArr.length<<1];
	    int sh;
	    double fll = 1;
	    int ctr = 0;
	    for (int c=0;c<flArr.length;c++)
	    {
	    	double v = flArr[c];
	    	if (v > fll) v = fll;
	    	else if (v < -fll) v = -fll;
	    	// Little endian: low byte first, then high byte.
	    	sh = (int) (Math.round(v * 32767.0));
	    	fmtRetByteA[ctr++] = (byte) sh;
	    	fmtRetByteA[ctr++] = (byte) (sh >> 8);
	    }
	    return fmtRetByteA;
	}

	public static int[] bytesToInts(byte[] in, boolean is24Bit)
	{
	    // Null or fewer than two bytes gives null; a trailing partial sample is ignored.
	    if (in == null || in.length <= 1) return null;
		int[] ret = new int[in.length / (is24Bit ? 3 : 2)];
		int ptr = 0;
	    for (int i=0;i<ret.length;i++)
	    	{
	    	// The top byte is sign extended, the lower bytes are masked to unsigned.
	    	ret[i] = is24Bit ? 
	    				in[ptr+2] << 16 | (in[ptr+1] << 8 & 0xFF00) | (int) (in[ptr] & 0xFF) :
	    				in[ptr+1] << 8 | (int) (in[ptr] & 0xFF);
	    	ptr += is24Bit ? 3 : 2;
	    	}
		return ret;
	}

	public static byte[] upscale8BitBytes(byte[] in, boolean isMalformedSigned)
	{
	    if (in == null || in.length <= 1) return null;
		byte[] ret = new byte[in.length << 1];
		int ptr = 0;
	    for (int i=0;i<in.length;i++)
	    {
	    	ret[ptr++] = 0;
	    	// The input byte becomes the high byte of a 16 bit sample and the low byte is zero;
	    	// the sign bit flip turns unsigned into signed. isMalformedSigned is not used.
	    	ret[ptr++] = (byte) (in[i] ^ 0xFFFFFF80);
	    }
		return ret;
	}

	public static byte[] intsToBytes(int[] in, boolean is24Bit, boolean discardLowByte)
	{
	    if (in == null || in.length <= 1) return null;
		// With discardLowByte, 24 bit values are written as their upper 16 bits.
		byte[] ret = new byte[in.length * ((is24Bit && !discardLowByte) ? 3 : 2)];
		int ptr = 0;
	    for (int i=0;i<in.length;i++)
	    {
	    	if (is24Bit)
		    	if (discardLowByte)
		    	{
			    	ret[ptr++] = (byte) (in[i]>>8);
			    	ret[ptr++] = (byte) (in[i]>>16);
		    	}
		    	else
		    	{
			    	ret[ptr++] = (byte) in[i];
			    	ret[ptr++] = (byte) (in[i]>>8);
			    	ret[ptr++] = (byte) (in[i]>>16);
		    	}
	    	else
	    	{
		    	ret[ptr++] = (byte) in[i];
		    	ret[ptr++] = (byte) (in[i]>>8);
	    	}
	    }
		return ret;
	}

	public static int[] doublesToInts(double[] in)
	{
	    if (in == null || in.length <= 1) return null;
		// double to 16 bit range conversion.
		int[] ret = new int[in.length];
	    // No clamping here, so values outside -1..1 exceed the 16 bit range.
	    for (int i=0;i<ret.length;i++) ret[i] = (int) Math.round((in[i] * 32767.0));
		return ret;
	}

	// Search for negative to positive wave crossings
	public static int findZeroCrossing(int[] data, int pos, boolean left)
	{
	    // An out of range position is returned as given.
	    if ((pos < 0) || (pos >= data.length))
	    {
	        return pos;
	    }

	    int i;
	    if (!left)
	    {
	        for (i = pos + 1; i < data.length; i++)
	        {
	            if (isNonPositive(data[i - 1]) && isNonNegative(data[i]))
	            {
	                // The returned index is the last non-positive sample before the rising
	                // crossing.
	                return i - 1;
	            }
	        }
	    } else
	    {
	        // The backward search stops before index 0, so data[0] is never tested as the crossing
	        // start.
	        for (i = pos - 1; i > 0; i--)
	        {
	            if (isNonPositive(data[i]) && isNonNegative(data[i + 1]))
	            {
	                return i + 1;
	            }
	        }

	    }
	    // no crossing found: position where the search stopped
	    return i;
	}

	private static boolean isNonNegative(int val)
	{
	    return (val >= 0);
	}

	private static boolean isNonPositive(int val)
	{
	    return (val <= 0);
	}

}
