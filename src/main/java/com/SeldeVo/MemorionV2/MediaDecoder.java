package com.SeldeVo.MemorionV2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Helper decoding class that lets you interface with the decoding classes of
 * Android while using your own interface, and not Android's.
 */
public class MediaDecoder {

  private MediaExtractor extractor = new MediaExtractor();
  private MediaCodec decoder;
  private MediaFormat inputFormat;
  private ByteBuffer[] inputBuffers;
  private ByteBuffer[] outputBuffers;
  private boolean end_of_input_file; // Set to true when no more bytes can be read from the file
  private int outputBufferIndex = -1; // Holds the output buffer index between calls to readData

  /**
   * Uses the first track whose MIME type starts with "audio/". Throws IllegalArgumentException
   * when no decoder was created.
   */
  public MediaDecoder(String filePath) {
    try {
      extractor.setDataSource(filePath);
    } catch (IOException e) {
      Tools.handleException(e);
    }

    for (int i = 0; i < extractor.getTrackCount(); i++) {
      MediaFormat format = extractor.getTrackFormat(i);
      String mime = format.getString(MediaFormat.KEY_MIME);
      if (mime.startsWith("audio/")) {
        extractor.selectTrack(i);
        try {
          decoder = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
          Tools.handleException(e);
        }
        decoder.configure(format, null, null, 0);
        inputFormat = format;
        break;
      }
    }

    if (decoder == null) {
      throw new IllegalArgumentException("No decoder for file format");
    }
    decoder.start();

    // The buffer arrays are taken after start. Output buffers are fetched again when the codec
    // reports a change.
    inputBuffers = decoder.getInputBuffers();
    outputBuffers = decoder.getOutputBuffers();
    end_of_input_file = false;
  }

  /*
   * Read and decode a block of data from the source file into a buffer.
   * We will reuse the decoder's output buffers, so make sure to finish
   * reading the data before calling this function again.
   *
   * Returns ByteBuffer of decoded data (as little endian signed shorts), or null
   * once the decoder reports a flagged output buffer.
   */
  private ByteBuffer readData(MediaCodec.BufferInfo info) {
    // decoder is null once end of stream has released the codec.
    if (decoder == null) return null;

    for (; ; ) {
      if (!end_of_input_file) {
        // Waits at most 10 ms (10000 µs) for a free input buffer.
        int inputBufIndex = decoder.dequeueInputBuffer(10000);

        if (inputBufIndex >= 0) {
          int size = extractor.readSampleData(inputBuffers[inputBufIndex], 0);

          // A negative size means the extractor has no more samples, so an empty end-of-stream
          // buffer is queued once.
          if (size < 0) {
            decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                                     MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            end_of_input_file = true;
          }

          else {
            decoder.queueInputBuffer(inputBufIndex, 0, size, extractor.getSampleTime(), 0);
            extractor.advance();
          }
        }
      }

      // Rewinds the buffer handed out by the previous call, now read, and returns it to the codec
      // before dequeuing again.
      if (outputBufferIndex >= 0) {
        ((Buffer) outputBuffers[outputBufferIndex]).position(0);
        decoder.releaseOutputBuffer(outputBufferIndex, false);
      }

      outputBufferIndex = decoder.dequeueOutputBuffer(info, 10000);

      if (outputBufferIndex >= 0) {
        // Any set flag, not only end of stream, stops and releases the codec and yields null.
        if (info.flags != 0) {
          break;
        } else {
          return outputBuffers[outputBufferIndex];
        }
      } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        outputBuffers = decoder.getOutputBuffers();
      }
    }

    decoder.stop();
    decoder.release();
    decoder = null;

    return null;
  }

  /*
   * Return the sampling rate for the decoded audio.
   */
  public int getSampleRate() {
    return inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
  }

  /*
   * Read and decode block of 16-bit PCM data. It may not necessary return actual data.
   */
  public short[] readShortData() {
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    ByteBuffer buf = readData(info);
    if (buf == null) return null;

    // Two bytes per sample: 4096 decoded bytes give 2048 shorts.
    short[] decodedShortChunk = new short[info.size / 2];
    buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(decodedShortChunk);
    return decodedShortChunk;
  }
}
