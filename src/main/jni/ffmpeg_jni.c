/*
 * ffmpeg_jni: native side of tw.com.fensavia.streaminglib.Decoder.
 * One H.264 (Annex B) parser and decoder per channel (0-3 live, 4-7 playback),
 * pictures scaled to the bitmap's size and written as ARGB through Bitmap.setPixels.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define CHANNELS 8

struct chan {
	AVCodecContext *ctx;
	AVCodecParserContext *parser;
	AVPacket *pkt;
	AVFrame *frame;
	struct SwsContext *sws;
	int ready;              /* a decoded picture waits in frame */
	uint32_t *pixels;       /* ARGB buffer for the bitmap */
	int pw, ph;             /* size of pixels */
};

static struct chan chans[CHANNELS];
static pthread_mutex_t locks[CHANNELS] = {
	PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER,
	PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER
};

/* Locks and returns the channel's state, or NULL for a bad channel number. */
static struct chan *lock_chan(int ch)
{
	if (ch < 0 || ch >= CHANNELS)
		return NULL;
	pthread_mutex_lock(&locks[ch]);
	return &chans[ch];
}

static void free_chan(struct chan *c)
{
	avcodec_free_context(&c->ctx);
	if (c->parser)
		av_parser_close(c->parser);
	av_packet_free(&c->pkt);
	av_frame_free(&c->frame);
	sws_freeContext(c->sws);
	free(c->pixels);
	*c = (struct chan){0};
}

JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_Decoder_init(JNIEnv *env, jclass cls, jint ch, jint width, jint height)
{
	/* width and height are the bitmaps' size; fillToBitmap reads it from each bitmap */
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	struct chan *c = lock_chan(ch);
	int ret = -1;

	if (!c)
		return -1;
	av_log_set_level(AV_LOG_ERROR); /* no per-context info lines */
	free_chan(c);
	if (codec) {
		c->ctx = avcodec_alloc_context3(codec);
		c->parser = av_parser_init(AV_CODEC_ID_H264);
		c->pkt = av_packet_alloc();
		c->frame = av_frame_alloc();
		if (c->ctx && c->parser && c->pkt && c->frame && avcodec_open2(c->ctx, codec, NULL) == 0)
			ret = 0;
	}
	if (ret < 0)
		free_chan(c);
	pthread_mutex_unlock(&locks[ch]);
	return ret;
}

/* Takes a picture out of the decoder unless one is already waiting. */
static void take_frame(struct chan *c)
{
	if (!c->ready && avcodec_receive_frame(c->ctx, c->frame) == 0)
		c->ready = 1;
}

JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_Decoder_decode(JNIEnv *env, jclass cls, jint ch, jbyteArray arr, jint size, jint offset)
{
	struct chan *c = lock_chan(ch);
	jbyte *buf;
	int pos = offset, ret = 0;

	if (!c)
		return -1;
	if (!c->ctx || !(buf = (*env)->GetByteArrayElements(env, arr, NULL))) {
		pthread_mutex_unlock(&locks[ch]);
		return -1;
	}
	take_frame(c);
	/* parse until the bytes are used up or a picture is ready for the caller */
	while (pos < size && !c->ready) {
		ret = av_parser_parse2(c->parser, c->ctx, &c->pkt->data, &c->pkt->size,
				(uint8_t *)buf + pos, size - pos, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
		if (ret < 0)
			break;
		pos += ret;
		if (c->pkt->size > 0) {
			ret = avcodec_send_packet(c->ctx, c->pkt);
			/* a damaged packet is skipped; any other error fails the channel */
			if (ret < 0 && ret != AVERROR_INVALIDDATA)
				break;
			ret = 0;
			take_frame(c);
		}
	}
	(*env)->ReleaseByteArrayElements(env, arr, buf, JNI_ABORT);
	pthread_mutex_unlock(&locks[ch]);
	return ret < 0 ? -1 : pos - offset;
}

JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_Decoder_isFrameFinished(JNIEnv *env, jclass cls, jint ch)
{
	struct chan *c = lock_chan(ch);
	int ready;

	if (!c)
		return 0;
	ready = c->ready;
	pthread_mutex_unlock(&locks[ch]);
	return ready;
}

JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_Decoder_fillToBitmap(JNIEnv *env, jclass cls, jint ch, jobject bitmap)
{
	jclass bcls = (*env)->GetObjectClass(env, bitmap);
	jmethodID getw = (*env)->GetMethodID(env, bcls, "getWidth", "()I");
	jmethodID geth = (*env)->GetMethodID(env, bcls, "getHeight", "()I");
	jmethodID setp = (*env)->GetMethodID(env, bcls, "setPixels", "([IIIIIII)V");
	int w, h, ret = -1;
	struct chan *c;
	jintArray arr;

	if (!getw || !geth || !setp)
		return -1;
	w = (*env)->CallIntMethod(env, bitmap, getw);
	h = (*env)->CallIntMethod(env, bitmap, geth);
	if (w <= 0 || h <= 0 || !(c = lock_chan(ch)))
		return -1;
	if (c->ready) {
		AVFrame *f = c->frame;
		if (c->pw != w || c->ph != h) {
			free(c->pixels);
			c->pixels = malloc((size_t)w * h * 4);
			c->pw = c->pixels ? w : 0;
			c->ph = c->pixels ? h : 0;
		}
		/* RGB32 is ARGB in a native int, which is what Java's int pixels hold */
		c->sws = sws_getCachedContext(c->sws, f->width, f->height, f->format,
				w, h, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
		if (c->pixels && c->sws) {
			uint8_t *dst[4] = { (uint8_t *)c->pixels };
			int dstride[4] = { w * 4 };
			sws_scale(c->sws, (const uint8_t *const *)f->data, f->linesize, 0, f->height, dst, dstride);
			ret = 0;
		}
		c->ready = 0;
		av_frame_unref(f);
	}
	if (ret == 0 && (arr = (*env)->NewIntArray(env, w * h))) {
		(*env)->SetIntArrayRegion(env, arr, 0, w * h, (jint *)c->pixels);
		pthread_mutex_unlock(&locks[ch]);
		(*env)->CallVoidMethod(env, bitmap, setp, arr, 0, w, 0, 0, w, h);
		(*env)->DeleteLocalRef(env, arr);
		return 0;
	}
	pthread_mutex_unlock(&locks[ch]);
	return -1;
}

JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_Decoder_close(JNIEnv *env, jclass cls, jint ch)
{
	struct chan *c = lock_chan(ch);

	if (!c)
		return -1;
	free_chan(c);
	pthread_mutex_unlock(&locks[ch]);
	return 0;
}
