/*
 * traversehelp_jni: native side of tw.com.fensavia.streaminglib.RegisterTask.
 * sendDummyTTLPacket sends one small UDP datagram from a given local port with a
 * given IP TTL, so the local NAT opens a mapping without the packet reaching the peer.
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_RegisterTask_sendDummyTTLPacket(JNIEnv *env, jclass cls,
		jint localPort, jstring address, jint port, jint ttl)
{
	struct sockaddr_in local = { .sin_family = AF_INET, .sin_port = htons(localPort) };
	struct sockaddr_in dest = { .sin_family = AF_INET, .sin_port = htons(port) };
	const char *addr;
	char payload[8] = { 0 };
	int fd, on = 1, ok, ret = -1;

	if (!address || !(addr = (*env)->GetStringUTFChars(env, address, NULL)))
		return -1;
	ok = inet_pton(AF_INET, addr, &dest.sin_addr) == 1;
	(*env)->ReleaseStringUTFChars(env, address, addr);
	if (!ok || (fd = socket(AF_INET, SOCK_DGRAM, 0)) < 0)
		return -1;
	/* the Java side has just closed its socket on this port */
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
	local.sin_addr.s_addr = htonl(INADDR_ANY);
	if (bind(fd, (struct sockaddr *)&local, sizeof(local)) == 0 &&
			setsockopt(fd, IPPROTO_IP, IP_TTL, &ttl, sizeof(ttl)) == 0)
		ret = sendto(fd, payload, sizeof(payload), 0, (struct sockaddr *)&dest, sizeof(dest));
	close(fd);
	return ret < 0 ? -1 : ret;
}
