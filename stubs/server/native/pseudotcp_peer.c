/*
 * Plain stand-in for the receiver device's UDP side (another machine): a PseudoTCP peer over UDP, through
 * Debian's libnice pseudotcp, that joins the app's PseudoTCP stream to a TCP connection to the device
 * stand-in. ServerStandIn starts it when the app sends INVITE PINSESS (or INVITE SESSION).
 *
 * Usage: pseudotcp_peer BIND_IP BIND_PORT CONV APP_IP APP_PORT DEVICE_HOST DEVICE_PORT
 *
 * The app's PseudoTCPWrapper calls connect(), so this side stays passive (LISTEN) and answers the app's
 * connect segment with its own; it sends to the app's UDP address from the invite, then to the address the
 * app's segments come from. The TCP connection to the device is opened once the stream is open, so the
 * device's first frame goes straight into it. Prints "READY <port>" on stdout once the UDP port is bound.
 * Ends when the stream is closed, or when nothing connects within 30 s.
 */
#include <nice/pseudotcp.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int udp = -1, tcp = -1, done, tcp_eof, app_eof;
static guint32 conv;
static char pend[65536];	/* read from the device, not yet taken by the stream */
static int pend_off, pend_len;
static struct sockaddr_storage app;
static socklen_t app_len;
static const char *dev_host, *dev_port;

static guint32 now_ms(void)
{
	return (guint32) (g_get_monotonic_time() / 1000);
}

static int write_all(int fd, const char *buf, int len)
{
	while (len > 0) {
		ssize_t n = write(fd, buf, len);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		buf += n;
		len -= n;
	}
	return 0;
}

static PseudoTcpWriteResult write_packet(PseudoTcpSocket *s, const gchar *buf, guint32 len, gpointer d)
{
	if (sendto(udp, buf, len, 0, (struct sockaddr *) &app, app_len) < 0)
		return errno == EMSGSIZE ? WR_TOO_LARGE : WR_FAIL;
	return WR_SUCCESS;
}

static void opened(PseudoTcpSocket *s, gpointer d)
{
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai;
	if (getaddrinfo(dev_host, dev_port, &hints, &ai) == 0) {
		tcp = socket(ai->ai_family, SOCK_STREAM, 0);
		if (tcp >= 0 && connect(tcp, ai->ai_addr, ai->ai_addrlen) < 0) {
			perror("pseudotcp_peer: connect to device");
			close(tcp);
			tcp = -1;
		}
		freeaddrinfo(ai);
	}
	if (tcp < 0) {
		pseudo_tcp_socket_close(s, TRUE);
		done = 1;
		return;
	}
	fprintf(stderr, "pseudotcp_peer: conv %u open, joined to %s:%s\n", conv, dev_host, dev_port);
}

static void readable(PseudoTcpSocket *s, gpointer d)
{
	char buf[8192];
	int n;
	while (!app_eof && (n = pseudo_tcp_socket_recv(s, buf, sizeof buf)) >= 0) {
		if (n == 0) {
			/* the app closed its side: pass the end on to the device */
			app_eof = 1;
			if (tcp >= 0)
				shutdown(tcp, SHUT_WR);
		} else if (tcp < 0 || write_all(tcp, buf, n) < 0) {
			pseudo_tcp_socket_close(s, TRUE);
			done = 1;
			return;
		}
	}
}

/* Hands the pending device bytes to the stream, as far as its send buffer takes them. */
static void flush(PseudoTcpSocket *s)
{
	while (pend_len > 0) {
		int n = pseudo_tcp_socket_send(s, pend + pend_off, pend_len);
		if (n <= 0) {
			if (n < 0 && pseudo_tcp_socket_get_error(s) != EWOULDBLOCK) {
				fprintf(stderr, "pseudotcp_peer: send failed (%d)\n", pseudo_tcp_socket_get_error(s));
				done = 1;
			}
			return;
		}
		pend_off += n;
		pend_len -= n;
	}
}

static void writable(PseudoTcpSocket *s, gpointer d)
{
	flush(s);
}

