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

class f {
    private a g;
    private final b a_4;
    private final Handler c;
    private final GifDecoder b;
    private boolean h;
    private boolean e = false;
    private boolean d = false;
    private GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> f_3;

    public f(Context context, b callback, GifDecoder decoder, int width, int height) {
        this(callback, decoder, null, a(context, decoder, width, height, Glide.get(context).getBitmapPool()));
    }

    f(b callback, GifDecoder decoder, Handler handler, GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder) {
        if(handler == null) {
            handler = new Handler(Looper.getMainLooper(), new c());
        }

        this.a_4 = callback;
        this.b = decoder;
        this.c = handler;
        this.f_3 = requestBuilder;
    }

    public void a(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        if(transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            this.f_3 = this.f_3.transform(transformation);
        }
    }

    public void a() {
        if(!this.d) {
            this.d = true;
            this.h = false;
            this.e();
        }
    }

    public void b() {
        this.d = false;
    }

    public void c() {
        this.b();
        if(this.g != null) {
            Glide.clear(this.g);
            this.g = null;
        }

        this.h = true;
    }

    public Bitmap d() {
        return this.g != null?this.g.a():null;
    }

    private void e() {
        if(this.d && !this.e) {
            this.e = true;
            this.b.advance();
            long targetTime = SystemClock.uptimeMillis() + (long)this.b.getNextDelay();
            a next = new a(this.c, this.b.getCurrentFrameIndex(), targetTime);
            this.f_3.signature(new d()).into(next);
        }
    }

    void a(a delayTarget) {
        if(this.h) {
            this.c.obtainMessage(2, delayTarget).sendToTarget();
        } else {
            a previous = this.g;
            this.g = delayTarget;
            this.a_4.b(delayTarget.b);
            if(previous != null) {
                this.c.obtainMessage(2, previous).sendToTarget();
            }

            this.e = false;
            this.e();
        }
    }

    private static GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> a(Context context, GifDecoder gifDecoder, int width, int height, com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool) {
        GifFrameResourceDecoder transformation = new GifFrameResourceDecoder(bitmapPool);
        GifFrameModelLoader gifDataLoadProvider = new GifFrameModelLoader();
        Encoder<GifDecoder> options = NullEncoder.get();
        return Glide.with(context).using(gifDataLoadProvider, GifDecoder.class).load(gifDecoder).as(Bitmap.class).sourceEncoder(options).decoder(transformation).skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).override(width, height);
    }

    private class c implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = false;
            if(msg.what == 1) {
                a target1 = (a)msg.obj;
                f.this.a(target1);
                result = true;
            } else if(msg.what == 2) {
                a target = (a)msg.obj;
                Glide.clear(target);
            }

            return result;
        }
    }

    public interface b {
        void b(int frameIndex);
    }

    static class a extends com.bumptech.glide.request.target.SimpleTarget<Bitmap> {
        private final Handler a;
        private final int b;
        private final long c;
        private Bitmap d;

        public a(Handler handler, int index, long targetTime) {
            this.a = handler;
            this.b = index;
            this.c = targetTime;
        }

        public Bitmap a() {
            return this.d;
        }

        @Override
        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
            this.d = resource;
            Message msg = this.a.obtainMessage(1, this);
            this.a.sendMessageAtTime(msg, this.c);
        }
    }

    static class d implements com.bumptech.glide.load.Key {
        private final UUID a;

        public d() {
            this(UUID.randomUUID());
        }

        d(UUID uuid) {
            this.a = uuid;
        }

        @Override
        public boolean equals(Object o) {
            return !(o instanceof d)?false:((d)o).a.equals(this.a);
        }

        @Override
        public int hashCode() {
            return this.a.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }
}
