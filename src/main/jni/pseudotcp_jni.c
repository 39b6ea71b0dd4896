/*
 * pseudotcp_jni: native side of tw.com.fensavia.streaminglib.PseudoTCPWrapper.
 * One reliable stream per process over a UDP socket, through libnice's pseudotcp.
 * A pump thread reads the UDP socket and drives the pseudotcp clock; every call
 * into pseudotcp (and so every callback below) runs under the one lock.
 */
#define _GNU_SOURCE /* pipe2 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <nice/pseudotcp.h>

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv;              /* broadcast on any change */
static PseudoTcpSocket *tcp;           /* NULL when no session */
static pthread_t pump;
static int fd = -1;                    /* the UDP socket */
static int wake[2];                    /* pipe that wakes the pump */
static struct sockaddr_in peer;
static int have_peer, opened, closed, err;
static int gen;                        /* bumped by init and close; old waiters and pumps see it */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	pthread_condattr_t a;

	pthread_condattr_init(&a);
	pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
	pthread_cond_init(&cv, &a);
	if (pipe2(wake, O_NONBLOCK | O_CLOEXEC) < 0)
		return JNI_ERR;
	return JNI_VERSION_1_6;
}

static void wake_pump(void)
{
	char b = 0;
	ssize_t r = write(wake[1], &b, 1); /* fails only when the pipe is full: the pump is awake anyway */

	(void)r;
}

static void deadline(struct timespec *ts, int seconds)
{
	clock_gettime(CLOCK_MONOTONIC, ts);
	ts->tv_sec += seconds > 0 ? seconds : 0;
}

/* pseudotcp callbacks */
static void on_opened(PseudoTcpSocket *s, gpointer d)
{
	opened = 1;
	pthread_cond_broadcast(&cv);
}

static void on_ready(PseudoTcpSocket *s, gpointer d)
{
	pthread_cond_broadcast(&cv);
}

static void on_closed(PseudoTcpSocket *s, guint32 e, gpointer d)
{
	closed = 1;
	err = e;
	pthread_cond_broadcast(&cv);
}

static PseudoTcpWriteResult on_write(PseudoTcpSocket *s, const gchar *buf, guint32 len, gpointer d)
{
	if (!have_peer)
		return WR_FAIL;
	if (sendto(fd, buf, len, 0, (struct sockaddr *)&peer, sizeof(peer)) < 0)
		return errno == EMSGSIZE ? WR_TOO_LARGE : WR_FAIL;
	return WR_SUCCESS;
}

/* Feeds datagrams to pseudotcp and ticks its clock until the session it was started for ends. */
static void *pump_run(void *arg)
{
	static char buf[65536];
	int my = (int)(intptr_t)arg, sock, ms, n;
	guint64 next;
	char b;

	pthread_mutex_lock(&mu);
	sock = fd;
	while (gen == my) {
		ms = 1000;
		next = 0;
		if (!closed && pseudo_tcp_socket_get_next_clock(tcp, &next)) {
			/* pseudotcp's clock is 32-bit milliseconds of the monotonic time */
			gint32 d = (gint32)((guint32)next - (guint32)(g_get_monotonic_time() / 1000));
			ms = d < 0 ? 0 : d < ms ? d : ms;
		} else if (!closed) {
			closed = 1;
			pthread_cond_broadcast(&cv);
		}
		pthread_mutex_unlock(&mu);
		struct pollfd p[2] = { { sock, POLLIN, 0 }, { wake[0], POLLIN, 0 } };
		poll(p, 2, ms);
		pthread_mutex_lock(&mu);
		if (gen != my)
			break;
		while (read(wake[0], &b, 1) > 0)
			;
		while ((n = recv(sock, buf, sizeof(buf), MSG_DONTWAIT)) >= 0)
			if (have_peer && !closed)
				pseudo_tcp_socket_notify_packet(tcp, buf, n);
		if (!closed)
			pseudo_tcp_socket_notify_clock(tcp);
		pthread_cond_broadcast(&cv);
	}
	pthread_mutex_unlock(&mu);
	return NULL;
}

JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_close(JNIEnv *env, jclass cls)
{
	PseudoTcpSocket *s;
	pthread_t t;
	int f;

	pthread_mutex_lock(&mu);
	s = tcp;
	if (!s) {
		pthread_mutex_unlock(&mu);
		return 0;
	}
	/* forced close sends an RST to the peer */
	pseudo_tcp_socket_close(s, TRUE);
	tcp = NULL;
	closed = 1;
	gen++;
	t = pump;
	f = fd;
	fd = -1;
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
	wake_pump();
	pthread_join(t, NULL);
	g_object_unref(s);
	close(f);
	return 0;
}

JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_init(JNIEnv *env, jclass cls, jint conv, jint port)
{
	PseudoTcpCallbacks cb = { NULL, on_opened, on_ready, on_ready, on_closed, on_write };
	struct sockaddr_in local = { .sin_family = AF_INET, .sin_port = htons(port) };
	int s, on = 1;

	Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_close(env, cls);
	local.sin_addr.s_addr = htonl(INADDR_ANY);
	if ((s = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0)) < 0) {
		err = errno;
		return -1;
	}
	/* the port was just used by the Java side for hole punching */
	setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
	if (bind(s, (struct sockaddr *)&local, sizeof(local)) < 0) {
		err = errno;
		close(s);
		return -1;
	}
	pthread_mutex_lock(&mu);
	fd = s;
	tcp = pseudo_tcp_socket_new(conv, &cb);
	pseudo_tcp_socket_notify_mtu(tcp, 1400);
	have_peer = opened = closed = err = 0;
	gen++;
	if (pthread_create(&pump, NULL, pump_run, (void *)(intptr_t)gen) != 0) {
		err = errno;
		g_object_unref(tcp);
		tcp = NULL;
		fd = -1;
		close(s);
		pthread_mutex_unlock(&mu);
		return -1;
	}
	pthread_mutex_unlock(&mu);
	return 0;
}

JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_connect(JNIEnv *env, jclass cls, jstring address, jint port, jint timeout)
{
	struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port) };
	struct timespec ts;
	const char *s;
	int ok, my, ret = -1;

	if (!address || !(s = (*env)->GetStringUTFChars(env, address, NULL)))
		return -1;
	ok = inet_pton(AF_INET, s, &a.sin_addr) == 1;
	(*env)->ReleaseStringUTFChars(env, address, s);
	pthread_mutex_lock(&mu);
	if (!ok || !tcp) {
		err = ok ? ENOTCONN : EINVAL;
		pthread_mutex_unlock(&mu);
		return -1;
	}
	peer = a;
	have_peer = 1;
	if (!pseudo_tcp_socket_connect(tcp)) {
		err = pseudo_tcp_socket_get_error(tcp);
		pthread_mutex_unlock(&mu);
		return -1;
	}
	wake_pump();
	my = gen;
	deadline(&ts, timeout);
	while (gen == my && !opened && !closed)
		if (pthread_cond_timedwait(&cv, &mu, &ts) == ETIMEDOUT)
			break;
	if (gen == my && opened && !closed)
		ret = 0;
	else if (gen == my && !closed)
		err = ETIMEDOUT;
	pthread_mutex_unlock(&mu);
	return ret;
}

JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_send(JNIEnv *env, jclass cls, jbyteArray buff, jint len, jint timeout)
{
	struct timespec ts;
	char *data;
	int done = 0, my, n;

	if (len <= 0)
		return 0;
	if (!(data = malloc(len)))
		return -1;
	(*env)->GetByteArrayRegion(env, buff, 0, len, (jbyte *)data);
	pthread_mutex_lock(&mu);
	my = gen;
	deadline(&ts, timeout);
	while (done < len) {
		if (!tcp || gen != my || closed) {
			err = err ? err : ENOTCONN;
			break;
		}
		n = pseudo_tcp_socket_send(tcp, data + done, len - done);
		if (n > 0) {
			done += n;
			wake_pump();
			continue;
		}
		if (pseudo_tcp_socket_get_error(tcp) != EWOULDBLOCK) {
			err = pseudo_tcp_socket_get_error(tcp);
			break;
		}
		/* send buffer full: wait until acks make room */
		if (pthread_cond_timedwait(&cv, &mu, &ts) == ETIMEDOUT) {
			err = ETIMEDOUT;
			break;
		}
	}
	pthread_mutex_unlock(&mu);
	free(data);
	return done > 0 ? done : -1;
}

JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_recv(JNIEnv *env, jclass cls, jbyteArray buff, jint len, jint timeout)
{
	struct timespec ts;
	char *data;
	int my, n;

	if (len <= 0 || !(data = malloc(len)))
		return -1;
	pthread_mutex_lock(&mu);
	my = gen;
	deadline(&ts, timeout);
	for (;;) {
		if (!tcp || gen != my) {
			n = -1;
			break;
		}
		n = pseudo_tcp_socket_recv(tcp, data, len);
		if (n > 0)
			break;
		if (n == 0 || closed || pseudo_tcp_socket_get_error(tcp) != EWOULDBLOCK) {
			/* end of stream, reset or error */
			if (!closed)
				err = n == 0 ? ECONNRESET : pseudo_tcp_socket_get_error(tcp);
			n = -1;
			break;
		}
		if (pthread_cond_timedwait(&cv, &mu, &ts) == ETIMEDOUT) {
			n = 0;
			break;
		}
	}
	pthread_mutex_unlock(&mu);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, buff, 0, n, (jbyte *)data);
	free(data);
	return n;
}

JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_getErrno(JNIEnv *env, jclass cls)
{
	return err;
}