static void closed(PseudoTcpSocket *s, guint32 error, gpointer d)
{
	fprintf(stderr, "pseudotcp_peer: conv %u closed (%u)\n", conv, error);
	done = 1;
}

int main(int argc, char **argv)
{
	struct addrinfo hints = { .ai_socktype = SOCK_DGRAM, .ai_flags = AI_NUMERICHOST }, *ai;
	struct sockaddr_storage local;
	socklen_t local_len = sizeof local;
	PseudoTcpCallbacks cb = { NULL, opened, readable, writable, closed, write_packet };
	PseudoTcpSocket *s;
	guint32 start = now_ms();
	char buf[65536];

	if (argc != 8) {
		fprintf(stderr, "usage: %s BIND_IP BIND_PORT CONV APP_IP APP_PORT DEVICE_HOST DEVICE_PORT\n", argv[0]);
		return 2;
	}
	conv = (guint32) strtoul(argv[3], NULL, 10);
	dev_host = argv[6];
	dev_port = argv[7];
	if (getaddrinfo(argv[4], argv[5], &hints, &ai) != 0) {
		fprintf(stderr, "pseudotcp_peer: bad app address %s:%s\n", argv[4], argv[5]);
		return 2;
	}
	memcpy(&app, ai->ai_addr, ai->ai_addrlen);
	app_len = ai->ai_addrlen;
	freeaddrinfo(ai);
	if (getaddrinfo(argv[1], argv[2], &hints, &ai) != 0) {
		fprintf(stderr, "pseudotcp_peer: bad bind address %s:%s\n", argv[1], argv[2]);
		return 2;
	}
	udp = socket(ai->ai_family, SOCK_DGRAM, 0);
	if (udp < 0 || bind(udp, ai->ai_addr, ai->ai_addrlen) < 0) {
		perror("pseudotcp_peer: bind");
		return 1;
	}
	freeaddrinfo(ai);
	getsockname(udp, (struct sockaddr *) &local, &local_len);
	printf("READY %d\n", ntohs(((struct sockaddr_in *) &local)->sin_port));
	fflush(stdout);

	s = pseudo_tcp_socket_new(conv, &cb);
	while (!done) {
		guint64 next = 0;
		gint32 wait;
		struct pollfd p[2] = { { udp, POLLIN, 0 }, { tcp, POLLIN, 0 } };
		int nfds = (tcp >= 0 && !tcp_eof && pend_len == 0) ? 2 : 1;

		if (!pseudo_tcp_socket_get_next_clock(s, &next))
			break;
		wait = (gint32) ((guint32) next - now_ms());
		if (poll(p, nfds, wait < 0 ? 0 : wait > 200 ? 200 : wait) < 0 && errno != EINTR)
			break;
		if (p[0].revents & POLLIN) {
			struct sockaddr_storage from;
			socklen_t from_len = sizeof from;
			ssize_t n = recvfrom(udp, buf, sizeof buf, 0, (struct sockaddr *) &from, &from_len);
			guint32 c;
			if (n >= 24 && (memcpy(&c, buf, 4), ntohl(c) == conv)) {
				memcpy(&app, &from, from_len);
				app_len = from_len;
				pseudo_tcp_socket_notify_packet(s, buf, n);
				if (tcp >= 0)
					readable(s, NULL);	/* a FIN from the app calls no callback */
			}
		}
		if (nfds == 2 && p[1].revents) {
			ssize_t n = read(tcp, pend, sizeof pend);
			if (n <= 0) {
				/* the device closed: close the stream once what is queued has gone */
				tcp_eof = 1;
				pseudo_tcp_socket_shutdown(s, PSEUDO_TCP_SHUTDOWN_WR);
			} else {
				pend_off = 0;
				pend_len = n;
				flush(s);
			}
		}
		pseudo_tcp_socket_notify_clock(s);
		if (tcp < 0 && now_ms() - start > 30000) {
			fprintf(stderr, "pseudotcp_peer: conv %u: nothing connected\n", conv);
			return 1;
		}
	}
	if (tcp >= 0)
		close(tcp);
	g_object_unref(s);
	return 0;
}
