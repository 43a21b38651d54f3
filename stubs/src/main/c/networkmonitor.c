/*
 * Stand-in for the daemon's native "networkmonitor" library (MacNetworkMonitorJob's native),
 * whose real version is operating-system code that is not here. While shouldKeepRunning(), about
 * once a second it tries a TCP connection to the URL's host and port, and calls connectionUp()
 * or connectionDown() once at first and whenever the answer changes.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

/* Splits "scheme://host[:port][/path]" into host and port; the port defaults by scheme. */
static void parse_url(const char *url, char *host, size_t host_size, char *port, size_t port_size) {
	const char *start = strstr(url, "://");
	const char *end;
	const char *colon;
	size_t length;

	snprintf(port, port_size, "%s", strncmp(url, "https", 5) == 0 ? "443" : "80");
	start = start == NULL ? url : start + 3;
	end = start + strcspn(start, "/");
	colon = memchr(start, ':', end - start);
	length = (colon != NULL ? colon : end) - start;
	if (length >= host_size) {
		length = host_size - 1;
	}
	memcpy(host, start, length);
	host[length] = '\0';
	if (colon != NULL && end - colon - 1 > 0 && (size_t) (end - colon - 1) < port_size) {
		memcpy(port, colon + 1, end - colon - 1);
		port[end - colon - 1] = '\0';
	}
}

static int can_connect(const char *host, const char *port) {
	struct addrinfo hints, *result, *ai;
	struct timeval timeout = { 2, 0 };
	int up = 0;

	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &result) != 0) {
		return 0;
	}
	for (ai = result; ai != NULL && !up; ai = ai->ai_next) {
		int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0) {
			continue;
		}
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof(timeout));
		up = connect(fd, ai->ai_addr, ai->ai_addrlen) == 0;
		close(fd);
	}
	freeaddrinfo(result);
	return up;
}

JNIEXPORT void JNICALL Java_com_velvifen_daemon_MacNetworkMonitorJob_nativeMonitorNetworkConnection(JNIEnv *env, jobject object, jstring jurl) {
	jclass cls = (*env)->GetObjectClass(env, object);
	jmethodID keep_running = (*env)->GetMethodID(env, cls, "shouldKeepRunning", "()Z");
	jmethodID connection_up = (*env)->GetMethodID(env, cls, "connectionUp", "()V");
	jmethodID connection_down = (*env)->GetMethodID(env, cls, "connectionDown", "()V");
	const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
	char host[256], port[16];
	int last = -1;

	parse_url(url, host, sizeof(host), port, sizeof(port));
	(*env)->ReleaseStringUTFChars(env, jurl, url);

	while ((*env)->CallBooleanMethod(env, object, keep_running) && !(*env)->ExceptionCheck(env)) {
		int up = can_connect(host, port);
		if (up != last) {
			(*env)->CallVoidMethod(env, object, up ? connection_up : connection_down);
			if ((*env)->ExceptionCheck(env)) {
				return;
			}
			last = up;
		}
		sleep(1);
	}
}
