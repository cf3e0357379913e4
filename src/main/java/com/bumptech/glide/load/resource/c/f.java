package com.bumptech.glide.load.resource.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.c_2;
import com.bumptech.glide.e_2;
import com.bumptech.glide.load.b_2;
import com.bumptech.glide.load.resource.a_2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.UUID;

class f {
    private a g;
    private final b a_4;
    private final Handler c;
    private final com.bumptech.glide.b.a b;
    private boolean h;
    private boolean e = false;
    private boolean d = false;
    private c_2<com.bumptech.glide.b.a, com.bumptech.glide.b.a, Bitmap, Bitmap> f_3;

    public f(Context context, b callback, com.bumptech.glide.b.a decoder, int width, int height) {
        this(callback, decoder, null, a(context, decoder, width, height, e_2.a(context).a()));
    }

    f(b callback, com.bumptech.glide.b.a decoder, Handler handler, c_2<com.bumptech.glide.b.a, com.bumptech.glide.b.a, Bitmap, Bitmap> requestBuilder) {
        if(handler == null) {
            handler = new Handler(Looper.getMainLooper(), new c());
        }

        this.a_4 = callback;
        this.b = decoder;
        this.c = handler;
        this.f_3 = requestBuilder;
    }

    public void a(com.bumptech.glide.load.g<Bitmap> transformation) {
        if(transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            this.f_3 = this.f_3.c(transformation);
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
            e_2.a(this.g);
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
            this.b.a();
            long targetTime = SystemClock.uptimeMillis() + (long)this.b.b();
            a next = new a(this.c, this.b.d(), targetTime);
            this.f_3.b(new d()).a(next);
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

    private static c_2<com.bumptech.glide.b.a, com.bumptech.glide.b.a, Bitmap, Bitmap> a(Context context, com.bumptech.glide.b.a gifDecoder, int width, int height, com.bumptech.glide.load.b.a.c bitmapPool) {
        h transformation = new h(bitmapPool);
        g gifDataLoadProvider = new g();
        b_2 options = a_2.b();
        return e_2.b(context).a(gifDataLoadProvider, com.bumptech.glide.b.a.class).a(gifDecoder).a(Bitmap.class).b(options).b(transformation).b(true).b(com.bumptech.glide.load.b.b_2.NONE).b(width, height);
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
                e_2.a(target);
            }

            return result;
        }
    }

    public interface b {
        void b(int frameIndex);
    }

    static class a extends com.bumptech.glide.f.b.g<Bitmap> {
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
        public void a(Bitmap resource, com.bumptech.glide.f.a.c<? super Bitmap> glideAnimation) {
            this.d = resource;
            Message msg = this.a.obtainMessage(1, this);
            this.a.sendMessageAtTime(msg, this.c);
        }
    }

    static class d implements com.bumptech.glide.load.c_2 {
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
        public void a(MessageDigest messageDigest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }
}
