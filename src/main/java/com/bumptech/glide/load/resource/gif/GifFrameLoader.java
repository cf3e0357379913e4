/*
 * Plays an animated GIF by decoding one frame at a time through a Glide request and handing each
 * finished frame to a FrameCallback on the main thread. start calls loadNextFrame, which advances
 * the GifDecoder, works out when the frame is due and starts a request into a DelayTarget. When
 * the bitmap arrives, the target posts itself for that due time, and the Handler callback routes
 * it to onFrameReady. onFrameReady swaps the shown frame, releases the previous one and chains the
 * next load, so at most one load is in flight. stop only halts the chain; clear also releases the
 * shown frame.
 */
package com.bumptech.glide.load.resource.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.resource.NullEncoder;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.UUID;

class GifFrameLoader {
    private DelayTarget current;
    private final FrameCallback callback;
    private final Handler handler;
    private final GifDecoder gifDecoder;
    private boolean isCleared;
    /**
     * Set when a frame request starts and reset only in onFrameReady, so a start during a pending
     * load does not begin a second request.
     */
    private boolean isLoadPending = false;
    private boolean isRunning = false;
    private GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder;

    public GifFrameLoader(Context context, FrameCallback callback, GifDecoder decoder, int width, int height) {
        this(callback, decoder, null, getRequestBuilder(context, decoder, width, height, Glide.get(context).getBitmapPool()));
    }

    GifFrameLoader(FrameCallback callback, GifDecoder decoder, Handler handler, GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder) {
        if(handler == null) {
            handler = new Handler(Looper.getMainLooper(), new FrameLoaderCallback());
        }

        this.callback = callback;
        this.gifDecoder = decoder;
        this.handler = handler;
        this.requestBuilder = requestBuilder;
    }

    public void setFrameTransformation(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        if(transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            this.requestBuilder = this.requestBuilder.transform(transformation);
        }
    }

    public void start() {
        if(!this.isRunning) {
            this.isRunning = true;
            // Resetting isCleared lets a cleared loader run again; otherwise every frame arriving
            // after the restart would be released instead of shown.
            this.isCleared = false;
            this.loadNextFrame();
        }
    }

    public void stop() {
        // A request already in flight still reaches onFrameReady and is shown, but loadNextFrame
        // then declines to chain another.
        this.isRunning = false;
    }

    public void clear() {
        this.stop();
        if(this.current != null) {
            Glide.clear(this.current);
            this.current = null;
        }

        this.isCleared = true;
    }

    public Bitmap getCurrentFrame() {
        return this.current != null?this.current.getResource():null;
    }

    private void loadNextFrame() {
        if(this.isRunning && !this.isLoadPending) {
            this.isLoadPending = true;
            this.gifDecoder.advance();
            // The due time is the current uptime plus the delay the decoder reports after
            // advancing; for example, uptime 10000 ms and a delay of 100 ms give 10100, and
            // sendMessageAtTime in DelayTarget uses the same uptime clock.
            long targetTime = SystemClock.uptimeMillis() + this.gifDecoder.getNextDelay();
            DelayTarget next = new DelayTarget(this.handler, this.gifDecoder.getCurrentFrameIndex(), targetTime);
            // A fresh random FrameSignature per request gives every load a distinct key, so Glide
            // never returns a bitmap decoded for an earlier position of the same decoder model.
            this.requestBuilder.signature(new FrameSignature()).into(next);
        }
    }

    void onFrameReady(DelayTarget delayTarget) {
        // A frame that finishes after clear is released at once through message 2 and is never
        // shown.
        if(this.isCleared) {
            this.handler.obtainMessage(2, delayTarget).sendToTarget();
        } else {
            DelayTarget previous = this.current;
            this.current = delayTarget;
            this.callback.onFrameReady(delayTarget.index);
            if(previous != null) {
                this.handler.obtainMessage(2, previous).sendToTarget();
            }

            // The pending flag must drop before loadNextFrame; if it stayed set, the chain would
            // stop after this frame.
            this.isLoadPending = false;
            this.loadNextFrame();
        }
    }

    private static GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> getRequestBuilder(Context context, GifDecoder gifDecoder, int width, int height, com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool) {
        GifFrameResourceDecoder frameResourceDecoder = new GifFrameResourceDecoder(bitmapPool);
        GifFrameModelLoader frameLoader = new GifFrameModelLoader();
        Encoder<GifDecoder> sourceEncoder = NullEncoder.get();
        // Memory and disk caching are off and the source encoder does nothing, because each result
        // depends on the decoder's current position; override fixes every decoded frame at width
        // by height.
        return Glide.with(context).using(frameLoader, GifDecoder.class).load(gifDecoder).as(Bitmap.class).sourceEncoder(sourceEncoder).decoder(frameResourceDecoder).skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).override(width, height);
    }

    private class FrameLoaderCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = false;
            // Message 1 carries a DelayTarget whose frame is due, and message 2 carries a target
            // to release with Glide.clear; only message 1 is reported as handled.
            if(msg.what == 1) {
                GifFrameLoader.this.onFrameReady((DelayTarget)msg.obj);
                result = true;
            } else if(msg.what == 2) {
                Glide.clear((DelayTarget)msg.obj);
            }

            return result;
        }
    }

    public interface FrameCallback {
        void onFrameReady(int frameIndex);
    }

    static class DelayTarget extends com.bumptech.glide.request.target.SimpleTarget<Bitmap> {
        private final Handler handler;
        private final int index;
        private final long targetTime;
        private Bitmap resource;

        public DelayTarget(Handler handler, int index, long targetTime) {
            this.handler = handler;
            this.index = index;
            this.targetTime = targetTime;
        }

        public Bitmap getResource() {
            return this.resource;
        }

        @Override
        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
            // The bitmap is stored before posting so onFrameReady and getCurrentFrame can read it,
            // and the post waits until targetTime so frames follow the decoder's timing even when
            // decoding finishes early.
            this.resource = resource;
            Message msg = this.handler.obtainMessage(1, this);
            this.handler.sendMessageAtTime(msg, this.targetTime);
        }
    }

    static class FrameSignature implements com.bumptech.glide.load.Key {
        private final UUID uuid;

        public FrameSignature() {
            this(UUID.randomUUID());
        }

        FrameSignature(UUID uuid) {
            this.uuid = uuid;
        }

        @Override
        public boolean equals(Object o) {
            return !(o instanceof FrameSignature)?false:((FrameSignature)o).uuid.equals(this.uuid);
        }

        @Override
        public int hashCode() {
            return this.uuid.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }
}
